// Stand-in for the WeChat SDK: the sign-in request (scope, state) and its answer (auth code, the
// state echoed). The answer travels to the app's WXEntryActivity in an Intent's extras.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {

    private SendAuth() {
    }

    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    public static class Resp extends BaseResp {
        private static final String KEY_ERR_CODE = "_sendauth_resp_errcode";
        private static final String KEY_CODE = "_sendauth_resp_code";
        private static final String KEY_STATE = "_sendauth_resp_state";

        public String code;
        public String state;

        public Resp() {
        }

        /** Reads an answer written by toBundle. */
        public Resp(Bundle bundle) {
            errCode = bundle.getInt(KEY_ERR_CODE);
            code = bundle.getString(KEY_CODE);
            state = bundle.getString(KEY_STATE);
        }

        public void toBundle(Bundle bundle) {
            bundle.putInt(KEY_ERR_CODE, errCode);
            bundle.putString(KEY_CODE, code);
            bundle.putString(KEY_STATE, state);
        }

        /** Whether the bundle holds an answer written by toBundle. */
        public static boolean isIn(Bundle bundle) {
            return bundle != null && bundle.containsKey(KEY_ERR_CODE);
        }
    }
}
