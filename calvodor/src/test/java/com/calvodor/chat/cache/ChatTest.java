/*
 * Robolectric tests for the chat engine. JSON messages are queued for alice on the test cloud, and
 * each test checks what the engine stores in its database and what it reports to the message and
 * group listeners. setUp registers group g1 named Team with three members and installs listeners
 * that record each callback as a short string in events. login starts the engine from alice's init
 * success, push waits for at least one new event, and tearDown uninitializes the engine and
 * restores the US default locale. The last test drives the HTTP request cache stored in
 * rkcloud_chat_http.
 */
package com.calvodor.chat.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calvodor.chat.RKCloudChatBaseChat;
import com.calvodor.chat.RKCloudChatBaseMessage;
import com.calvodor.chat.RKCloudChatBaseMessage.MSG_STATUS;
import com.calvodor.chat.db.RequestDao;
import com.calvodor.sdkbase.CloudTestBase;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.interfaces.InitCallBack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends CloudTestBase {
	private final ChatEngine engine = ChatEngine.getInstance();
	/**
	 * A copy-on-write list lets the listeners append while the test thread reads.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() throws Exception {
		server.addGroup("g1", "Team", "bob", "", "alice", "bob", "carol");
		engine.setMessageListener(new ChatEngine.MessageListener() {
			public void onReceivedMsg(RKCloudChatBaseChat chat, RKCloudChatBaseMessage msg) {
				events.add("msg " + chat.getChatId() + " " + msg.getMsgSerialNum());
			}

			public void onReceivedMsgs(Map<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>> chatMsgs) {
				for (Map.Entry<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>> e : chatMsgs.entrySet()) {
					events.add("msgs " + e.getKey().getChatId() + " " + e.getValue().size());
				}
			}

			public void onMsgHasChanged(String msgSerialNum) {
				events.add("changed " + msgSerialNum);
			}
		});
		engine.setGroupListener(new ChatEngine.GroupListener() {
			public void onGroupInfoChanged(String groupId) {
				events.add("info " + groupId);
			}

			// The change type is recorded too, e.g. "info g1 4" after a join, so tests can tell
			// kinds of change apart.
			public void onGroupInfoChanged(String groupId, int changeType) {
				events.add("info " + groupId + " " + changeType);
			}

			public void onGroupUsersChanged(String groupId) {
				events.add("users " + groupId);
			}

			public void onGroupRemoved(String groupId, int reason) {
				events.add("removed " + groupId + " " + reason);
			}
		});
	}

	/** Logs alice in and starts the chat engine in onSuccess, as an app does. */
	private void login() throws Exception {
		RKCloud.init(RuntimeEnvironment.getApplication(), "alice", "pw", new InitCallBack() {
			public void onSuccess() {
				engine.init();
			}

			public void onFail(int errorCode) {
			}
		});
		// The engine reports initialized only after onSuccess has run engine.init().
		await(() -> engine.isInitialized());
	}

	@After
	public void tearDown() {
		engine.unInit();
		Locale.setDefault(Locale.US);
	}

	private void push(String json) throws Exception {
		// Waits for at least one new event and then 100 ms more, so later callbacks from the same
		// message land before asserting. A message that reports nothing would hang this wait, so
		// such cases queue and sleep instead.
		int before = events.size();
		// Single quotes keep the JSON readable inside Java strings and become double quotes before
		// queuing.
		server.queueMessage("alice", json.replace('\'', '"'));
		await(() -> events.size() > before);
		Thread.sleep(100);
	}

	private String query(String sql) {
		try (Cursor c = engine.store.getDatabase().rawQuery(sql, null)) {
			// Returns column 0 of the first row as a string, or null when the query returns no
			// rows; try-with-resources closes the cursor.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	private static String mms(String id, String from, String sl) {
		// One-to-one text message to alice whose text is "t " plus the id; sl is the conversation
		// sequence that getConversationSequence later returns.
		return "{'type':'MMS','id':'" + id + "','srcname':'" + from + "','dest':'alice','mime':'text','text':'t " + id + "','time':1,'sl':'" + sl + "'}";
	}

	@Test
	public void textMmsStoredReportedAndSequenceSaved() throws Exception {
		login();
		// A single message arriving while online is reported through onReceivedMsg.
		push(mms("m1", "bob", "5"));
		assertEquals("[msg bob m1]", events.toString());
		RKCloudChatBaseMessage stored = engine.store.getMessage("m1");
		assertEquals("t m1", stored.mContent);
		assertEquals(MSG_STATUS.RECEIVE_RECEIVED, stored.getStatus());
		// A received message counts as unread in its chat.
		assertEquals(1, engine.store.getChat("bob").mUnreadCount);
		// the sequence is saved after the batch is reported
		await(() -> 5 == engine.store.getConversationSequence("bob"));
		// a saved sequence is kept; the same message again is neither stored nor reported
		push(mms("m2", "bob", "2"));
		// The duplicate is queued directly, because push would wait for an event that never comes.
		server.queueMessage("alice", mms("m2", "bob", "2").replace('\'', '"'));
		Thread.sleep(300);
		assertEquals("[msg bob m1, msg bob m2]", events.toString());
		// The lower sequence 2 does not replace the saved 5.
		assertEquals(5, engine.store.getConversationSequence("bob"));
	}

	@Test
	public void batchReportedPerChatWithSmallestSequence() throws Exception {
		// All three are queued before login, so the engine receives them as one batch.
		server.queueMessage("alice", mms("m1", "bob", "7").replace('\'', '"'));
		server.queueMessage("alice", mms("m2", "bob", "3").replace('\'', '"'));
		server.queueMessage("alice", mms("m3", "carol", "4").replace('\'', '"'));
		login();
		// One onReceivedMsgs entry per chat: bob with 2 messages and carol with 1.
		await(() -> events.size() == 2);
		assertTrue(events.contains("msgs bob 2") && events.contains("msgs carol 1"));
		// bob's saved sequence is the smallest in the batch, 3 rather than 7.
		await(() -> 3 == engine.store.getConversationSequence("bob"));
	}

	@Test
	public void groupImageSyncsUnknownGroupAndDownloadsThumbnail() throws Exception {
		// the lowercase mime is read the same under a Turkish default locale
		Locale.setDefault(new Locale("tr", "TR"));
		// File id 7 on the server holds the bytes the message's fid points at.
		server.addFile(7, "thumb-bytes".getBytes("UTF-8"));
		login();
		// %s is the message id; the same group image is pushed twice, before and after g1 is
		// known.
		String gmg = "{'type':'GMG','group':'g1','id':'%s','srcname':'bob','mime':'image','fid':7,'time':1,'ext':'{}'}";
		push(String.format(gmg, "p1"));
		// Two events are expected: the group info sync and the change for p1 once its thumbnail is
		// stored.
		await(() -> events.size() == 2);
		// unknown group: stored, synced from the cloud, not reported; its thumbnail is fetched
		assertTrue(events.contains("info g1") && events.contains("changed p1"));
		assertEquals("Team", engine.store.getChat("g1").mName);
		assertEquals("3", query("SELECT COUNT(*) FROM group_members WHERE group_id = 'g1'"));
		assertEquals("thumb-bytes", new String(Files.readAllBytes(Paths.get(engine.store.getMessage("p1").mThumbPath)), "UTF-8"));
		events.clear();
		// Once g1 is known, the next group image is reported normally through onReceivedMsg.
		push(String.format(gmg, "p2"));
		assertEquals("msg g1 p2", events.get(0));
	}

	@Test
	public void groupEventsUpdateStoreAndListener() throws Exception {
		login();
		push("{'type':'GUP','group':'g1'}");
		assertEquals("[info g1]", events.toString());
		events.clear();
		push("{'type':'JMG','group':'g1','srcname':'bob','join':'dave,erin','time':2,'gname':'Team 2'}");
		// A join reports info, info with change type 4, users changed, and a group-join message
		// whose serial joins group id, time and joined users.
		assertEquals("[info g1, info g1 4, users g1, msg g1 GROUP_JOIN_g1_2_dave,erin]", events.toString());
		// Two joined users take the member count from 3 to 5.
		assertEquals("5", query("SELECT COUNT(*) FROM group_members WHERE group_id = 'g1'"));
		assertEquals("Team 2", engine.store.getChat("g1").mName);
		events.clear();
		// carol leaving drops the count to 4; the users-changed callback is the third event.
		push("{'type':'LMG','group':'g1','leave':'carol','ltype':1,'time':3}");
		assertEquals("4", query("SELECT COUNT(*) FROM group_members WHERE group_id = 'g1'"));
		assertEquals("users g1", events.get(2));
		events.clear();
		push("{'type':'CMG','group':'g1','gname':'New','descri':'note','mask':0}");
		// The name change and the remark change each report info and then info with type 1 and
		// then 2; mask 0 is stored as remind status 1.
		assertEquals("[info g1, info g1 1, info g1, info g1 2]", events.toString());
		RKCloudChatBaseChat chat = engine.store.getChat("g1");
		assertEquals("New|note|1", chat.mName + "|" + chat.mRemark + "|" + chat.mRemindStatus);
		events.clear();
		// TRG names the group under gid, not group.
		push("{'type':'TRG','gid':'g1','owner':'carol'}");
		// An ownership transfer reports change type 3.
		assertEquals("[info g1, info g1 3]", events.toString());
		assertEquals("carol", engine.store.getChat("g1").mOwner);
		events.clear();
		// When alice herself is removed (ltype 2), her chat for g1 is deleted and onGroupRemoved
		// gets reason 2.
		push("{'type':'LMG','group':'g1','leave':'alice','ltype':2}");
		assertEquals("[removed g1 2]", events.toString());
		assertNull(engine.store.getChat("g1"));
	}

	@Test
	public void staleGroupIsSyncedAgainAndUnknownGroupEventsWait() throws Exception {
		login();
		push("{'type':'GUP','group':'g1'}");
		// A sync time of 1 and the name 'old' make g1 look stale, so the next group event syncs it
		// from the cloud again.
		engine.store.getDatabase().execSQL("UPDATE chats SET info_last_sync_time = 1, name = 'old'");
		events.clear();
		push("{'type':'JMG','group':'g1','srcname':'bob','join':'dave','time':2}");
		// The name returning to the cloud's Team shows that a re-sync ran.
		await(() -> "Team".equals(engine.store.getChat("g1").mName));
		assertTrue(engine.store.getChat("g1").mInfoLastSyncTime > 1);
		// a leave for a group not known here is dropped, a change for it asks the cloud
		events.clear();
		server.queueMessage("alice", "{\"type\":\"LMG\",\"group\":\"g9\",\"leave\":\"bob\",\"ltype\":1}");
		Thread.sleep(300);
		// Nothing is reported for the unknown g9, and no chat is created for it.
		assertTrue(events.isEmpty());
		server.queueMessage("alice", "{\"type\":\"CMG\",\"group\":\"g9\",\"gname\":\"x\"}");
		Thread.sleep(300);
		assertTrue(events.isEmpty());
		assertNull(engine.store.getChat("g9"));
	}

	@Test
	public void messageStateEvents() throws Exception {
		login();
		// a message alice sent from another device
		push("{'type':'MMS','id':'s1','srcname':'alice','dest':'bob','mime':'text','text':'x','time':1}");
		// A message whose sender is alice is stored as sent.
		assertEquals(MSG_STATUS.SEND_SENDED, engine.store.getMessage("s1").getStatus());
		// MRV moves it to received, and MRD then moves it to read.
		push("{'type':'MRV','id':'s1'}");
		assertEquals(MSG_STATUS.RECEIVE_RECEIVED, engine.store.getMessage("s1").getStatus());
		push("{'type':'MRD','id':'s1'}");
		assertEquals(MSG_STATUS.READED, engine.store.getMessage("s1").getStatus());
		// READED is never moved back
		server.queueMessage("alice", "{\"type\":\"MRV\",\"id\":\"s1\"}");
		Thread.sleep(300);
		assertEquals(MSG_STATUS.READED, engine.store.getMessage("s1").getStatus());
		server.queueMessage("alice", "{\"type\":\"MCS\",\"id\":\"s1\",\"value\":\"liked\"}");
		// MCS stores its value as the message's custom_receipt.
		await(() -> "liked".equals(query("SELECT custom_receipt FROM messages WHERE msg_serial = 's1'")));
		// MSR names the revoked message under revokeid.
		push("{'type':'MSR','revokeid':'s1'}");
		assertEquals(MSG_STATUS.MESSAGE_REVOKE, engine.store.getMessage("s1").getStatus());
		push(mms("m9", "bob", "0"));
		assertEquals(1, engine.store.getChat("bob").mUnreadCount);
		events.clear();
		// ODR for bob marks its unread m9 read and reports it via onMsgHasChanged; the revoked s1
		// keeps its status and the unread count drops to 0.
		push("{'type':'ODR','chatid':'bob'}");
		assertEquals("[changed m9]", events.toString());
		assertEquals(MSG_STATUS.READED, engine.store.getMessage("m9").getStatus());
		assertEquals(MSG_STATUS.MESSAGE_REVOKE, engine.store.getMessage("s1").getStatus());
		assertEquals(0, engine.store.getChat("bob").mUnreadCount);
	}

	@Test
	public void revokeAndOwnerTransferWithoutListenersKeepTheBatchGoing() throws Exception {
		// g1 as alice's store keeps it from an earlier sync
		new ChatStore(RuntimeEnvironment.getApplication(), "alice").saveGroupInfo("g1", "Team", "bob", "", new String[] { "alice", "bob" },
				System.currentTimeMillis());
		// With both listeners null, the batch must still be handled through to its last message,
		// m3.
		engine.setMessageListener(null);
		engine.setGroupListener(null);
		for (String json : new String[] { mms("s1", "bob", "0"), "{'type':'MSR','revokeid':'s1'}", mms("m2", "bob", "0"),
				"{'type':'TRG','gid':'g1','owner':'carol'}", mms("m3", "bob", "0") }) {
			server.queueMessage("alice", json.replace('\'', '"'));
		}
		login();
		// m3 being stored shows that the messages after the revoke and the transfer were handled
		// too.
		await(() -> null != engine.store.getMessage("m3"));
		assertEquals(MSG_STATUS.MESSAGE_REVOKE, engine.store.getMessage("s1").getStatus());
		assertTrue(null != engine.store.getMessage("m2"));
		assertEquals("carol", engine.store.getChat("g1").mOwner);
	}

	private Request sendMsg(String dest, String text) {
		// A sendMsg.do request on the API host with dest, mime and text parameters, which
		// RequestDao.insert stores as the parameter column.
		Request request = new Request(1, RKCloud.getAPIHost(), "/3.0/sendMsg.do");
		request.params = new HashMap<String, String>();
		request.params.put("dest", dest);
		request.params.put("mime", "text");
		request.params.put("text", text);
		return request;
	}

	@Test
	public void httpCacheSendsInOrderAndRetriesFailures() throws Exception {
		login();
		engine.httpCacheManager.enqueueRequest(sendMsg("nobody", "lost"));
		engine.httpCacheManager.enqueueRequest(sendMsg("bob", "hello bob"));
		// the failing request stays first and counts its retries (an enqueue during a try ends the
		// wait after it); the next waits behind it
		await(() -> Integer.parseInt(query("SELECT request_count FROM rkcloud_chat_http WHERE parameter LIKE '%nobody%'")) > 0);
		// Both rows stay in the table while the first is being retried.
		assertEquals("2", query("SELECT COUNT(*) FROM rkcloud_chat_http"));
		// past 5 retries the request is deleted unsent, and the next is sent and deleted
		engine.httpCacheManager.stop();
		// 6 is past the retry limit of 5, so after the restart the row is dropped unsent.
		engine.store.getDatabase().execSQL("UPDATE rkcloud_chat_http SET request_count = 6 WHERE parameter LIKE '%nobody%'");
		engine.httpCacheManager.start(engine.store.getDatabase());
		await(() -> "0".equals(query("SELECT COUNT(*) FROM rkcloud_chat_http")));
		// bob's session token is cut out of the login JSON by splitting on "ss":".
		String ss = post("/3.0/login.do", "key=test-key&name=bob&pwd=pw").split("\"ss\":\"")[1].split("\"")[0];
		String msgs = post("/3.0/getMsg.do", "ss=" + ss);
		// bob's messages must hold the text from alice, showing that the second request was
		// delivered.
		assertTrue(msgs.contains("hello bob") && msgs.contains("alice"));
	}
}
