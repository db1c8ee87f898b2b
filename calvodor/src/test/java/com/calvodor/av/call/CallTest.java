/*
 * Robolectric tests for the audio and video call flow against the test cloud in the inherited
 * server field. setUp logs alice in, polls through await until onSuccess has run, and installs a
 * call listener that records each ended call as "callId errorCode" in ended, which the tests poll.
 * Tests that need a callee open bob's push socket through bobOnline and read pushed lines such as
 * "NMN"; tearDown closes that socket. Other tests drive CallContext, CallHandler and GetRsCallback
 * by hand, check call-id format, and inspect the shared AudioPlayer's MediaPlayer by reflection.
 */
package com.calvodor.av.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.calvodor.av.RKCloudAVManager;
import com.calvodor.av.core.CallContext;
import com.calvodor.av.core.CallState;
import com.calvodor.av.core.RequestType;
import com.calvodor.av.model.CallEvent;
import com.calvodor.av.model.CallInfo;
import com.calvodor.av.util.AudioPlayer;
import com.calvodor.av.util.CallIdGenerator;
import com.calvodor.av.util.FileLogger;
import com.calvodor.sdkbase.CloudTestBase;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.Result;
import com.calvodor.sdkbase.interfaces.InitCallBack;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CallTest extends CloudTestBase {
	private final RKCloudAVManager av = RKCloudAVManager.getInstance();
	/**
	 * A copy-on-write list lets the call listener append while the test thread polls it.
	 */
	private final List<String> ended = new CopyOnWriteArrayList<String>();
	private Socket bobPush;

	@Before
	public void setUp() throws Exception {
		// Holder the anonymous callback can fill on success. onFail adds nothing, so a failed
		// login leaves the await below unsatisfied.
		List<String> login = new CopyOnWriteArrayList<String>();
		RKCloud.init(RuntimeEnvironment.getApplication(), "alice", "pw", new InitCallBack() {
			public void onSuccess() {
				login.add("ok");
			}

			public void onFail(int errorCode) {
			}
		});
		await(() -> !login.isEmpty());
		// A 60 s answer timeout keeps the timeout end code 3007 out of tests that end the call
		// another way; answerTimeoutEndsCallAndCancels lowers it to 300 ms.
		av.setAnswerTimeout(60000);
		// Every end is recorded as "<callId> <errorCode>", e.g. a reject with 3004 adds "<callId>
		// 3004".
		av.setCallListener((callId, errorCode) -> ended.add(callId + " " + errorCode));
	}

	@After
	public void tearDown() throws Exception {
		if (null != bobPush) {
			bobPush.close();
		}
	}

	/** Bob logs in and holds a push connection; returns what is pushed to him. */
	private BufferedReader bobOnline() throws Exception {
		// Logs bob in over HTTP; the uid and ss fields of the reply authenticate his push socket.
		JSONObject bob = new JSONObject(post("/3.0/login.do", "key=test-key&name=bob&pwd=pw"));
		bobPush = new Socket("localhost", server.getPushPort());
		// The AUTH line carries uid and session token separated by spaces and ends with a newline.
		bobPush.getOutputStream().write(("AUTH " + bob.getString("uid") + " " + bob.getString("ss") + "\n").getBytes("UTF-8"));
		// With a 5 s read timeout, a push that never comes raises SocketTimeoutException instead
		// of blocking the test.
		bobPush.setSoTimeout(5000);
		BufferedReader pushed = new BufferedReader(new InputStreamReader(bobPush.getInputStream(), "UTF-8"));
		// The push server answers "OK" once the connection is authenticated.
		assertEquals("OK", pushed.readLine());
		return pushed;
	}

	/**
	 * Passes only when readLine times out. Any line, or null at end of stream, fails the
	 * assertion, and other IOExceptions propagate.
	 */
	private static void assertNothingPushed(BufferedReader pushed) throws Exception {
		try {
			String line = pushed.readLine();
			assertTrue("pushed: " + line, false);
		} catch (SocketTimeoutException expected) {
		}
	}

	@Test
	public void callEndedByCalleeRejectWritesItsSteps() throws Exception {
		BufferedReader bob = bobOnline();
		// dial returns the call id that the listener later reports together with the end code.
		String callId = av.dial("bob", false);
		// The first push bob receives for the new call is NMN.
		assertEquals("NMN", bob.readLine());
		// The server rejects on bob's behalf with 3004, and the listener must report that same
		// code.
		server.rejectCall(callId, 3004);
		await(() -> ended.contains(callId + " 3004"));
		// logFilePath is a private static field, since it is read with a null target, giving the
		// path of the current log file.
		Field path = FileLogger.class.getDeclaredField("logFilePath");
		path.setAccessible(true);
		File log = new File((String) path.get(null));
		// The file name is today's date in yyyy-MM-dd plus ".log", inside a directory named
		// rkvelog.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".log", log.getName());
		assertEquals("rkvelog", log.getParentFile().getName());
		String steps = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		// Each setup step must log both a begin line and a success line naming alice, bob and the
		// call id.
		for (String step : new String[] { "caller_getrs", "caller_sipreg", "caller_sdp", "caller_newcall" }) {
			// (?s) lets .* span newlines, so each pattern matches its line anywhere in the file.
			assertTrue(step, steps.matches("(?s).*LOGANALYSE " + step + " \\d+ begin \\d+ " + callId + "\n.*")
					&& steps.matches("(?s).*LOGANALYSE " + step + " \\d+ alice bob " + callId + " succ\n.*"));
		}
	}

	@Test
	public void callerHangsUpAfterNewCallAndCancelReachesCallee() throws Exception {
		BufferedReader bob = bobOnline();
		String callId = av.dial("bob", false);
		assertEquals("NMN", bob.readLine());
		// an RJC for another call is ignored
		server.queueMessage("alice", "{\"type\":\"RJC\",\"id\":\"other\",\"code\":3004}");
		// A fixed pause gives the RJC for the other call time to be handled; ended must still be
		// empty afterwards.
		Thread.sleep(300);
		assertTrue(ended.isEmpty());
		// Hanging up after the NMN went out ends the call with 3008 and pushes a second NMN to
		// bob.
		av.hangup();
		await(() -> ended.contains(callId + " 3008"));
		assertEquals("NMN", bob.readLine());
	}

	@Test
	public void hangUpBeforeNewCallSendsNoCancel() throws Exception {
		BufferedReader bob = bobOnline();
		String callId = av.dial("bob", true);
		// Hanging up straight after dial ends the call with 3008 before any push reaches bob.
		av.hangup();
		await(() -> ended.contains(callId + " 3008"));
		// A 500 ms read timeout is enough to show that no line arrives.
		bobPush.setSoTimeout(500);
		assertNothingPushed(bob);
	}

	@Test
	public void answerTimeoutEndsCallAndCancels() throws Exception {
		BufferedReader bob = bobOnline();
		// A 300 ms answer timeout makes the unanswered call end with 3007, after which bob
		// receives a second NMN.
		av.setAnswerTimeout(300);
		String callId = av.dial("bob", false);
		assertEquals("NMN", bob.readLine());
		await(() -> ended.contains(callId + " 3007"));
		assertEquals("NMN", bob.readLine());
	}

	@Test
	public void callErrors() throws Exception {
		// Three failure codes: an unknown callee gives 3003, bob without a push connection gives
		// 5, and a stopped server gives 3009.
		String unknown = av.dial("nobody", false);
		await(() -> ended.contains(unknown + " 3003"));
		String offline = av.dial("bob", false);
		await(() -> ended.contains(offline + " 5"));
		// The server stays stopped for the rest of this test, so the no-server case is dialed
		// last.
		server.stop();
		String noServer = av.dial("bob", false);
		await(() -> ended.contains(noServer + " 3009"));
	}

	@Test
	public void lateGetRsReplyIsDroppedAndIncompleteOneEndsTheCall() throws Exception {
		// CallContext and CallHandler are wired by hand, without dial, so GetRsCallback can be
		// driven directly.
		CallInfo info = new CallInfo();
		info.callId = "c1";
		CallContext call = new CallContext(info, 60000, null);
		CallHandler handler = new CallHandler(call);
		call.setHandler(handler);
		CallEvent hangUp = new CallEvent();
		hangUp.type = 32;
		// The call is ended before any GET_RS reply arrives, which makes the reply below stale.
		call.handleEvent(hangUp);
		await(() -> CallState.IDLE == call.getState());
		// A complete reply for an ended call must leave info.rs null and the 3008 end code
		// unchanged.
		new GetRsCallback(handler).onThreadResponse(new Result(RequestType.GET_RS, 0,
				"{\"status\":\"1\",\"rs\":\"h\",\"tcp\":\"1\",\"ice\":\"i\",\"authnm\":\"a\",\"authpwd\":\"p\"}"));
		assertEquals(3008, info.errorCode);
		assertEquals(null, info.rs);
		// a reply without ice, authnm and authpwd ends the call with 3009
		CallInfo incomplete = new CallInfo();
		CallContext preparing = new CallContext(incomplete, 60000, null);
		CallHandler preparingHandler = new CallHandler(preparing);
		preparing.setHandler(preparingHandler);
		new GetRsCallback(preparingHandler).onThreadResponse(new Result(RequestType.GET_RS, 0, "{\"status\":\"1\",\"rs\":\"h\"}"));
		await(() -> CallState.IDLE == preparing.getState());
		assertEquals(3009, incomplete.errorCode);
	}

	@Test
	public void callIdsCarryUidAndSequence() {
		String first = CallIdGenerator.nextId();
		String second = CallIdGenerator.nextId();
		// Ids have the form uid-digits-two digits, and two consecutive ids differ in their last
		// two digits.
		assertTrue(first, first.matches(RKCloud.getUid() + "-\\d+-\\d\\d"));
		assertFalse(first.substring(first.length() - 2).equals(second.substring(second.length() - 2)));
	}

	/** State, looping, and the asset that the shared player plays (by its offset in the package). */
	private static String playing() throws Exception {
		Field field = AudioPlayer.class.getDeclaredField("player");
		field.setAccessible(true);
		// player is a private field of the AudioPlayer instance, read by reflection.
		MediaPlayer player = (MediaPlayer) field.get(AudioPlayer.getInstance());
		// The third value is true only when the source is the bundled rkcloud_av_ring.mp3, matched
		// through the "asset@offset" name the test's descriptor transform produces.
		return shadowOf(player).getState() + " " + player.isLooping() + " " + shadowOf(player).getDataSource().equals(DataSource.toDataSource(
				"asset@" + RuntimeEnvironment.getApplication().getAssets().openFd("rkcloud_av_ring.mp3").getStartOffset()));
	}

	@Test
	public void callSoundsFromConfiguredRingOrBundledAsset() throws Exception {
		// Every source gets a 500 ms duration so the shadow player can be prepared and started.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		// File descriptors are named by their asset offset so playing() can tell which asset was
		// opened.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AudioPlayer player = AudioPlayer.getInstance();
		av.setOutCallRing(null);
		// missing.mp3 does not exist, so the incoming ring falls back to the bundled one, as the
		// null outgoing ring does.
		av.setInCallRing("missing.mp3");
		player.playSound(1);
		assertEquals("STARTED true true", playing());
		player.playSound(2);
		assertEquals("STARTED true true", playing());
		// the configured ring (here the hang-up tone) is played instead of the bundled ring
		av.setOutCallRing("rkcloud_av_hangup.mp3");
		player.playSound(1);
		// Looping stays on, but the source no longer matches the bundled ring.
		assertEquals("STARTED true false", playing());
		player.stopPlayer();
		// stopPlayer leaves the same player in STOPPED with its source and looping flag kept.
		assertEquals("STOPPED true false", playing());
		player.playSound(3);
		// Sound 3 plays once, not looping, from a source other than the bundled ring.
		assertEquals("STARTED false false", playing());
	}
}
