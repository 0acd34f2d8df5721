package com.talririo.jfgapp.interfases;

/**
 * Synchronous queries that the native SDK makes into the app.
 */
public interface DataBaseCallBack {

    /**
     * Values of the app variables asked for, one per key, in the same order.
     */
    String[] OnQueryVar(int[] keys);
}
