package com.talririo.entity.jniCall;

import java.io.Serializable;

/**
 * Rectangle of a sub-window in multi-view rendering; read by the native side.
 */
public class JFGVideoRect implements Serializable {
}
