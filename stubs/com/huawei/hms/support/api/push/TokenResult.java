/*
 * Stand-in for HMS Core's TokenResult (HMS Core is a host program, not served here): the return
 * code of a token request, 0 when it was accepted. The token itself would come by broadcast.
 */
package com.huawei.hms.support.api.push;

public class TokenResult {

    public static class TokenRes {
        private final int retCode;

        TokenRes(int retCode) {
            this.retCode = retCode;
        }

        public int getRetCode() {
            return retCode;
        }
    }

    private final TokenRes tokenRes;

    TokenResult(int retCode) {
        this.tokenRes = new TokenRes(retCode);
    }

    public TokenRes getTokenRes() {
        return tokenRes;
    }
}
