// Shared test fixture: the NAS stand-in (once per test JVM), a saved server pointing at it, and a login through the app's own path.
package com.zendavel.qnote;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.zendavel.login.onlyappmaintain.WriteToDBMachineForEditServer;
import com.zendavel.nas.NasStandIn;
import com.zendavel.qnote.bookview.TabletMainActivity;
import com.zendavel.qnote.syncservice.SyncService2;
import com.zendavel.qnote.tablet.R;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Robolectric gives each test a fresh database and Application, while static state (this stand-in,
 * static fields of app classes) lives on; so every {@link #saveServer} makes a fresh stand-in user.
 */
public final class TestNas {
	public static final String PASSWORD = "secret";

	private static NasStandIn nas;
	private static int users;
	private static String user;

	private TestNas() {
	}

	/** The stand-in, started on the first call. */
	public static synchronized NasStandIn nas() {
		if (nas == null) {
			try {
				nas = NasStandIn.start();
			} catch (IOException e) {
				throw new IllegalStateException("NAS stand-in did not start", e);
			}
		}
		return nas;
	}

	/** The user name of the last {@link #saveServer}; its password is {@link #PASSWORD}. */
	public static String user() {
		return user;
	}

	/** A fresh stand-in user (password {@link #PASSWORD}) and a saved server for it, password remembered; returns the Settings_ID. */
	public static int saveServer() {
		return saveServer(PASSWORD, true);
	}

	/**
	 * Makes a fresh stand-in user (password {@link #PASSWORD}) and saves a server for it as EditServer
	 * does (host 127.0.0.1, the stand-in's port), with the given password and remember flag; returns
	 * the Settings_ID.
	 */
	public static synchronized int saveServer(String password, boolean rememberPassword) {
		user = "admin" + (++users);
		nas().addUser(user, PASSWORD);
		String port = String.valueOf(nas().getPort());
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("serverName", "NAS " + user);
		data.put("serverHost", nas().getHost());
		data.put("userName", user);
		data.put("userPassword", password);
		data.put("port", port);
		data.put("webPort", port);
		data.put("useSSL", "0");
		data.put("rememberPassword", rememberPassword ? "1" : "0");
		data.put("defaultPort", "8080");
		data.put("defaultPortSSL", "443");
		data.put("defaultWebPort", "8080");
		data.put("defaultWebPortSSL", "443");
		data.put("ServerId", UUID.randomUUID().toString());
		data.put("ServerModelName", "");
		data.put("lan_port", port);
		data.put("internet_port", port);
		data.put("host_used_port_type", "0");
		data.put("auto_port_checkbox", "1");
		data.put("formattedDate", "2024-01-01 00:00:00");
		GlobalSettingsApplication app = (GlobalSettingsApplication) RuntimeEnvironment.getApplication();
		return new WriteToDBMachineForEditServer(app, app).insertUpdateSettings(-1, data);
	}

	/** The server list screen, built and shown. */
	public static LoginActivity openLoginScreen() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/** Taps the row at position in the server list, as a person would. */
	public static void clickServer(LoginActivity login, int position) {
		ListView list = (ListView) login.findViewById(R.id.realServerListView);
		list.getAdapter().getView(position, null, list).performClick();
		idle();
	}

	/**
	 * Saves a server (fresh user, password remembered), opens the login screen, taps the server and
	 * waits for the app to open the main screen; returns that TabletMainActivity, built from the
	 * started intent and set up.
	 */
	public static TabletMainActivity loginToMainScreen() {
		saveServer();
		return logInToSavedServer();
	}

	/** As loginToMainScreen, for the server saved last (so a test can fill the stand-in first). */
	public static TabletMainActivity logInToSavedServer() {
		return openMainScreen().get();
	}

	/** Logs in to the server saved last through the login screen; returns the main screen's controller, set up. */
	public static ActivityController<TabletMainActivity> openMainScreen() {
		LoginActivity login = openLoginScreen();
		clickServer(login, 0);
		Intent main = waitForStartedActivity(login);
		assertNotNull("the login did not open the main screen", main);
		return Robolectric.buildActivity(TabletMainActivity.class, main).setup();
	}

	/** Starts SyncService2 (Robolectric starts no service by itself): actions queued in SyncMeta then reach the stand-in. Destroy it at the end. */
	public static ServiceController<SyncService2> startSyncService() {
		return Robolectric.buildService(SyncService2.class).create().startCommand(0, 1);
	}

	/** Runs the main looper and waits (up to 20 s) for activity to start another one; returns its intent or null. */
	public static Intent waitForStartedActivity(Activity activity) {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Runs the main looper and waits (up to 20 s) until condition holds; returns whether it did. */
	public static boolean waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		do {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/** Runs what is due on the main looper, and 100 ms of delayed messages. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}
}
