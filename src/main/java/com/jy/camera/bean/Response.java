/*
 * Generic reply envelope: a numeric code, a message and a payload of type T, read-only through
 * getters.
 */
package com.jy.camera.bean;

/**
 * 接口返回: code, message, data
 */
public class Response<T> {
    private int code;
    private String message;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
