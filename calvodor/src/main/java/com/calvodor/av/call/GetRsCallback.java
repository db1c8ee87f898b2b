/*
 * Handles the getRs response for CallHandler. A response is used only while the call state is
 * still CALLING_PREPARE. A status of 0 ends the call with 3003. Otherwise the server, transport
 * and credential fields are copied into CallInfo, the media server is initialised and registration
 * starts. A non-zero result code or a JSONException ends the call with 3009 through hangup(-1).
 */
package com.calvodor.av.call;

import com.calvodor.av.model.CallInfo;
import com.calvodor.av.core.CallState;
import com.calvodor.sdkbase.HttpCallback;
import com.calvodor.sdkbase.Progress;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.Result;

import org.json.JSONException;
import org.json.JSONObject;

final class GetRsCallback implements HttpCallback {
    final CallHandler handler;

    GetRsCallback(CallHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onThreadResponse(Result result) {
        // Responses that arrive after the call has left the preparing state are dropped, so they
        // cannot restart registration.
        if (CallState.CALLING_PREPARE != handler.context.getState()) {
            RKCloudLog.i(handler.tag, "recive get rs result, but current state : " + handler.context.getState());
            return;
        }

        if (result.getResultCode() == 0) {
            try {
                JSONObject json = new JSONObject(result.getJsonResult());

                // A body without "status" counts as 0 and ends the call with 3003.
                int status = 0;
                if (json.has("status")) {
                    status = Integer.parseInt(json.getString("status"));
                }

                RKCloudLog.d(handler.tag, "----------mCallIdmCallIdmCallIdmCallIdmCallId---------->" + handler.context.getCallInfo().callId);
                if (status == 0) {
                    handler.context.getCallInfo().errorCode = 3003;
                    handler.context.getEngine().hangup(-1);
                    return;
                }

                CallInfo callInfo = handler.context.getCallInfo();
                // A missing "rs" becomes an empty string rather than an error.
                callInfo.rs = json.has("rs") ? json.getString("rs") : "";

                // tcp, wss and tls may be absent and become empty strings. ice, authnm and authpwd
                // must be present: getString throws JSONException, which ends the call with 3009 below.
                callInfo.tcp = json.optString("tcp");
                callInfo.wss = json.optString("wss");
                callInfo.tls = json.optString("tls");
                callInfo.ice = json.getString("ice");
                callInfo.authName = json.getString("authnm");
                callInfo.authPwd = json.getString("authpwd");

                handler.context.getEngine().initMediaServer(callInfo.ice, callInfo.authName, callInfo.authPwd);

                callInfo.markStep("caller_getrs", true);

                callInfo.markStep("caller_sipreg");
                // The registration target joins rs and tcp with a colon. For example, rs "sip1"
                // and tcp "5060" give "sip1:5060", and an absent tcp gives "sip1:".
                callInfo.regId = handler.context.getEngine().register(callInfo.callId, RKCloud.getUid(), RKCloud.getPwd(), callInfo.rs + ":" + callInfo.tcp);

                // The password is masked in the log.
                RKCloudLog.d(handler.tag, String.format("getRs--register info: username=%s, useruid=%s, pwd=%s, callId=%s, rs=%s, regid=%s", RKCloud.getUserName(), RKCloud.getUid(), "******", callInfo.callId, callInfo.rs, callInfo.regId));
            } catch (JSONException e) {
                e.printStackTrace();
                // The step is recorded as failed before hanging up, as in the non-zero result
                // branch.
                handler.context.getCallInfo().markStep("caller_getrs", false);
                handler.context.getCallInfo().errorCode = 3009;
                handler.context.getEngine().hangup(-1);
            }
        } else {
            handler.context.getCallInfo().markStep("caller_getrs", false);

            handler.context.getCallInfo().errorCode = 3009;
            handler.context.getEngine().hangup(-1);
        }
    }

    @Override
    public final void onThreadProgress(Progress progress) {
    }
}
