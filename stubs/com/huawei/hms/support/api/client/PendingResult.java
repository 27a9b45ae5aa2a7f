/*
 * Stand-in for HMS Core's PendingResult (HMS Core is a host program, not served here): the stand-in
 * answers at once, so await() returns the result it holds.
 */
package com.huawei.hms.support.api.client;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }
}
