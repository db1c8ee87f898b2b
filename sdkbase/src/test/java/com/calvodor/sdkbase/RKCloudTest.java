/*
 * Robolectric tests that drive RKCloud against the local cloud server CloudTestBase starts for
 * each test. They cover login success and failure codes, relogin from a stored session, fatal
 * events for a stale session or a changed password, logout, and delivery of fetched and pushed
 * messages to message callbacks. They also cover user-defined message callbacks and remote log
 * broadcasts. Callbacks record into thread-safe lists that the test thread polls with await, since
 * results arrive on SDK threads. Stored login state is copied out of and back into the
 * rkcloud_sdkbase preferences to act like an app restart.
 */
package com.calvodor.sdkbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;


import com.calvodor.sdkbase.interfaces.InitCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudReceivedUserDefinedMsgCallBack;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RKCloudTest extends CloudTestBase {
	private Context context;
	/**
	 * Filled from SDK threads and read by the test thread, hence the copy-on-write list. Entries
	 * look like "success", "fail 1003" or "fatal 1", in arrival order.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();

	private final InitCallBack initCallBack = new InitCallBack() {
		public void onSuccess() {
			events.add("success");
		}

		public void onFail(int errorCode) {
			events.add("fail " + errorCode);
		}
	};

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		RKCloud.setOnRKCloudFatalExceptionCallBack(code -> events.add("fatal " + code));
	}

	private void login(String user, String pwd) throws InterruptedException {
		RKCloud.init(context, user, pwd, initCallBack);
		// Returns as soon as any event exists, so callers must clear events before a second login
		// or it will not wait.
		await(() -> !events.isEmpty());
	}

	/** Logs alice in and waits for her push channel, since a line pushed before it connects is lost. */
	private void loginAndAwaitPushChannel() throws InterruptedException {
		List<String> logs = new CopyOnWriteArrayList<String>();
		RKCloud.setRKCloudLogCallBack((level, tag, content) -> logs.add(content));
		login("alice", "pw");
		// Matches the exact log text the SDK emits when the push connection state becomes
		// CONNECTED.
		await(() -> logs.contains("onConnectionChange state : CONNECTED"));
		RKCloud.setRKCloudLogCallBack(null);
	}

	/** Logs in once more for the user from elsewhere, as another device does. */
	private void loginElsewhere(String user) throws Exception {
		// A "ret":0 reply means the server issued a new session for the user; the tests then
		// expect fatal 1 for the SDK's session.
		assertTrue(post("/3.0/login.do", "key=test-key&name=" + user + "&pwd=pw").contains("\"ret\":0"));
	}

	private List<String> receiveType1() {
		List<String> received = new CopyOnWriteArrayList<String>();
		// addAll appends every message of a delivered batch, so the list size counts messages, not
		// batches.
		RKCloud.setMessageCallBack(1, received::addAll);
		return received;
	}

	@Test
	public void initLogsInAndStartsPushChannel() throws Exception {
		List<String> received = receiveType1();
		server.queueMessage("alice", "{\"type\":\"MMS\",\"id\":\"m0\"}");
		// The name is capitalised here, yet getUserName must return "alice".
		login("Alice", "pw");
		assertEquals("[success]", events.toString());
		assertTrue(RKCloud.isSDKInitSuccess());
		assertEquals("alice", RKCloud.getUserName());
		assertEquals("localhost:" + server.getHttpPort(), RKCloud.getAPIHost().toHostString());
		// the messages waiting at login are fetched
		await(() -> received.size() == 1);
		// limits given by the account at login
		assertEquals(20, RKCloud.getMaxNumOfCreateGroups());
		assertEquals(200, RKCloud.getMaxNumOfGroupUsers());
		assertEquals(5242880L, RKCloud.getMediaMmsMaxSize());
		assertEquals(60, RKCloud.getAudioMmsMaxDuration());
		assertEquals(10, RKCloud.getVideoMmsMaxDuration());
	}

	@Test
	public void initErrorPaths() throws Exception {
		// An empty user name must fail with 3 and a wrong password with 1003. Both inits are
		// awaited together and their order is asserted.
		RKCloud.init(context, "", "pw", initCallBack);
		RKCloud.init(context, "alice", "wrong", initCallBack);
		await(() -> events.size() == 2);
		assertEquals("[fail 3, fail 1003]", events.toString());
		events.clear();
		// a login reply without its fields fails, and does not hold up the next init
		HttpServer partial = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		partial.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("{\"ret\":0}".getBytes("UTF-8"));
			exchange.close();
		});
		partial.start();
		RKCloud.setRootHost("localhost", partial.getAddress().getPort());
		login("alice", "pw");
		partial.stop(0);
		RKCloud.setRootHost("localhost", server.getHttpPort());
		events.clear();
		login("alice", "pw");
		assertEquals("[success]", events.toString());
		RKCloud.unInit();
		events.clear();
		// Removing RKCLOUD_KEY from the app's metadata must make init fail with 1001.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData
				.remove("RKCLOUD_KEY");
		login("alice", "pw");
		assertEquals("[fail 1001]", events.toString());
	}

	@Test
	public void loginWithoutNetworkAndNoStoredSessionFails() throws Exception {
		// With the server down and no stored login, init must fail with 1 and leave the SDK
		// uninitialised.
		server.stop();
		login("alice", "pw");
		assertEquals("[fail 1]", events.toString());
		assertTrue(!RKCloud.isSDKInitSuccess());
	}

	/** Keeps the stored login as an app restart finds it, since unInit clears the store. */
	private Map<String, ?> storedLogin() throws Exception {
		login("alice", "pw");
		Map<String, ?> stored = context.getSharedPreferences("rkcloud_sdkbase", Context.MODE_PRIVATE).getAll();
		RKCloud.unInit();
		events.clear();
		return stored;
	}

	/**
	 * Each value is written back with its own type; a value that is neither String nor Integer is
	 * cast to Long.
	 */
	private void restore(Map<String, ?> stored) {
		SharedPreferences.Editor editor = context.getSharedPreferences("rkcloud_sdkbase", Context.MODE_PRIVATE).edit();
		for (Map.Entry<String, ?> entry : stored.entrySet()) {
			if (entry.getValue() instanceof String) {
				editor.putString(entry.getKey(), (String) entry.getValue());
			} else if (entry.getValue() instanceof Integer) {
				editor.putInt(entry.getKey(), (Integer) entry.getValue());
			} else {
				editor.putLong(entry.getKey(), (Long) entry.getValue());
			}
		}
		// commit writes synchronously, so the next init reads the restored login.
		editor.commit();
	}

	@Test
	public void reloginWithStoredSession() throws Exception {
		Map<String, ?> stored = storedLogin();
		List<String> received = receiveType1();
		restore(stored);
		server.queueMessage("alice", "{\"type\":\"MMS\",\"id\":\"m1\"}");
		login("alice", "pw");
		// offline init answers at once; the PROFILE result then fetches what waits
		assertEquals("[success]", events.toString());
		await(() -> received.size() == 1);
		assertEquals(20, RKCloud.getMaxNumOfCreateGroups());
	}

	@Test
	public void staleStoredSessionIsFatalOnce() throws Exception {
		Map<String, ?> stored = storedLogin();
		// A login from elsewhere makes the snapshot's session stale before it is restored.
		loginElsewhere("alice");
		restore(stored);
		login("alice", "pw");
		// the push channel and the PROFILE request both refuse the session
		await(() -> events.contains("fatal 1"));
		// Gives the second refusal time to arrive, so the assertion shows fatal 1 was reported
		// only once, after success.
		Thread.sleep(300);
		assertEquals("[success, fatal 1]", events.toString());
		assertTrue(!RKCloud.isSDKInitSuccess());
	}

	@Test
	public void changedPasswordOnReloginIsFatal() throws Exception {
		Map<String, ?> stored = storedLogin();
		// Re-adding alice with password "new" means the stored credentials no longer authenticate,
		// which must surface as fatal 2.
		server.addAccount("alice", "new");
		restore(stored);
		login("alice", "pw");
		await(() -> events.contains("fatal 2"));
	}

	@Test
	public void loginElsewhereClosesPushChannelAndReportsFatalOnce() throws Exception {
		login("alice", "pw");
		loginElsewhere("alice");
		await(() -> events.contains("fatal 1"));
		// Longer than the push client's one-second pause before reconnecting, so a repeated fatal
		// report from a reconnect would show up here.
		Thread.sleep(1500);
		assertEquals("[success, fatal 1]", events.toString());
		assertEquals("", RKCloud.getUserName());
	}

	@Test
	public void unInitClearsUserAndStore() throws Exception {
		login("alice", "pw");
		RKCloud.unInit();
		assertTrue(!RKCloud.isSDKInitSuccess());
		assertEquals("", RKCloud.getUid());
		assertEquals(null, RKCloud.getAPIHost());
		assertTrue(context.getSharedPreferences("rkcloud_sdkbase", Context.MODE_PRIVATE).getAll().isEmpty());
		// the push channel is closed: what is queued now waits on the server
		List<String> received = receiveType1();
		server.queueMessage("alice", "{\"type\":\"MMS\"}");
		Thread.sleep(300);
		// Nothing may arrive within 300 ms, since neither the channel nor a fetch is running.
		assertTrue(received.isEmpty());
	}

	@Test
	public void pushedMessagesReachMessageCallBacks() throws Exception {
		List<String> received = receiveType1();
		loginAndAwaitPushChannel();
		await(() -> events.size() == 1);
		// Sent straight over the connected channel rather than queued; type RJC still reaches the
		// callback under key 1.
		server.push("alice", "{\"type\":\"RJC\",\"id\":\"direct\"}");
		await(() -> received.size() == 1);
		server.queueMessage("alice", "{\"type\":\"MMS\",\"id\":\"a\"}");
		server.queueMessage("alice", "{\"type\":\"MMS\",\"id\":\"b\"}");
		await(() -> received.size() == 3);
		assertTrue(received.get(0).contains("direct"));
	}

	@Test
	public void userDefinedMessagesOneAloneAndSeveralTogether() throws Exception {
		List<String> got = new CopyOnWriteArrayList<String>();
		RKCloud.setOnRKCloudReceivedUserDefinedMsgCallBack(new RKCloudReceivedUserDefinedMsgCallBack() {
			public void onReceivedUserDefinedMsg(String sender, String content, long time) {
				got.add(sender + ":" + content + ":" + time);
			}

			public void onReceivedUserDefinedMsgs(String jsonArray) {
				got.add(jsonArray);
			}
		});
		loginAndAwaitPushChannel();
		server.push("alice", "{\"type\":\"PPM\",\"srcname\":\"bob\",\"content\":\"hi\",\"time\":5}");
		await(() -> got.size() == 1);
		assertEquals("bob:hi:5", got.get(0));
		List<String> ppms = new ArrayList<String>();
		ppms.add("{\"type\":\"PPM\",\"srcname\":\"bob\",\"content\":\"one\",\"time\":6}");
		ppms.add("{\"type\":\"MMS\"}");
		ppms.add("{\"type\":\"PPM\",\"srcname\":\"carl\",\"content\":\"two\",\"time\":7}");
		// Handed straight to BaseHttpManager. The next line reads the result without waiting, so
		// delivery must happen on this thread.
		BaseHttpManager.getInstance().onMessageReceive(new ArrayList<String>(ppms));
		JSONArray batch = new JSONArray(got.get(1));
		// The MMS entry is left out. The two PPMs arrive as one JSON array in their original
		// order, with carl second.
		assertEquals(2, batch.length());
		assertEquals("carl", batch.getJSONObject(1).getString("sender"));
		assertEquals(7, batch.getJSONObject(1).getLong("time"));
	}

	@Test
	public void remoteLogBroadcastReachesLogCallBack() throws Exception {
		List<String> logs = new CopyOnWriteArrayList<String>();
		RKCloud.setRKCloudLogCallBack((level, tag, content) -> logs.add(level + " " + tag + " " + content));
		login("alice", "pw");
		// With debug off, the forwarded line should reach only the callback and not logcat.
		RKCloud.setDebugMode(false);
		ShadowLog.clear();
		context.sendBroadcast(new Intent("action_remote_log").putExtra("remote_log_key_level", 5)
				.putExtra("remote_log_key_tag", "engine").putExtra("remote_log_key_content", "media up"));
		// Runs the main looper so the SDK's broadcast receiver handles the intent before the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
		RKCloud.setDebugMode(true);
		RKCloud.setRKCloudLogCallBack(null);
		assertTrue(logs.contains("5 engine media up"));
		// An empty log for tag "engine" shows that the logcat write was skipped while debug mode
		// was off.
		assertTrue(ShadowLog.getLogsForTag("engine").isEmpty());
	}
}
