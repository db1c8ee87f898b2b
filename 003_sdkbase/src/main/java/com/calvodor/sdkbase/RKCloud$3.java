package com.calvodor.sdkbase;

import com.calvodor.android.lps.ConnectState;
import com.calvodor.android.lps.RKPushMessageListener;

final class RKCloud$3
  implements RKPushMessageListener
{
  public final void onReciveMessage(String type, String message)
  {
    RKCloudLog.d(RKCloud.d_2, "onReciveMessage---begin---received type = " + type + ", message = " + message);
    // Anything arriving before init succeeds is dropped and logged, not queued, so it is never
    // handled later.
    if (!RKCloud.isSDKInitSuccess())
    {
      RKCloudLog.w(RKCloud.d_2, "onReciveMessage type = " + type + ", but sdk not init sucess so do nothing.");
      return;
    }
    // "NMN" means new messages are waiting and have to be fetched
    if (message.equals("NMN"))
    {
      if (RKCloud.isSDKInitSuccess())
      {
        RKCloudLog.d(RKCloud.d_2, "onReciveMessage--received NMN, and call getMmessage()");
        RKCloud.rkCloudHttpKit.b();
        return;
      }
      RKCloudLog.w(RKCloud.d_2, "onReciveMessage--received NMN, but RKCloud is uninit, so ingore.");
      return;
    }
    // Every message other than "NMN" reaches here; d.a() always runs before d.a(message).
    d.a();
    d.a(message);
    RKCloudLog.d(RKCloud.d_2, "onReciveMessage---end---received  type = " + type + ", message = " + message);
  }

  public final void onReciveAuthResult(String source, boolean authSuccess)
  {
    RKCloudLog.i(RKCloud.d_2, "onReciveAuthResult result : " + authSuccess);
    // Only a failed auth is reported, with code 1011; success does nothing.
    if (!authSuccess)
      RKCloud.a(1011);
  }

  public final void onConnectionChange(String source, ConnectState state)
  {
    RKCloudLog.i(RKCloud.d_2, "onConnectionChange state : " + state);
    // Only CONNECTED does anything; it makes the same call as the "NMN" path.
    if (ConnectState.CONNECTED == state)
    {
      if (!RKCloud.isSDKInitSuccess())
      {
        RKCloudLog.w(RKCloud.d_2, "onConnectionChange notify, but not init; so  just return.");
        return;
      }
      RKCloud.rkCloudHttpKit.b();
    }
  }
}
