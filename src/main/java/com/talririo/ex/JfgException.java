/*
 * Checked exception declared by many AppCmd methods, carrying an optional message and cause.
 */
package com.talririo.ex;

public class JfgException extends Exception {

    public JfgException() {
        super();
    }

    public JfgException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * The cause is attached separately, so the message is not derived from it.
     */
    public JfgException(String detailMessage, Throwable throwable) {
        super(detailMessage);
        initCause(throwable);
    }

    public JfgException(Throwable throwable) {
        super(throwable);
    }
}
