package com.draritia.pppbase;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.DeviceKeyStore;
import standin.VendorServer;

// Shared by the tests: the stand-ins of stubs/host, the app's start, and waiting for its
// background tasks, which run on their own threads and post back to the main looper.
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	/**
	 * Protocol ids as the index gives them; URLs and access lists in the tests use the same
	 * numbers.
	 */
	static final int ALS = 101, BLS = 102;

	@Before
	public void hosts() throws Exception {
		// Both are set up before any launch, since the start reaches them.
		DeviceKeyStore.install();
		VendorServer.start();
		// Static state outlives the test's application: the media receiver registered on the last
		// one, and the Block Store stand-in's bytes.
		Field receiver = Util.class.getDeclaredField("mediaReceiver");
		receiver.setAccessible(true);
		// Cleared through reflection because the field is private.
		receiver.set(null, null);
		SecureStorage.Companion.storeBytes("");
	}

	static ActivityController<TabsFragmentActivity> launch() {
		// setup() runs create, start and resume; settle() then lets the start's background tasks
		// post back.
		ActivityController<TabsFragmentActivity> controller = Robolectric.buildActivity(TabsFragmentActivity.class).setup();
		settle();
		return controller;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds; fails after ten seconds. */
	static void waitUntil(String what, BooleanSupplier condition) {
		// 200 rounds of at least 50 ms give the ten seconds.
		for (int i = 0; i < 200; i++) {
			// Idles before each check so results already posted by background threads are seen.
			idle();
			if (condition.getAsBoolean())
				return;
			sleep();
		}
		throw new AssertionError("Timed out waiting for " + what);
	}

	/** Lets running background work finish. */
	static void settle() {
		// About half a second: ten rounds of idling and a 50 ms sleep.
		for (int i = 0; i < 10; i++) {
			idle();
			sleep();
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// The latest dialog may already be dismissed; that counts as none showing.
		return d != null && d.isShowing() ? d : null;
	}

	/** Waits for a showing dialog with this text and presses one of its buttons. */
	static void press(String text, int button) {
		// Calls dialog() every time, because the latest dialog can change while waiting.
		waitUntil("a dialog with " + text, () -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains(text));
		((AlertDialog) dialog()).getButton(button).performClick();
		idle();
	}

	static String texts(View view) {
		StringBuilder b = new StringBuilder();
		collect(view, b);
		return b.toString();
	}

	private static void collect(View view, StringBuilder b) {
		// Hidden views are skipped, so only what the user sees is compared.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			b.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), b);
	}

	/** Downloads a set the way a user does: tap it in Add's list, accept the terms and the size. */
	static ProtocolSet download(int protocolId) {
		AddProtocolActivity add = Robolectric.buildActivity(AddProtocolActivity.class).setup().get();
		ListView list = add.getListView();
		waitUntil("the set in the list", () -> position(list, protocolId) >= 0);
		int position = position(list, protocolId);
		list.performItemClick(list.getChildAt(position), position, position);
		press("Terms of Service", DialogInterface.BUTTON_POSITIVE);
		press("Download now?", DialogInterface.BUTTON_POSITIVE);
		// Waits for this set specifically, downloaded, not just any current set.
		waitUntil("the set applied", () -> Util.getCurrentProtocolSet() != null
				&& Util.getCurrentProtocolSet().protocolId == protocolId && Util.getCurrentProtocolSet().downloaded);
		settle();
		return Util.getCurrentProtocolSet();
	}

	static int position(ListView list, int protocolId) {
		// Builds the row views, which performItemClick is later given.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getCount(); i++)
			if (((ProtocolSet) list.getItemAtPosition(i)).protocolId == protocolId)
				return i;
		return -1;
	}
}
