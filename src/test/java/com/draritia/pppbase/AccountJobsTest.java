/*
 * Robolectric tests drive TabsFragmentActivity through lifecycle controllers, clicking real
 * buttons and filling dialog fields, then check UserAccount's static state and the text on screen.
 * Helpers at the end build each step: started accepts the first terms, signIn fills the Settings
 * login dialog, signedIn waits for it to close and moves the main looper's clock on, and add
 * downloads ALS while the main screen is paused. Answers from the account API arrive in callbacks,
 * so tests store them in an AtomicReference and poll with waitUntil until one is set. After each
 * test, Block Store is emptied and the account reloaded.
 */
package com.draritia.pppbase;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.draritia.PPPThurstonCountyMedicOne.R;
import com.google.android.gms.auth.blockstore.Blockstore;
import com.google.android.gms.auth.blockstore.StoreBytesData;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

// Signing in and out, the account screen, acknowledgments, session restore and the terms rule.
// The vendor stand-in keeps jordan's acks and logs for the whole JVM, so nothing here expects them empty.
public class AccountJobsTest extends AppHarness {
	// Block Store, the loaded account and Util's media receiver outlive a test: a start must find
	// no earlier test's sign-in, and pausing must not unregister the receiver from another application.
	private static void emptyBlockStore() {
		// Called after every test and also inside savedTokenSignsInAtStart, where it leaves the
		// saved token as the only way back into the account.
		Blockstore.getClient(null).storeBytes(new StoreBytesData.Builder().build());
	}

	@After
	public void forgetAccount() {
		// Runs after each test, failed or not, so the next test's start does not inherit this
		// test's sign-in.
		emptyBlockStore();
		UserAccount.getInstance().reload();
	}

	@Test
	public void signInFromSettings() {
		TabsFragmentActivity activity = started().get();
		// The wrong password comes first and the same dialog is reused for the right one, which
		// works only because a failed sign-in leaves the dialog open.
		AlertDialog login = signIn(activity, "wrong-pass");
		TextView error = login.findViewById(R.id.errorText);
		// The error text is filled only once the server answers, so it is polled until non-empty
		// instead of being read at once.
		waitUntil("the error", () -> error.getText().length() > 0);
		assertEquals("Invalid username/password.", error.getText().toString());
		assertFalse(UserAccount.isLoggedIn());

		((EditText) login.findViewById(R.id.passwordText)).setText("sample-pass");
		login.getButton(BUTTON_POSITIVE).performClick();
		// The dialog closes only on success, which is what signedIn waits for.
		signedIn(login);
		assertTrue(UserAccount.isLoggedIn());
		assertEquals("Jordan Lee", accountLine(activity));
	}

	@Test
	public void accountScreenSignsOut() {
		ActivityController<TabsFragmentActivity> main = started();
		TabsFragmentActivity activity = main.get();
		add(main);
		signedIn(signIn(activity, "sample-pass"));
		activity.findViewById(R.id.settingsAccountButton).performClick();
		// idle lets the click's fragment transaction run before the fragment is looked up by its
		// tag.
		idle();
		UserAccountFragment screen = (UserAccountFragment) activity.getSupportFragmentManager().findFragmentByTag("userAccount");
		// The assertion message carries every string in the dialog, so a failure shows what was on
		// screen.
		String shown = texts(screen.getDialog().getWindow().getDecorView());
		assertTrue(shown, shown.contains("Jordan Lee") && shown.contains("Verified"));

		screen.requireView().findViewById(R.id.signoutButton).performClick();
		// Sign-out first asks for confirmation; press finds that dialog by its text and clicks its
		// positive button.
		press("Signing out deletes restricted content.", BUTTON_POSITIVE);
		settle();
		assertNull(UserAccount.getToken());
		// The account screen removes itself after sign-out instead of staying open as a guest.
		assertFalse(screen.isAdded());
		assertEquals("Guest", accountLine(activity));
	}

	@Test
	public void requestsPageOpensAndIsRecreated() {
		ActivityController<TabsFragmentActivity> main = started();
		add(main);
		signedIn(signIn(main.get(), "sample-pass"));
		main.get().findViewById(R.id.settingsAccountButton).performClick();
		idle();
		((UserAccountFragment) main.get().getSupportFragmentManager().findFragmentByTag("userAccount")).openRequests();
		idle();
		UserAccountFragment.WebViewFragment page = (UserAccountFragment.WebViewFragment) main.get().getSupportFragmentManager().findFragmentByTag("userAccountViewWebView");
		// The URL carries id 101, the id that makes ALS accessible in
		// acknowledgmentNeededOnlyForAnAccessibleUnacknowledgedSet.
		assertEquals("https://portal.vendor.example/requests?setMeta=101", shadowOf(page.webView).getLastLoadedUrl());

		// The system recreates the shown page, as when it comes back to a stopped app.
		main.recreate();
		idle();
		// The fragment is looked up again because recreate builds a new activity and fragment; the
		// same URL proves the recreated page loaded its address again.
		page = (UserAccountFragment.WebViewFragment) main.get().getSupportFragmentManager().findFragmentByTag("userAccountViewWebView");
		assertEquals("https://portal.vendor.example/requests?setMeta=101", shadowOf(page.webView).getLastLoadedUrl());
	}

	@Test
	public void downloadLogsAndAsksForAcknowledgment() {
		ActivityController<TabsFragmentActivity> main = started();
		TabsFragmentActivity activity = main.get();
		signedIn(signIn(activity, "sample-pass"));
		// Asked only while the server has no acknowledgment of jordan's for the set.
		boolean ask = UserAccount.needsAcknowledgment(Util.findProtocolSet(ALS));
		ProtocolSet als = add(main);
		if (ask) {
			waitUntil("the acknowledgment", () -> showing("Acknowledge Receipt") != null);
			AlertDialog ack = (AlertDialog) showing("Acknowledge Receipt");
			((EditText) ack.findViewById(R.id.passwordText)).setText("sample-pass");
			ack.getButton(BUTTON_POSITIVE).performClick();
			waitUntil("the receipt", () -> showing("Receipt acknowledged.") != null);
			settle();
			// settle runs the remaining posted work first, so a late failure dialog would be
			// caught by this check.
			assertNull(showing("Failed"));
		}
		// What the server now lists for jordan.
		AtomicReference<Boolean> fetched = new AtomicReference<>();
		// Refreshing from the server makes the two checks below test the server's lists rather
		// than what the app set locally.
		UserAccount.fetchMyInfo((ok, message) -> fetched.set(ok));
		waitUntil("my_info", () -> fetched.get() != null);
		assertTrue(fetched.get());
		assertFalse(UserAccount.needsAcknowledgment(als));
		assertFalse(UserAccount.needsDownloadLog(als));
	}

	@Test
	public void savedTokenSignsInAtStart() {
		ActivityController<TabsFragmentActivity> first = started();
		// Signs in through the API directly, with no dialog.
		String token = token();
		// Only the token is kept: the account's names come back from my_info.
		UserAccount.logout();
		UserAccount.saveToken(token);
		// Emptying Block Store leaves the saved token as the only source of the sign-in, unlike
		// blockStoreSignInRestoredAtStart.
		emptyBlockStore();
		// The first activity is fully destroyed so that launch makes a fresh start that runs the
		// start-up sign-in.
		first.pause().stop().destroy();

		TabsFragmentActivity activity = launch().get();
		waitUntil("the name", () -> "Jordan Lee".equals(accountLine(activity)));
		assertTrue(UserAccount.isLoggedIn());
		// A working saved token must not bring up the sign-in dialog.
		assertNull(showing("Sign in"));
	}

	@Test
	public void blockStoreSignInRestoredAtStart() {
		ActivityController<TabsFragmentActivity> first = started();
		String token = token();
		// As after a reinstall: no saved token, and Block Store still holding it.
		UserAccount.logout();
		// The token goes only to Block Store through SecureStorage, so the start must take the
		// restore path, which announces itself.
		SecureStorage.Companion.storeBytes(token);
		first.pause().stop().destroy();

		TabsFragmentActivity activity = launch().get();
		waitUntil("the name", () -> "Jordan Lee".equals(accountLine(activity)));
		assertNotNull(showing("Your sign-in was restored."));
	}

	@Test
	public void termsShownAgainUntilAccepted() {
		ActivityController<TabsFragmentActivity> controller = launch();
		// Declining hides the terms only until the next resume; the positive press below relies on
		// the pause and resume showing them again.
		press("Terms of Service", BUTTON_NEGATIVE);
		assertNull(showing("Terms of Service"));
		controller.pause().resume();
		press("Terms of Service", BUTTON_POSITIVE);
		controller.pause().resume();
		idle();
		// Once accepted, a further resume must not show the terms.
		assertNull(showing("Terms of Service"));
	}

	@Test
	public void requestStatuses() throws Exception {
		launch();
		AtomicInteger gatewayTries = new AtomicInteger();
		// Port 0 makes the system pick a free port, read back later through getAddress.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(vendorKeys()));
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Only /missing gets a body; its line break is absent from the expected result, so the
			// returned JSON has been re-serialized rather than passed through as received.
			byte[] body = path.equals("/missing") ? "{\"detail\":\n\"Not found.\"}".getBytes() : new byte[0];
			if (path.equals("/gateway"))
				gatewayTries.incrementAndGet();
			// For the JDK server, -1 means no body follows, while 0 would mean a chunked body of
			// unknown length.
			exchange.sendResponseHeaders(path.equals("/gateway") ? 504 : path.equals("/missing") ? 404 : 202, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String base = "https://localhost:" + server.getAddress().getPort();
			// A 504 is retried once: the server sees two tries, and the caller gets no result, the
			// code and a timeout message.
			assertArrayEquals(new Object[] { null, 504, "The server timed out. Try again later." }, get(base + "/gateway"));
			assertEquals(2, gatewayTries.get());
			// A 404 with a body hands the body back as the result, with no error message.
			assertArrayEquals(new Object[] { "{\"detail\":\"Not found.\"}", 404, null }, get(base + "/missing"));
			// A 202 is not taken as success: no result, and an error naming the code.
			assertArrayEquals(new Object[] { null, 202, "Unexpected server response (202)." }, get(base + "/accepted"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void accessStatusPicksTheBestList() {
		launch();
		// Id 101 is in canQA and isVerified, 102 in isVerified and isPending, 103 only in
		// isPending and 104 in none, so each id gets its best list, QA over Verified over Pending,
		// and Guest when absent.
		account("{\"canQA\":[{\"id\":101}],\"isVerified\":[{\"id\":101},{\"id\":102}],\"isPending\":[{\"id\":102},{\"id\":103}]}", "[]", false);
		assertEquals(UserAccount.AccessStatus.QA, UserAccount.getAccessStatus(101));
		assertEquals(UserAccount.AccessStatus.Verified, UserAccount.getAccessStatus(102));
		assertEquals(UserAccount.AccessStatus.Pending, UserAccount.getAccessStatus(103));
		assertEquals(UserAccount.AccessStatus.Guest, UserAccount.getAccessStatus(104));
	}

	@Test
	public void acknowledgmentNeededOnlyForAnAccessibleUnacknowledgedSet() {
		launch();
		waitUntil("the index", () -> Util.findProtocolSet(ALS) != null);
		ProtocolSet als = Util.findProtocolSet(ALS);
		String verified = "{\"canQA\":[],\"isVerified\":[{\"id\":101}],\"isPending\":[]}";
		assertFalse(UserAccount.needsAcknowledgment(null));
		// Pending access alone does not ask for an acknowledgment.
		account("{\"canQA\":[],\"isVerified\":[],\"isPending\":[{\"id\":101}]}", "[]", false);
		assertFalse(UserAccount.needsAcknowledgment(als));
		account(verified, "[]", false);
		assertTrue(UserAccount.needsAcknowledgment(als));
		// Listing 501 in my_acks turns the answer to false for the same verified account, so that
		// entry counts as ALS's acknowledgment.
		account(verified, "[501]", false);
		assertFalse(UserAccount.needsAcknowledgment(als));
		// ack_exempt true turns it off even with no acknowledgments.
		account(verified, "[]", true);
		assertFalse(UserAccount.needsAcknowledgment(als));
		account(verified, "[]", false);
		als.skipLogging = true;
		assertFalse(UserAccount.needsAcknowledgment(als));
		// skipLogging is reset first so the last case tests an acknowledgmentSetID of 0 alone;
		// this ProtocolSet instance keeps that 0 afterwards.
		als.skipLogging = false;
		als.acknowledgmentSetID = 0;
		assertFalse(UserAccount.needsAcknowledgment(als));
	}

	/** The start with its first terms accepted. */
	private static ActivityController<TabsFragmentActivity> started() {
		ActivityController<TabsFragmentActivity> controller = launch();
		press("Terms of Service", BUTTON_POSITIVE);
		return controller;
	}

	/** jordan's token from a sign-in through the API. */
	private static String token() {
		AtomicReference<Boolean> answer = new AtomicReference<>();
		UserAccount.login("jordan", "sample-pass", (ok, message) -> answer.set(ok));
		waitUntil("a token", () -> answer.get() != null);
		assertTrue(answer.get());
		return UserAccount.getToken();
	}

	/** ALS added from Settings' Add, over the paused main screen. */
	private static ProtocolSet add(ActivityController<TabsFragmentActivity> main) {
		// main is paused while the download runs, as when the Add screen covers it, and resumed
		// afterwards.
		main.pause();
		ProtocolSet set = download(ALS);
		main.resume();
		return set;
	}

	/** Settings' Sign in, with jordan and the password submitted; returns the dialog. */
	private static AlertDialog signIn(TabsFragmentActivity activity, String password) {
		activity.selectTab("Settings");
		activity.findViewById(R.id.settingsAccountButton).performClick();
		// The sign-in dialog is found by its "Sign up" text.
		waitUntil("the sign-in dialog", () -> showing("Sign up") != null);
		AlertDialog login = (AlertDialog) showing("Sign up");
		((EditText) login.findViewById(R.id.usernameText)).setText("jordan");
		((EditText) login.findViewById(R.id.passwordText)).setText(password);
		login.getButton(BUTTON_POSITIVE).performClick();
		return login;
	}

	/** Waits for the sign-in, then lets the main looper's clock pass the account's delayed session work. */
	private static void signedIn(AlertDialog login) {
		waitUntil("signed in", () -> !login.isShowing());
		// idleFor moves the looper's clock forward and runs tasks due within 100 ms; work posted
		// with a longer delay stays queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static String accountLine(Activity activity) {
		return ((TextView) activity.findViewById(R.id.settingsAccountText)).getText().toString();
	}

	private static Dialog showing(String text) {
		// Shown dialogs stay in ShadowDialog's list after dismissal, hence the isShowing check;
		// the first match whose view tree contains the text is returned.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(text))
				return d;
		return null;
	}

	private static Object[] get(String url) throws Exception {
		AtomicReference<Object[]> answer = new AtomicReference<>();
		// The callback's result, HTTP code and error message are packed in that order to compare
		// with assertArrayEquals.
		new JsonRequestTask().execute(new JsonRequestTask.GetJsonData(url, null,
				(result, code, error) -> answer.set(new Object[] { result, code, error })));
		waitUntil("the answer of " + url, () -> answer.get() != null);
		return answer.get();
	}

	private static SSLContext vendorKeys() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
		// The keystore path comes from the vendor.keystore system property, and the same password
		// opens both the store and its key.
		try (FileInputStream in = new FileInputStream(System.getProperty("vendor.keystore"))) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Only key managers are given: the server presents that key, with default trust managers
		// and randomness.
		context.init(factory.getKeyManagers(), null, null);
		return context;
	}

	private static void account(String permissions, String acks, boolean exempt) {
		// Builds a my_info object with fixed user names, the given permissions and acks,
		// ack_exempt from exempt and no download logs, and applies it as if it came from the
		// server.
		UserAccount.applyMyInfo(JsonParser.parseString("{\"user\":{\"first_name\":\"A\",\"last_name\":\"B\",\"username\":\"u\",\"ack_exempt\":"
				+ exempt + "},\"my_permissions\":" + permissions + ",\"my_acks\":" + acks + ",\"my_download_logs\":[]}").getAsJsonObject());
	}
}
