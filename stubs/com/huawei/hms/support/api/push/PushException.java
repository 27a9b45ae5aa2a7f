/*
 * Stand-in for HMS Core's PushException (HMS Core is a host program, not served here).
 */
package com.huawei.hms.support.api.push;

public class PushException extends Exception {

    public PushException(String message) {
        super(message);
    }
}
