/*
 * Mutable pair of an int status code and a message, both set at construction and replaceable
 * through the setters.
 */
package com.bravizo.lib.model.eventbus;

public class StatusEvent {

    private int code;
    private String message;

    public StatusEvent(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
