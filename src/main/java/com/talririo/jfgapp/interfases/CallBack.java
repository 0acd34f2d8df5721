package com.talririo.jfgapp.interfases;

/**
 * Generic result listener: onSucceed receives the value of type T, and onFailure receives an error
 * id string.
 */
public interface CallBack<T> {
    void onSucceed(T t);

    void onFailure(String errorId);
}
