/*
 * Static entry point of the SDK. init authenticates a user over HTTP, stores the returned session
 * and limits in LocalPreferences, marks the SDK initialized and starts the LPS push channel;
 * unInit tears all of that down. Login and profile replies come back through baseCallBack, which
 * BaseHttpManager invokes. When a session is already stored, init first restores state offline and
 * then refreshes it with a session login. The LPS listener pulls pending messages when the channel
 * connects or signals NMN, buffers other pushed payloads, and treats an authentication failure as
 * a fatal error. The volatile status field gates most of this flow.
 */
package com.calvodor.sdkbase;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.calvodor.android.lps.ConnectState;
import com.calvodor.android.lps.LPS;
import com.calvodor.android.lps.NPSMessageListener;
import com.calvodor.sdkbase.interfaces.InitCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudFatalExceptionCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudLogCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudReceivedUserDefinedMsgCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpHost;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通信云平台SDK入口类
 */
public class RKCloud {
	static final String TAG = RKCloud.class.getSimpleName();

	/**应用程序上下文*/
	public static Context context;
	/**HTTP请求工具类*/
	public static RKCloudHttpKit rkCloudHttpKit;
	/**根服务器域名*/
	static String rootHost;
	/**根服务器端口*/
	static int rootPort;
	/**本地存储*/
	static LocalPreferences store;

	/**LPS推送通道*/
	private static final LPS lps = new LPS("vnd.android.calvodor.lps/rongkebasecloud");

	/**表示通信云平台SDK的初始化状态*/
	private static volatile int status = InitState.IDLE;
	/** 用于判断是否开启调试模式开关*/
	private static boolean debugMode = true;
	/** 表示SDK是否已经注册了日志广播接收器*/
	private static boolean receiverRegistered = false;

	/**用户名*/
	private static String userName;
	/**用户密码*/
	private static String pwd;
	/**用户身份唯一标识*/
	private static String uid;
	/**用户通信云session信息*/
	private static String session;

	/**最大的群组数*/
	private static int maxGroups = 0;
	/**每个群中允许的最大成员数目*/
	private static int maxAttendees = 0;
	/** 彩信媒体附件最大值(byte)*/
	private static long maxMmsSize = 0;

	/**校验普通音频彩信最大可录制时长*/
	private static int maxAudioDuration = 0;
	/**校验视频彩信最大可录制时长*/
	private static int maxVideoDuration = 0;

	/**是否执行了致命异常，session失效，其他设备登陆等情况*/
	private static boolean fatalCallbackFired = false;

	/**按类型保存的消息回调*/
	private static HashMap<Integer, MessageCallBack> messageCallBacks = new HashMap<Integer, MessageCallBack>();

	/**SDK初始化的状态监听器*/
	private static InitCallBack initCallBack;

	/**SDK致命异常回调*/
	private static RKCloudFatalExceptionCallBack fatalExceptionCallBack;

	/**
	 * 判断是否已经注册了LPS的消息监听器
	 */
	private final static AtomicBoolean listenerRegistered = new AtomicBoolean(false);

	/**
	 * SDK支持的业务类型
	 */
	private static TreeSet<Integer> supportedTypes;
	static {
		// Types 0 to 3 are always reported to the server; use() can add more before init joins the
		// set into the comma-separated rkCloudType parameter.
		supportedTypes = new TreeSet<Integer>();
		supportedTypes.add(0);
		supportedTypes.add(1);
		supportedTypes.add(2);
		supportedTypes.add(3);
	}

	/** 接收底层发来的远程日志内容*/
	private static BroadcastReceiver logReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Replays a log line sent by the lower layer into RKCloudLog, using level 3 when the
			// intent carries no level extra.
			if ("action_remote_log".equals(action)) {
				// 实现远程日志功能
				RKCloudLog.log(intent.getIntExtra("remote_log_key_level", 3),
						intent.getStringExtra("remote_log_key_tag"), intent.getStringExtra("remote_log_key_content"));
			}
		}
	};

	/**
	 * 设置LogReceiver的使能状态.
	 *
	 * @param enabled
	 *            {@code true} 注册，{@code false} 注销
	 */
	private static synchronized void setLogReceiverEnabled(final boolean enabled) {
		// Idempotent in both directions because the receiverRegistered flag is checked first; this
		// matters because Android throws IllegalArgumentException when a receiver that is not
		// registered is unregistered. It requires context to have been set by init.
		if (enabled) {
			if (receiverRegistered) {
				return;
			}
			
			receiverRegistered = true;
			// 注册日志接收器
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("action_remote_log");
			context.registerReceiver(logReceiver, intentFilter);
		} else {
			if (!receiverRegistered) {
				return;
			}
			
			receiverRegistered = false;
			context.unregisterReceiver(logReceiver);
		}
	}
	
	/**
	 * Receives every HTTP result routed through BaseHttpManager. It enables the remote log
	 * receiver on each result, then handles LOGIN and PROFILE replies and ignores all other result
	 * types.
	 */
	private static BaseHttpManager.CallBack baseCallBack = new BaseHttpManager.CallBack() {
		public final void doCallBack(final Result result) {
			RKCloudLog.d(TAG, "-----------------base:result[getProfile]--begin------------------------");
			RKCloudLog.d(TAG, "base:result[getProfile]--opCode=" + result.getResultCode());
			setLogReceiverEnabled(true);

			// LOGIN outcomes: code 0 parses the reply and goes online, code 1 falls back to the
			// stored session through doOfflineInit, and any other code is a login failure.
			if (RequestType.LOGIN == result.getType()) {
				if (result.getResultCode() == 0) {
					try {
						// The reply must carry api, ss, uid and lps; if one is missing, a
						// JSONException is thrown and handled as init failure code 1. groupmax,
						// attendeemax and mmsmax fall back to 0, which the getters later replace
						// with stored values or defaults.
						final JSONObject jsonObject = new JSONObject(result.getJsonResult());
						rkCloudHttpKit.setApiHost(jsonObject.getString("api"));
						session = jsonObject.getString("ss");
						uid = jsonObject.getString("uid");

						// 每个群最大群的数目，以及最多群成员的数目
						maxGroups = jsonObject.optInt("groupmax", 0);
						maxAttendees = jsonObject.optInt("attendeemax", 0);
						// 彩信发送媒体附件最大值(byte)
						maxMmsSize = jsonObject.optInt("mmsmax", 0);
						// 普通音频彩信最大可录制时长
						maxAudioDuration = 60;
						// 视频彩信最大可录制时长
						maxVideoDuration = 10;

						@SuppressWarnings("unchecked")
						final HashMap<String, String> requestData = (HashMap<String, String>) result.obj;
						userName = requestData.get("userName");
						pwd = requestData.get("pwd");
						final String lpsInfo = jsonObject.getString("lps");

						store.put("key_user_session", session);
						store.put("key_api_host", jsonObject.getString("api"));
						store.put("key_user_name", userName);
						store.put("key_user_pwd", pwd);
						store.put("key_user_uid", uid);
						store.put("key_user_lps", lpsInfo);
						store.put("key_user_group_max", maxGroups);
						store.put("key_user_attend_max", maxAttendees);
						store.put("key_mediafile_size_max", maxMmsSize);
						store.put("key_duration_audiomms_max", maxAudioDuration);
						store.put("key_duration_videomms_max", maxVideoDuration);
						// Status becomes INITIALIZED before notifyInitResult, so a success
						// callback that calls isSDKInitSuccess already sees true.
						status = InitState.INITIALIZED;

						notifyInitResult(0);

						// 初始化LPS通道
						final String[] arrayLps = lpsInfo.split(":");
						lps.init(context, uid, arrayLps[0], arrayLps[1], session);
						lps.startLPS(uid, arrayLps[0], arrayLps[1], session);

						RKCloudLog.d(TAG, "init Result success.");

						// Pulls the messages queued on the server now that the session is valid.
						rkCloudHttpKit.getMessage();
					} catch (JSONException e) {
						e.printStackTrace();
						// 登录应答无法解析，按登录失败处理
						userName = "";
						status = InitState.IDLE;
						notifyInitResult(1);
					}
					// A code-0 reply re-arms the one-shot fatal callback, so a later session loss
					// is reported again.
					fatalCallbackFired = false;
				} else if (result.getResultCode() == 1) {
					// 是否在Session有效期内，如在有效期内便登录系统
					doOfflineInit();
				} else {
					// 登录失败
					userName = "";
					status = InitState.IDLE;

					// 服务器错误码映射为回调错误码
					final int errorCode;
					// Maps server codes to callback codes: 1003 to 1001, 1010 to 1003, 1999 to
					// 1004, and any other code to 1. For example, a server reply of 1010 calls
					// onFail(1003).
					switch (result.getResultCode()) {
					case 1003:
						errorCode = 1001;
						break;
					case 1010:
						errorCode = 1003;
						break;
					case 1999:
						errorCode = 1004;
						break;
					default:
						errorCode = 1;
						break;
					}
					notifyInitResult(errorCode);
				}
			} else if (RequestType.PROFILE == result.getType()) {

				// On code 0, PROFILE repeats the LOGIN success steps but does not call
				// notifyInitResult, and on a JSON error it only prints the stack trace and leaves
				// status unchanged. Codes 1011 and 1010 end the session as fatal errors; any other
				// code is ignored.
				if (result.getResultCode() == 0) {

					try {
						final JSONObject jsonObject = new JSONObject(result.getJsonResult());
						rkCloudHttpKit.setApiHost(jsonObject.getString("api"));
						session = jsonObject.getString("ss");
						uid = jsonObject.getString("uid");
						maxGroups = jsonObject.optInt("groupmax", 0);
						maxAttendees = jsonObject.optInt("attendeemax", 0);
						maxMmsSize = jsonObject.optInt("mmsmax", 0);
						maxAudioDuration = 60;
						maxVideoDuration = 10;

						@SuppressWarnings("unchecked")
						final HashMap<String, String> requestData = (HashMap<String, String>) result.obj;
						userName = requestData.get("userName");
						pwd = requestData.get("pwd");
						final String lpsInfo = jsonObject.getString("lps");

						store.put("key_user_session", session);
						store.put("key_api_host", jsonObject.getString("api"));
						store.put("key_user_name", userName);
						store.put("key_user_pwd", pwd);
						store.put("key_user_uid", uid);
						store.put("key_user_lps", lpsInfo);
						store.put("key_user_group_max", maxGroups);
						store.put("key_user_attend_max", maxAttendees);
						store.put("key_mediafile_size_max", maxMmsSize);
						store.put("key_duration_audiomms_max", maxAudioDuration);
						store.put("key_duration_videomms_max", maxVideoDuration);
						status = InitState.INITIALIZED;

						// 初始化LPS通道
						final String[] arrayLps = lpsInfo.split(":");
						lps.init(context, uid, arrayLps[0], arrayLps[1], session);
						lps.startLPS(uid, arrayLps[0], arrayLps[1], session);

						RKCloudLog.d(TAG, "init Result success.");

						rkCloudHttpKit.getMessage();
						fatalCallbackFired = false;
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else if (1011 == result.getResultCode()) {

					// 1011 reaches the app as fatal exception code 1, and 1010 as code 2 (see
					// handleFatalError).
					handleFatalError(result.getResultCode());

				} else if (1010 == result.getResultCode()) {

					handleFatalError(result.getResultCode());

				}

			}

			RKCloudLog.d(TAG, "-----------------base:result[getProfile]--end------------------------");
		}

	};

	/**
	 * 离线登录
	 */
	private static void doOfflineInit() {
		// Restores the session that a previous online login stored, without contacting the server;
		// if no session is stored, it reports failure code 1 and returns to IDLE.
		RKCloudLog.d(TAG, "doOfflineInit--begin");
		final String sessionVal = store.get("key_user_session", "");
		if (TextUtils.isEmpty(sessionVal)) {
			status = InitState.IDLE;
			notifyInitResult(1);
		} else {
			rkCloudHttpKit.setApiHost(store.get("key_api_host", ""));
			userName = store.get("key_user_name", "");
			pwd = store.get("key_user_pwd", "");
			uid = store.get("key_user_uid", "");
			session = sessionVal;
			final String lpsInfo = store.get("key_user_lps", "");
			// When nothing is stored, the limits fall back to 50 groups, 500 members and 2097152
			// bytes. The duration limits are not restored here, so their getters read the stored
			// values or their defaults.
			maxGroups = store.get("key_user_group_max", 50);
			maxAttendees = store.get("key_user_attend_max", 500);
			maxMmsSize = store.get("key_mediafile_size_max", 2097152L);
			RKCloudLog.d(TAG, "doOfflineInit--offline init Result success.");
			// Success is reported before the network check that init sends next, so the app can
			// work on the stored session while offline.
			status = InitState.INITIALIZED;
			notifyInitResult(0);

			// 初始化LPS通道
			final String[] arrayLps = lpsInfo.split(":");
			lps.init(context, uid, arrayLps[0], arrayLps[1], session);
			lps.startLPS(uid, arrayLps[0], arrayLps[1], session);
		}
		RKCloudLog.d(TAG, "doOfflineInit--end");
	}

	/**
	 * 供App在需要时修改host信息
	 * 
	 * @param host
	 * @param port
	 */
	public static void setRootHost(String host, int port) {
		// An empty host or a non-positive port is ignored, and the previous values are kept.
		if (!TextUtils.isEmpty(host) && port > 0) {
			rootHost = host;
			rootPort = port;
		}
	}

	/**
	 * 用于设置是否启用调试模式
	 * 
	 * @param isDebug
	 *            调试模式标志
	 */
	public static void setDebugMode(final boolean isDebug) {
		debugMode = isDebug;
		// Also switches the debug output of LPS.
		LPS.setDebug(isDebug);
	}

	/**
	 * @return 调试模式标志
	 */
	public static boolean getDebugMode() {
		return debugMode;
	}

	/**
	 * @param callback
	 *            日志回调对象
	 */
	public static void setRKCloudLogCallBack(final RKCloudLogCallBack callback) {
		RKCloudLog.setLogCallBack(callback);
	}

	/**
	 * 添加支持的业务类型
	 * @param type
	 */
	public static void use(int type) {
		// Only affects logins made after this call, since init joins the set into the login
		// request.
		supportedTypes.add(type);
	}

	/**
	 * 初始化SDK
	 * 
	 * @param iContext
	 *            :application context
	 * @param iUserName
	 *            :用户名
	 * @param iPwd
	 *            :用户密码
	 * @param iInitCallback
	 *            认证结果回调
	 */
	public static synchronized void init(final Context iContext, final String iUserName, final String iPwd,
			final InitCallBack iInitCallback) {
		RKCloudLog.d(TAG, "-----------------init sdk--begin------------------------sdk_ver : 3.0.0");
		// A null context is accepted at this point; the parameter check further down rejects it
		// with code 3.
		if (null != iContext) {
			context = iContext.getApplicationContext();
			LPS.setContext(iContext.getApplicationContext());
		}

		// The listener is registered only once; the flag is never reset, even by unInit, so later
		// init calls do not add duplicate listeners.
		synchronized (listenerRegistered) {
			if (!listenerRegistered.get()) {
				listenerRegistered.set(true);
				LPS.registerNPSMessageListener("vnd.android.calvodor.lps/rongkebasecloud", new NPSMessageListener() {

					@Override
					public void onReciveMessage(String type, String message) {
						RKCloudLog.d(TAG, "onReciveMessage---begin---received type = " + type + ", message = "
								+ message);
						// Pushes that arrive before login completes or after unInit are dropped.
						if (!isSDKInitSuccess()) {
							RKCloudLog.w(TAG, "onReciveMessage type = " + type + ", but sdk not init sucess so do nothing.");
							return;
						}

						// The NMN payload triggers a pull from the server; any other payload is
						// queued in MessageBuffer.
						if (message.equals("NMN")) {

							if (isSDKInitSuccess()) {
								RKCloudLog.d(TAG, "onReciveMessage--received NMN, and call getMmessage()");
								rkCloudHttpKit.getMessage();

							} else {
								RKCloudLog.w(TAG, "onReciveMessage--received NMN, but RKCloud is uninit, so ingore.");
							}

						} else {
							MessageBuffer.init();
							MessageBuffer.add(message);
							RKCloudLog.d(TAG, "onReciveMessage---end---received  type = " + type + ", message = " + message);
						}
					}

					@Override
					public void onReciveAuthResult(String type, boolean result) {
						RKCloudLog.i(TAG, "onReciveAuthResult result : " + result);

						// A rejected LPS authentication is handled as code 1011: the SDK logs out
						// and fires fatal exception code 1.
						if (!result) {
							handleFatalError(1011);
						}
					}

					@Override
					public void onConnectionChange(String type, ConnectState state) {
						RKCloudLog.i(TAG, "onConnectionChange state : " + state);

						// Each reconnect pulls messages so that anything queued on the server
						// while the channel was down is fetched.
						if (ConnectState.CONNECTED == state) {

							if (!isSDKInitSuccess()) {
								RKCloudLog.w(TAG, "onConnectionChange notify, but not init; so  just return.");
								return;
							}

							rkCloudHttpKit.getMessage();
						}
					}

				});
			}
		}

		// All four arguments are required; if any is missing, the method reports onFail(3) when a
		// callback was given.
		if (null != iContext && !TextUtils.isEmpty(iUserName) && !TextUtils.isEmpty(iPwd) && null != iInitCallback) {
			// 强制使用小写字母去认证
			final String userName = iUserName.toLowerCase(Locale.US).trim();
			// 仅在应用主进程中执行init操作
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// The main process is the one whose pid matches this process and whose name equals the
			// package name. A call from any other process, such as a service running in a separate
			// process, returns silently without calling back.
			List<ActivityManager.RunningAppProcessInfo> rapis = activityManager.getRunningAppProcesses();
			String packageName = context.getPackageName();
			int myPid = android.os.Process.myPid();
			boolean mainProcess = false;
			for (ActivityManager.RunningAppProcessInfo rapi : rapis) {
				if (rapi.pid == myPid && packageName.equals(rapi.processName)) {
					mainProcess = true;
					break;
				}
			}
			if (!mainProcess) {
				RKCloudLog.w(TAG, "init sdk--Application on start by Other service, ingore. ");
				return;
			}

			// A missing SDK key fails with code 1001, the same code that a server reply of 1003
			// maps to.
			String sdkKey = DeviceInfo.getSdkKey(iContext);
			if (TextUtils.isEmpty(sdkKey)) {
				iInitCallback.onFail(1001);
				RKCloudLog.w(TAG, "init sdk--Unable to get the sdk key.");
				return;
			}

			// A second init while a login is in flight returns without calling back; the first
			// callback stays the one that is notified.
			if (InitState.PROGRESSING == status) {
				RKCloudLog.w(TAG, "init sdk--RKCloud is Progressing, so return.");
				return;
			}

			// When already initialized, the same user (compared case-insensitively with the stored
			// name) succeeds at once; a different user causes unInit to run before logging in
			// again.
			if (InitState.INITIALIZED == status) {
				RKCloudLog.w(TAG, "init sdk--RKCloud has been initialized.");
				// 已经登录成功的，并且name一致
				String lastUserName = store != null ? store.get("key_user_name", "") : "";
				if (lastUserName.equalsIgnoreCase(userName)) {
					iInitCallback.onSuccess();
					RKCloudLog.w(TAG, "init sdk--RKCloud has been success, so return.");
					return;
				} else {
					// 用户名发生改变的时候，执行登出
					RKCloudLog.d(TAG, "init sdk--username changed, so exeute unInit function, and name before: "
							+ lastUserName + ", after: " + userName);
					unInit();
				}
			}

			RKCloudLog.d(TAG, "-----------------init sdk--begin[2]------------------------");
			RKCloudLog.d(TAG, "init sdk--context=" + context);
			initCallBack = iInitCallback;

			// 初始化其它
			store = LocalPreferences.getInstance();
			rkCloudHttpKit = RKCloudHttpKit.getInstance();
			MessageBuffer.init();

			// A stored session decides the path below: empty means a full login, while non-empty
			// means an offline restore followed by a session login.
			String sessionVal = store.get("key_user_session", "");
			if (!TextUtils.isEmpty(sessionVal)) {
				RKCloud.userName = store.get("key_user_name", "");
			}

			String osName = DeviceInfo.getPackageName(iContext);
			String osType = DeviceInfo.getOsName();
			String osInfo = DeviceInfo.getOsVersion();
			String manufacturer = DeviceInfo.getManufacturer();
			String deviceInfo = DeviceInfo.getDeviceModel();
			String rkCloudType = Tools.join(supportedTypes.toArray(), ",");

			RKCloudLog.d(TAG, String.format("init sdk--userName=%s pwd=%s package=%s OsName=%s OsVersion=%s Manufacturer=%s DeviceModel=%s RKCloudType=%s",
					userName, "******", osName, osType, osInfo, manufacturer, deviceInfo, rkCloudType));

			// PROGRESSING blocks re-entry until a reply or doOfflineInit changes the status.
			status = InitState.PROGRESSING;
			// The callback must be in place before the request is sent, because BaseHttpManager
			// forwards every reply to it.
			BaseHttpManager.getInstance().setCallBack(baseCallBack);
			if (TextUtils.isEmpty(sessionVal)) {
				rkCloudHttpKit.login(sdkKey, userName, iPwd, osName, osType, osInfo, "3.0.0",
						manufacturer, deviceInfo, rkCloudType);
			} else {
				// With a stored session, the app receives onSuccess immediately from
				// doOfflineInit; the reply to loginWithSession then passes through baseCallBack.
				doOfflineInit();
				rkCloudHttpKit.loginWithSession(sessionVal, sdkKey, userName, iPwd, osName, osType, osInfo,
						"3.0.0", manufacturer, deviceInfo, rkCloudType);
			}

			RKCloudLog.d(TAG, "-----------------init sdk--end------------------------");
		} else {
			if (null != iInitCallback) {
				// invalid argument
				iInitCallback.onFail(3);
			}
			RKCloudLog.w(TAG, "init sdk--some params are empty.");
		}
	}

	/**
	 * 退出登录,进行资源回收操作
	 */
	public static void unInit() {
		// A second call finds IDLE and does nothing.
		if (InitState.IDLE == status) {
			RKCloudLog.w(TAG, "-----------------sdk unInit----but status was idle-------------------");
			return;
		}

		// Status is set first, so LPS callbacks that arrive during teardown see the SDK as not
		// initialized.
		status = InitState.IDLE;
		RKCloudLog.w(TAG, "-----------------sdk unInit-----------------------");
		if (null != store) {
			store.clear();
		}
		if (null != rkCloudHttpKit) {
			rkCloudHttpKit.close();
		}

		// 注销LPS通道
		lps.unInit();
		if (null != context && null != logReceiver) {
			setLogReceiverEnabled(false);
		}

		RKCloud.session = "";
		RKCloud.userName = "";
		RKCloud.pwd = "";
		RKCloud.uid = "";
	}

	/**
	 * 设置用户自定义消息（PPM）接收监听器
	 * 
	 * @param callBack
	 */
	public static void setOnRKCloudReceivedUserDefinedMsgCallBack(final RKCloudReceivedUserDefinedMsgCallBack callBack) {
		// Setting this callback also makes BaseHttpManager the message handler for type 0.
		BaseHttpManager.getInstance().setUserMsgCallBack(callBack);
	}

	/**
	 * 按类型设置消息监听器
	 * 
	 * @param type
	 * @param callBack
	 */
	public static void setMessageCallBack(final int type, final MessageCallBack callBack) {
		// One callback is kept per type; a later call for the same type replaces the earlier one.
		messageCallBacks.put(type, callBack);
	}

	/**
	 * 设置SDK致命异常回调
	 * 
	 * @param fatalExceptionCallBack
	 */
	public static void setOnRKCloudFatalExceptionCallBack(final RKCloudFatalExceptionCallBack fatalExceptionCallBack) {
		RKCloud.fatalExceptionCallBack = fatalExceptionCallBack;
	}

	/**
	 * Logs out first, then notifies the app at most once until a successful login re-arms the
	 * flag. Code 1011 maps to exception code 1 and any other code to 2. If no callback is
	 * registered, the flag stays false, so a callback set later can still receive the next error.
	 */
	synchronized static void handleFatalError(int errorCode) {
		unInit();
		// 致命性错误只触发一次，因为触发一次后就退出登录了
		if (null != fatalExceptionCallBack) {
			if (!fatalCallbackFired) {
				// 1011表示session失效，需要重新登录
				int exceptionCode = (errorCode == 1011) ? 1 : 2;
				fatalExceptionCallBack.onRKCloudFatalException(exceptionCode);
				fatalCallbackFired = true;
			} else {
				RKCloudLog.w(TAG, "session error is callback");
			}
		}
	}

	/**
	 * 判断SDK是否初始化成功
	 * 
	 * @return 表示SDK是否已经初始化的标志
	 */
	public static boolean isSDKInitSuccess() {
		if (status == InitState.INITIALIZED) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @return API服务器地址
	 */
	public static HttpHost getAPIHost() {
		// Returns null until init has created the HTTP kit.
		return null != rkCloudHttpKit ? rkCloudHttpKit.getApiHost() : null;
	}

	/**
	 * @return 应用程序上下文
	 */
	public static Context getContext() {
		return context;
	}

	/**
	 * 异步执行多人语音请求，结果交给request.mHttpCallback
	 */
	public static void multiVoiceRequest(Request request) {
		// Uses RKCloudHttpKit.getInstance() directly, so it does not depend on init having
		// assigned rkCloudHttpKit.
		RKCloudHttpKit.getInstance().request(request);
	}

	/**
	 * 异步执行音视频请求，结果交给request.mHttpCallback
	 */
	public static void avRequest(Request request) {
		RKCloudHttpKit.getInstance().request(request);
	}

	/**
	 * 同步执行聊天请求
	 * 
	 * @return 请求结果
	 */
	public static Result directChatRequest(Request request) {
		return RKCloudHttpKit.getInstance().execute(request);
	}

	/**
	 * @return current sessionKey
	 */
	static String getSession() {
		return session;
	}

	/**
	 * 获取init得到的用户名账号
	 * 
	 * @return 用户名
	 */
	public static String getUserName() {
		return userName;
	}

	/**
	 * 系统内部私用
	 * 
	 * @return 用户密码
	 */
	public static String getPwd() {
		return pwd;
	}

	/**
	 * 获取当前用户的UID信息
	 * 
	 * @return
	 */
	public static String getUid() {
		return uid;
	}

	/**
	 * 允许每个群最大群的数目，默认为50
	 * 
	 * @return 允许最大群数目
	 */
	public static int getMaxNumOfCreateGroups() {
		int result = 0;
		// Lookup order is the value from the last login, then the stored value, then 50. For
		// example, a login reply without groupmax leaves 0 in memory, and with 0 stored the method
		// returns 50.
		if (maxGroups > 0) {
			result = maxGroups;
		} else {
			result = null != store ? store.get("key_user_group_max", 0) : 0;
			if (result <= 0) {
				result = 50;
			}
		}
		return result;
	}

	/**
	 * 允许每个群中成员最大数目(默认为100)
	 * 
	 * @return
	 */
	public static int getMaxNumOfGroupUsers() {
		int result;
		// Same lookup order, with a final default of 100 members.
		if (maxAttendees > 0) {
			result = maxAttendees;
		} else {
			result = null != store ? store.get("key_user_attend_max", 0) : 0;
			if (result <= 0) {
				// 默认就是100
				result = 100;
			}

		}
		return result;
	}

	/**
	 * 获取彩信媒体附件最大值，默认为2M
	 * 
	 * @return
	 */
	public static long getMediaMmsMaxSize() {
		long result;
		// Same lookup order; 2097152 bytes is 2 × 1024 × 1024.
		if (maxMmsSize > 0) {
			result = maxMmsSize;
		} else {
			result = null != store ? store.get("key_mediafile_size_max", 0L) : 0L;
			if (result <= 0) {
				result = 2097152L;
			}

		}
		return result;
	}

	/**
	 * 获取增值平台支持的音频彩信最大可录制时长
	 * 
	 * @return
	 */
	public static int getAudioMmsMaxDuration() {
		// Every online login sets the field to 60; otherwise the stored value is used, or 60 if
		// none is stored.
		int result = 60;
		if (maxAudioDuration > 0) {
			result = maxAudioDuration;
		} else {
			result = null != store ? store.get("key_duration_audiomms_max", 0) : 0;
			if (result <= 0) {
				result = 60;
			}

		}
		return result;
	}

	/**
	 * 获取增值平台支持的视频彩信最大可录制时长，系统默认为10秒
	 * 
	 * @return
	 */
	public static int getVideoMmsMaxDuration() {
		// Mirrors the audio getter, with 10 as both the login value and the default.
		int result = 10;
		if (maxVideoDuration > 0) {
			result = maxVideoDuration;
		} else {
			result = null != store ? store.get("key_duration_videomms_max", 0) : 0;
			if (result <= 0) {
				result = 10;
			}

		}
		return result;
	}

	/**
	 * Returns the map itself, so callers see registrations made later.
	 */
	static HashMap<Integer, MessageCallBack> getMessageCallBacks() {
		return messageCallBacks;
	}

	/**
	 * Does nothing until init has stored a callback; error code 0 means success, and any other
	 * value is passed to onFail.
	 */
	private static void notifyInitResult(int errorCode) {
		if (null != initCallBack) {

			if (0 == errorCode) {
				initCallBack.onSuccess();
			} else {
				initCallBack.onFail(errorCode);
			}

		}
	}

	/**
	 * SDK内部初始化过程状态
	 */
	private static final class InitState {
		public static final int IDLE = 1;

		public static final int PROGRESSING = 2;

		public static final int FAILED = 3;

		public static final int INITIALIZED = 4;

		private static final int[] VALUES = new int[] { IDLE, PROGRESSING, FAILED, INITIALIZED };
	}

	/**
	 * 消息监听器，按业务类型分发接收到的消息
	 */
	public interface MessageCallBack {

		/**
		 * 消息接收回调
		 * 
		 * @param msgs
		 */
		public void onMessageReceive(ArrayList<String> msgs);
	}

}
