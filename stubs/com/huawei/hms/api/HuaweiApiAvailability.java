/*
 * Stand-in for HMS Core's HuaweiApiAvailability (HMS Core is a host program, not served here).
 * Codes 1, 2 and 6 count as resolvable by the user; resolveError starts a resolution activity for
 * result, carrying the error code.
 */
package com.huawei.hms.api;

import android.app.Activity;
import android.content.Intent;

public class HuaweiApiAvailability {

    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == 1 || errorCode == 2 || errorCode == 6;
    }

    public void resolveError(Activity activity, int errorCode, int requestCode) {
        activity.startActivityForResult(new Intent("com.huawei.hms.RESOLVE_ERROR").putExtra("errorCode", errorCode),
                requestCode);
    }
}
