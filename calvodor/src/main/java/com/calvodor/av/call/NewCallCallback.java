/*
 * Handles the newCall response for CallHandler and records whether the step succeeded. On success
 * it schedules a session check and starts the waiting-answer timer, keeping its future in
 * handler.timeoutFuture so CallHandler.cancelTimer can stop it. Result 1006 ends the call with
 * error 5, and any other failure ends it with 3009.
 */
package com.calvodor.av.call;

import com.calvodor.sdkbase.HttpCallback;
import com.calvodor.sdkbase.Progress;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.Result;

import com.calvodor.av.core.CallSessionManager;

final class NewCallCallback implements HttpCallback {
    final CallHandler handler;

    NewCallCallback(CallHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onThreadResponse(Result result) {
        handler.context.getCallInfo().markStep("caller_newcall", result.getResultCode() == 0);
        
        if (result.getResultCode() == 0) {
            RKCloudLog.d(handler.tag, "newCall--send sucess.");

            CallSessionManager.getInstance().scheduleCheck(2, 3000);
            // When this timer fires, event 21 cancels and hangs up the call unless an earlier
            // event cancelled it.
            handler.timeoutFuture = handler.context.scheduleTask(handler.waitingAnswerTimerTask);
        } else if (1006 == result.getResultCode()) {
            // Result code 1006 is the only failure mapped to its own error code.
            handler.context.getCallInfo().errorCode = 5;
            handler.context.getEngine().hangup(-1);
        } else {
            RKCloudLog.d(handler.tag, "newCall--send failed, errorcode=" + result.getResultCode());
            
            handler.context.getCallInfo().errorCode = 3009;
            handler.context.getEngine().hangup(-1);
        }
    }

    @Override
    public final void onThreadProgress(Progress progress) {
    }

}
