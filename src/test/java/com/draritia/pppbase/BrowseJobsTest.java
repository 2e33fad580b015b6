/*
 * Drives the browsing screens of the main activity as a user would, after the harness downloads
 * the ALS set and tab 0 is selected again. Helpers find screens and rows by what they show: top()
 * takes the last fragment in the manager that isn't hidden, row() matches a list child by its
 * collected text, and tap, menu and search act on the chapter list on top. Each test reads its
 * result back from the fragment stack, the list texts, the tab host's current tag or the set's
 * index. The account loaded by a sign-in is reloaded after each test.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.draritia.PPPThurstonCountyMedicOne.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

// The browsing jobs: groups and PDFs, links, search, favourites, notes, the Contacts tab, and
// the search and open rules for restricted entries.
public class BrowseJobsTest extends AppHarness {
	/**
	 * Set by start() or by a test that launches on its own; every helper below reaches the tab
	 * host and fragments through it.
	 */
	private TabsFragmentActivity activity;

	/**
	 * Launches the main screen, downloads ALS, then clicks tab 0 so the new set's top chapter list
	 * is shown; the set is returned for tests that read its contents or index.
	 */
	private ProtocolSet start() {
		activity = launch().get();
		ProtocolSet set = download(ALS);
		tab(0);
		return set;
	}

	/**
	 * Clicks the indicator view at this index in the tab widget, then idles so the tab switch and
	 * any fragment transaction have run before the caller looks.
	 */
	private void tab(int index) {
		activity.tabHost.getTabWidget().getChildAt(index).performClick();
		idle();
	}

	@After
	public void forgetAccount() {
		// The rule test's sign-in must not reach other tests through the loaded account.
		UserAccount.getInstance().reload();
	}

	/** The shown fragment on top of the current tab. */
	private Fragment top() {
		// Walking from the end of the manager's list returns the last added fragment that isn't
		// hidden.
		List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
		for (int i = fragments.size() - 1; i >= 0; i--)
			if (!fragments.get(i).isHidden())
				return fragments.get(i);
		// Null when no fragment is shown; callers cast and use the result, so a test fails at that
		// step.
		return null;
	}

	private ChapterFragment chapter() {
		// The cast throws when the top screen is a PDF or another fragment type, so a test that
		// expected a list fails right here.
		return (ChapterFragment) top();
	}

	private static int row(ListView list, String name) {
		// Populating first gives the shadow list child views to read; a row matches only when its
		// visible text is exactly the name and one newline, so "Chest Pain" matches a row
		// collecting "Chest Pain\n" but not one that also shows a second line.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).equals(name + "\n"))
				return i;
		// Listing every row's text in the message shows what the screen held when the name was
		// missing.
		throw new AssertionError("No row " + name + " in " + texts(list));
	}

	private void tap(String name) {
		ListView list = chapter().getListView();
		int i = row(list, name);
		// Passes the adapter's item id at that row, where the harness's download passes the
		// position.
		list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
		// settle instead of idle gives work started in the background by the tap, such as opening
		// a PDF, time to post back.
		settle();
	}

	/** Long-presses a row and picks an item of its context menu. */
	private void menu(String name, String item) {
		ListView list = chapter().getListView();
		// Opens the row's context menu as a long press does; the menu is then read from the latest
		// showing dialog, cast to AlertDialog, whose list holds the items.
		list.showContextMenuForChild(list.getChildAt(row(list, name)));
		idle();
		ListView items = ((AlertDialog) dialog()).getListView();
		int i = row(items, item);
		items.performItemClick(items.getChildAt(i), i, i);
		idle();
	}

	private void search(String word) {
		SearchView search = chapter().getView().findViewById(R.id.chapterSearch);
		// Submitting (the true flag) fires the search as the keyboard's search key would; settle
		// lets the results come back.
		search.setQuery(word, true);
		settle();
	}

	private static void touch(ZoomableLinearLayout zoom, int action, float x, float y) {
		// Both the down time and the event time are the current uptime, and the event is
		// dispatched straight to the layout, so coordinates are in the layout's own space.
		long now = SystemClock.uptimeMillis();
		zoom.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void browseIntoGroupsAndOpenPdf() {
		start();
		assertEquals("Adult Treatment\nPediatric Treatment\nMedication Formulary\n", texts(chapter().getListView()));
		tap("Adult Treatment");
		assertEquals("Chest Pain\nCardiac Arrest\nRespiratory\n", texts(chapter().getListView()));
		tap("Respiratory");
		tap("Asthma and COPD");
		// After the three taps the top fragment is the PDF screen, whose view is the zoom layout
		// holding one PdfPageView per page.
		PdfViewFragment pdf = (PdfViewFragment) top();
		assertEquals("Asthma and COPD", pdf.protocol.name);
		ZoomableLinearLayout zoom = (ZoomableLinearLayout) pdf.getView();
		assertEquals(1, zoom.getChildCount());
		PdfPageView page = (PdfPageView) zoom.getChildAt(0);
		// 612 by 792 is the page size in the PDF's own units, not pixels; the link test scales by
		// these two values.
		assertEquals(612, page.pageWidth);
		assertEquals(792, page.pageHeight);
	}

	@Test
	public void tabSwitchKeepsBothTabsPushedScreens() {
		start();
		tap("Adult Treatment");
		// The favourite gives tab 1 a row to open, so both tabs end with their own pushed screen.
		menu("Chest Pain", "Add to Favorites");
		tab(1);
		tap("Chest Pain");
		tab(0);
		// Tab 0 must still show the group list left there, and tab 1 the PDF opened from
		// Favorites.
		assertEquals("Chest Pain\nCardiac Arrest\nRespiratory\n", texts(chapter().getListView()));
		tab(1);
		assertEquals("Chest Pain", ((PdfViewFragment) top()).protocol.name);
	}

	/** Pushes a screen on the current tab as a tap or a link does. */
	private void open(Class<? extends Fragment> screen, String key, int uid) {
		Bundle args = new Bundle();
		args.putInt(key, uid);
		// The screen reads its entry from this single int argument under the given key.
		Fragment fragment = Fragment.instantiate(activity, screen.getName(), args);
		((TabContent) fragment).setTabTag(activity.tabHost.getCurrentTabTag());
		// Tagging with the current tab and pushing on that same tag keeps the screen on the tab
		// being shown.
		activity.pushTabFragment(fragment, activity.tabHost.getCurrentTabTag());
		settle();
	}

	@Test
	public void screensWithoutTheirEntryOrSetOpenNothing() {
		ProtocolSet set = start();
		// A UID the set doesn't hold, as a link to it gives: reported, and the screen shows nothing.
		open(PdfViewFragment.class, "protocol", 999);
		// A PDF screen with no entry adds no page views to its layout.
		assertEquals(0, ((ViewGroup) top().getView()).getChildCount());
		// Back pops the empty screen so the next open starts from the chapter list again.
		activity.onBackPressed();
		open(ChapterFragment.class, "group", 999);
		// A group screen with no group sets no adapter at all.
		assertNull(chapter().getListAdapter());
		activity.onBackPressed();
		idle();

		// With the set gone (as revoking its access deletes it), either screen sends the user to Settings.
		DataManager.getInstance().protocolTable.deleteProtocol(set);
		open(ChapterFragment.class, "group", 10);
		// With no set left, the open moves the tab host to Settings instead of showing the group.
		assertEquals("Settings", activity.tabHost.getCurrentTabTag());
		// The set is downloaded again and tab 0 reselected so the PDF case starts with a set that
		// is then deleted as well.
		set = download(ALS);
		tab(0);
		DataManager.getInstance().protocolTable.deleteProtocol(set);
		open(PdfViewFragment.class, "protocol", 11);
		assertEquals("Settings", activity.tabHost.getCurrentTabTag());
	}

	@Test
	public void linkTapOpensTargetPage() {
		ProtocolSet set = start();
		tap("Adult Treatment");
		tap("Chest Pain");
		ZoomableLinearLayout zoom = (ZoomableLinearLayout) top().getView();
		// Chest Pain has two pages and the link under test is on the second.
		assertEquals(2, zoom.getChildCount());
		// Drag page 2 into view, then tap the middle of its link.
		touch(zoom, MotionEvent.ACTION_DOWN, 100, 300);
		touch(zoom, MotionEvent.ACTION_MOVE, 100, 100);
		touch(zoom, MotionEvent.ACTION_UP, 100, 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The rect string is split on runs of braces and commas, so one written as
		// {{72,500},{200,40}} gives an empty first piece, then x 72, y 500, width 200, height 40
		// in rect[1] to rect[4].
		String[] rect = ((String) set.contents.versions.get("chest-pain.pdf").links.get(1).get(0).get("rect")).split("[{},]+");
		// The link's centre: for the rect above, x = 72 + 200 / 2 = 172 and y = 500 + 40 / 2 =
		// 520.
		float x = Float.parseFloat(rect[1]) + Float.parseFloat(rect[3]) / 2, y = Float.parseFloat(rect[2]) + Float.parseFloat(rect[4]) / 2;
		PdfPageView page = (PdfPageView) zoom.getChildAt(1);
		// Page units become view pixels by scaling with the view's size over the page's; y is
		// flipped because the rect counts up from the page bottom, so on a 792-high page y 520
		// sits 272 units below the top.
		float[] point = {page.getLeft() + x * page.getWidth() / page.pageWidth,
				page.getTop() + (page.pageHeight - y) * page.getHeight() / page.pageHeight};
		// The layout's matrix values hold its current scale and translation, including the drag,
		// so mapping the point through them gives where the link is on screen.
		Matrix matrix = new Matrix();
		matrix.setValues(zoom.getMatrixValues());
		matrix.mapPoints(point);
		// Fails here rather than at the tap when the drag left the link off screen.
		assertTrue("link on screen at " + point[1], point[1] > 0 && point[1] < zoom.getHeight());
		touch(zoom, MotionEvent.ACTION_DOWN, point[0], point[1]);
		touch(zoom, MotionEvent.ACTION_UP, point[0], point[1]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		settle();

		PdfViewFragment target = (PdfViewFragment) top();
		assertEquals("Cardiac Arrest", target.protocol.name);
		ZoomableLinearLayout targetZoom = (ZoomableLinearLayout) target.getView();
		// The target opens at its second page: the y translation equals minus that page view's
		// top, within one pixel.
		assertEquals(-targetZoom.getChildAt(1).getTop(), targetZoom.getMatrixValues()[Matrix.MTRANS_Y], 1);
	}

	@Test
	public void searchListsEntriesContainingWord() {
		ProtocolSet set = start();
		// Search needs the set's extracted text, which is produced in the background, so the test
		// waits for it first.
		waitUntil("the search text", set::hasExtractedText);
		search("Nitroglycerin");
		assertEquals("Chest Pain\n", texts(chapter().getListView()));
	}

	@Test
	public void favoritesAddAndRemove() {
		start();
		tap("Adult Treatment");
		menu("Chest Pain", "Add to Favorites");
		tab(1);
		assertEquals("Favorites", activity.tabHost.getCurrentTabTag());
		assertEquals("Chest Pain\n", texts(chapter().getListView()));
		menu("Chest Pain", "Remove from Favorites");
		// After removal the list view stays but has no rows, so its text is empty.
		assertEquals("", texts(chapter().getListView()));
	}

	@Test
	public void noteIsStoredAndMarked() {
		ProtocolSet set = start();
		menu("Medication Formulary", "Notes");
		// The Notes item starts NotesActivity for a result; Robolectric only records the intent,
		// so the test runs that activity itself and delivers its result code and intent back to
		// the main screen.
		Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
		NotesActivity notes = Robolectric.buildActivity(NotesActivity.class, request).setup().get();
		((EditText) notes.findViewById(R.id.notesText)).setText("Check the dose");
		notes.findViewById(R.id.notesSaveButton).performClick();
		shadowOf(activity).receiveResult(request, shadowOf(notes).getResultCode(), shadowOf(notes).getResultIntent());
		idle();
		assertEquals("Check the dose", set.index.notes.get(15));
		ListView list = chapter().getListView();
		TextView label = list.getChildAt(row(list, "Medication Formulary")).findViewById(R.id.listItemTextView);
		// Index 2 of getCompoundDrawables is the right-hand drawable, the marker the saved note
		// adds to the row.
		assertNotNull(label.getCompoundDrawables()[2]);
	}

	@Test
	public void contactsTabNeedsASet() {
		activity = launch().get();
		String before = activity.tabHost.getCurrentTabTag();
		tab(2);
		// With no set yet, clicking tab 2 leaves the current tab unchanged.
		assertEquals(before, activity.tabHost.getCurrentTabTag());

		download(ALS);
		tab(2);
		assertEquals("Contacts", activity.tabHost.getCurrentTabTag());
		// Each of the three lines is one visible TextView of the Contacts screen.
		assertEquals("Sample County EMS, ALS\nUpdated 2024-03-01\nAdds the cardiac arrest protocol and updates the medication formulary.\n",
				texts(top().getView()));
	}

	@Test
	public void restrictedEntryNeedsAccessToBeFoundAndConfirmationToOpen() {
		ProtocolSet set = start();
		waitUntil("the search text", set::hasExtractedText);
		// Guest: the formulary's words find nothing.
		search("ketamine");
		// The failed search leaves the Protocols list on top and reports by a toast instead of
		// pushing a result list.
		assertTrue(top() instanceof ProtocolsFragment);
		assertEquals("No results found.", ShadowToast.getTextOfLatestToast());

		// The set's address matching the index's (case aside) grants access too.
		set.contents.address = "Sample@Agency";
		set.index.address = "sample@agency";
		search("ketamine");
		assertEquals("Medication Formulary\n", texts(chapter().getListView()));
		activity.onBackPressed();
		idle();
		// Emptying the index's address takes away the access granted above, so the open below
		// meets the restriction.
		set.index.address = "";

		// Opening it asks first: the first tap opens nothing, Yes and a second tap open it.
		tap("Medication Formulary");
		// The first tap only raises the question; nothing is pushed.
		assertTrue(top() instanceof ProtocolsFragment);
		press("This content is restricted", DialogInterface.BUTTON_POSITIVE);
		tap("Medication Formulary");
		assertEquals("Medication Formulary", ((PdfViewFragment) top()).protocol.name);
		activity.onBackPressed();
		idle();

		// Signed in (after reading a PDF) with access to the set: found.
		String[] signedIn = {null};
		// The callback receives the ok flag and message; the one-element array lets the lambda
		// store them for the wait, and "true null" means success with no message.
		UserAccount.login("jordan", "sample-pass", (ok, message) -> signedIn[0] = ok + " " + message);
		waitUntil("sign-in", () -> signedIn[0] != null);
		assertEquals("true null", signedIn[0]);
		search("ketamine");
		assertEquals("Medication Formulary\n", texts(chapter().getListView()));
	}
}
