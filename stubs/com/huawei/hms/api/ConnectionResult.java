/*
 * Stand-in for HMS Core's ConnectionResult (HMS Core is a host program, not served here): the error
 * code of a failed connection.
 */
package com.huawei.hms.api;

public class ConnectionResult {

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
