package com.renratia.mobile.symphony;

import com.renratia.mobile.symphony.impl.SymphonyApplication;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.impl.ServerConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandIn;

/**
 * Base of the app's tests: each test is a fresh start of the app's process on a phone on Wi-Fi,
 * with the stand-in server of stubs/ running on loopback when a test starts one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected StandIn server;

	@Before
	public void startProcess() {
		if (System.getProperty("symphony.log") != null)
			org.robolectric.shadows.ShadowLog.stream = System.out;
		AppDriver.restart();
		AppDriver.onWifi();
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	protected SymphonyApplication app() {
		return (SymphonyApplication) SymphonyApplication.getInstance();
	}

	/** Starts the stand-in with the given options and saves it in the app. */
	protected ServerConnection saveStandIn(String user, String password, String... options) {
		try {
			// Plain http: TLS server sockets don't work inside Robolectric's sandbox, whose security
			// providers replace the JDK's. The stand-in then fails the app's https attempt at once.
			String[] all = java.util.Arrays.copyOf(options, options.length + 1);
			all[options.length] = "--http-only";
			server = StandIn.start(0, all);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		IConnectionManager manager = app().getConnectionManager();
		ServerConnection connection = new ServerConnection();
		connection.setServerAddress("127.0.0.1");
		connection.setServerPort(server.port());
		connection.setServerDescription("");
		connection.setUserName(user);
		connection.setPassword(password);
		manager.save(connection);
		return connection;
	}

	/** Saves the stand-in and connects to it through the app's connection manager. */
	protected ServerConnection connectStandIn(String... options) {
		ServerConnection connection = saveStandIn("admin", "admin", options);
		IConnectionManager manager = app().getConnectionManager();
		connection.setCachedHostName("127.0.0.1");
		manager.setCurrentConnection(connection);
		if (!manager.connect(() -> false))
			throw new AssertionError("could not connect to the stand-in: " + manager.getLastStatusCode());
		return connection;
	}
}
