package com.calvodor.sdkbase;

import static org.junit.Assert.assertTrue;

import com.calvodor.cloud.CloudServer;

import org.junit.After;
import org.junit.Before;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

/** The cloud stand-in on a free port with alice and bob (password "pw", sdk key "test-key"); logs out after each test. */
public abstract class CloudTestBase {
	protected CloudServer server;

	@Before
	public void startCloud() throws Exception {
		server = new CloudServer("test-key", 0, 0);
		server.addAccount("alice", "pw");
		server.addAccount("bob", "pw");
		server.start();
		RKCloud.setRootHost("localhost", server.getHttpPort());
	}

	@After
	public void stopCloud() throws Exception {
		RKCloud.unInit();
		server.stop();
		// Robolectric gives each test a new application, while a failed login leaves the SDK's log
		// receiver registered on the old one until a logout
		Field registered = RKCloud.class.getDeclaredField("receiverRegistered");
		registered.setAccessible(true);
		registered.set(null, false);
	}

	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue("condition not met in time", condition.getAsBoolean());
	}

	/** Posts a form to the stand-in as another client does; returns the reply. */
	protected String post(String path, String form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + server.getHttpPort() + path).openConnection();
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(form.getBytes("UTF-8"));
		}
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}
}
