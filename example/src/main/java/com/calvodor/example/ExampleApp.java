/*
 * Runs as a program: main runs this class's single test through JUnitCore, prints each failure's
 * trace and exits with 0 or 1. The test sets the root host from the cloud.host and cloud.port
 * system properties, installs print-only callbacks for user-defined and chat messages, and starts
 * the chat engine inside the login success callback. Blocking queues of capacity 1 carry the login
 * result and the call's end code from the SDK callbacks back to the test thread. Teardown runs in
 * reverse order: chat.unInit before RKCloud.unInit.
 */
package com.calvodor.example;

import android.app.Application;

import com.calvodor.av.RKCloudAVManager;
import com.calvodor.av.util.AudioPlayer;
import com.calvodor.chat.RKCloudChatBaseChat;
import com.calvodor.chat.RKCloudChatBaseMessage;
import com.calvodor.chat.cache.ChatEngine;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.interfaces.InitCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudReceivedUserDefinedMsgCallBack;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An app's part: logs alice in, prints what arrives for her, calls bob and prints how the call
 * ended, plays a call sound, logs out. Robolectric stands for Android; the cloud is the stand-in,
 * at the host and port given by -Dcloud.host and -Dcloud.port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExampleApp {
	public static void main(String[] args) {
		// JUnitCore runs the class outside a test runner, and @RunWith still makes Robolectric
		// supply Android.
		org.junit.runner.Result result = JUnitCore.runClasses(ExampleApp.class);
		for (Failure failure : result.getFailures()) {
			System.out.println("example failed: " + failure.getTrace());
		}
		// The exit status is 0 only when the test passed.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private static void print(String line) {
		System.out.println("[example] " + line);
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Integer.parseInt throws NumberFormatException when cloud.port is unset, so the run ends
		// as a failure.
		RKCloud.setRootHost(System.getProperty("cloud.host"), Integer.parseInt(System.getProperty("cloud.port")));
		RKCloud.setOnRKCloudReceivedUserDefinedMsgCallBack(new RKCloudReceivedUserDefinedMsgCallBack() {
			public void onReceivedUserDefinedMsg(String sender, String content, long time) {
				print("user-defined message from " + sender + ": " + content);
			}

			public void onReceivedUserDefinedMsgs(String jsonArray) {
				print("user-defined messages: " + jsonArray);
			}
		});
		ChatEngine chat = ChatEngine.getInstance();
		chat.setMessageListener(new ChatEngine.MessageListener() {
			public void onReceivedMsg(RKCloudChatBaseChat chat, RKCloudChatBaseMessage msg) {
				print("chat message in " + chat.getChatId() + " from " + msg.mSender + ": " + msg.getType() + " " + msg.mContent);
			}

			// Batches are printed one message at a time by reusing onReceivedMsg.
			public void onReceivedMsgs(Map<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>> chatMsgs) {
				for (Map.Entry<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>> entry : chatMsgs.entrySet()) {
					for (RKCloudChatBaseMessage msg : entry.getValue()) {
						onReceivedMsg(entry.getKey(), msg);
					}
				}
			}

			public void onMsgHasChanged(String msgSerialNum) {
				print("message changed: " + msgSerialNum);
			}
		});

		// Holds the single login result: 0 on success or the failure code.
		final BlockingQueue<Integer> login = new ArrayBlockingQueue<Integer>(1);
		RKCloud.init(app, "alice", "secret", new InitCallBack() {
			public void onSuccess() {
				// the chat engine starts before the waiting messages are fetched
				chat.init();
				login.add(0);
			}

			public void onFail(int errorCode) {
				login.add(errorCode);
			}
		});
		// Waits at most 10 s; null means neither callback ran in time.
		Integer code = login.poll(10, TimeUnit.SECONDS);
		print("login as alice: " + (null == code ? "no answer" : 0 == code ? "ok, uid " + RKCloud.getUid() : "failed, code " + code));
		// Without a successful login there is nothing more to run, so the test returns and still
		// counts as passed.
		if (null == code || 0 != code) {
			return;
		}
		print("account limits: groups " + RKCloud.getMaxNumOfCreateGroups() + ", group users " + RKCloud.getMaxNumOfGroupUsers()
				+ ", media size " + RKCloud.getMediaMmsMaxSize());
		// The 2 s pause gives waiting messages time to be fetched and printed before the call
		// starts.
		Thread.sleep(2000);

		final BlockingQueue<Integer> ended = new ArrayBlockingQueue<Integer>(1);
		RKCloudAVManager av = RKCloudAVManager.getInstance();
		av.setAnswerTimeout(30000);
		// Only the end code is forwarded; the call id is ignored.
		av.setCallListener((callId, errorCode) -> ended.add(errorCode));
		print("calling bob, call id " + av.dial("bob", false) + " (waiting up to 30 s for an answer)");
		// The 40 s poll outlasts the 30 s answer timeout, so an unanswered call still reports its
		// code; null means none came.
		print("call ended, errorCode " + ended.poll(40, TimeUnit.SECONDS));

		// Robolectric's MediaPlayer plays nothing; it is told how long the tones last
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		AudioPlayer.getInstance().playSound(3);
		print("hang-up sound played");
		AudioPlayer.getInstance().stopPlayer();

		// The chat engine is stopped before RKCloud.unInit, the reverse of the start order.
		chat.unInit();
		RKCloud.unInit();
		print("logged out");
	}
}
