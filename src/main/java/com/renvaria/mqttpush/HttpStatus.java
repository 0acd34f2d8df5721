/*
 * Names standard HTTP status codes as public static int constants, grouped loosely by use rather
 * than numeric order.
 */
package com.renvaria.mqttpush;

public class HttpStatus {

    public static final int created = 201;
    public static final int accepted = 202;
    public static final int nonAuthoritative = 203;
    public static final int unauthorized = 401;
    public static final int forbidden = 403;
    public static final int notFound = 404;
    public static final int requestTimeout = 408;
    public static final int loopDetected = 508;
    public static final int insufficientStorage = 507;

    /**
     * These repeat the values of ok and unauthorized, so a check against either name matches the
     * same code.
     */
    public static final int okResponse = 200;
    public static final int unauthorizedResponse = 401;

    public static final int ok = 200;
    public static final int seeOther = 303;
    public static final int useProxy = 305;

}
