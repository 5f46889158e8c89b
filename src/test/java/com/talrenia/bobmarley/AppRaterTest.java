/*
 * Robolectric tests of AppRater's rating prompt, driven through real launches of BobMarley. Each
 * test writes AppRater's preferences and launches the activity. It then releases the held
 * background work and idles the main looper before looking for a shown dialog. A local HTTP server
 * decides the status code the checked page answers with, and asked counts its requests. The tests
 * cover use count, days since first use, the reminder date, the rated and declined flags, a
 * version change and the three buttons.
 */
package com.talrenia.bobmarley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
	/**
	 * Milliseconds in one day, used to move stored dates back by whole days.
	 */
	static final long DAY = 24L * 60 * 60 * 1000;
	final Context context = RuntimeEnvironment.getApplication();
	HttpServer page;
	/**
	 * Counts requests to the page, so launch can prove that none is made during setup on the main
	 * thread.
	 */
	final AtomicInteger asked = new AtomicInteger();
	/** Holds AppRater's background work until a test runs it. */
	final PausedExecutorService background = new PausedExecutorService();

	@Before
	public void holdBackground() {
		// AsyncTask work now queues in background and runs only at runAll, so each test chooses
		// when the check happens.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	/** Writes every key of AppRater's, so that the next launch loads all its fields from them. */
	static void store(Context context, int uses, long firstUseDaysAgo, int version, boolean rated, boolean declined, long laterDaysAgo) {
		// Both dates share one base; firstUseDaysAgo 2 stores now minus 172800000.
		long now = System.currentTimeMillis();
		context.getSharedPreferences(context.getPackageName(), 0).edit()
				.putLong("APPIRATER_FIRST_USE_DATE", now - firstUseDaysAgo * DAY)
				.putLong("APPIRATER_REMINDER_REQUEST_DATE", now - laterDaysAgo * DAY)
				.putInt("APPIRATER_USE_COUNT", uses)
				.putInt("APPIRATER_CURRENT_VERSION", version)
				.putBoolean("APPIRATER_RATED_CURRENT_VERSION", rated)
				.putBoolean("APPIRATER_DECLINED_TO_RATE", declined)
				.commit();
	}

	static void storeUses(Context context, int uses, long firstUseDaysAgo, int version) {
		// A reminder 30 days old with neither flag set, so only count, first use and version
		// decide.
		store(context, uses, firstUseDaysAgo, version, false, false, 30);
	}

	/** Serves the page that the check asks for, answering every request with this status. */
	void serve(int status) throws Exception {
		// Port 80 on loopback is where the check's request lands; when no server is bound the test
		// sees the offline case.
		page = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		page.createContext("/", exchange -> {
			asked.incrementAndGet();
			// Length -1 sends the status with no body.
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		page.start();
	}

	@After
	public void stopPage() {
		// Frees port 80 so a later serve in the same test or the next test can bind it again.
		if (page != null) page.stop(0);
	}

	SharedPreferences prefs() {
		return context.getSharedPreferences(context.getPackageName(), 0);
	}

	/** Launches the app and tells whether the launch shows the rating prompt. */
	AlertDialog launch() {
		// Clears dialogs of earlier launches so an old prompt is not taken for this one.
		ShadowAlertDialog.reset();
		int before = asked.get();
		Robolectric.buildActivity(BobMarley.class).setup();
		assertEquals("the launch asks nothing on the UI thread", before, asked.get());
		// Runs the queued check, then idles the looper so whatever it posts back, such as showing
		// the dialog, happens before the lookup.
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed dialog counts as no prompt.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Each button must also dismiss the dialog.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void promptShowsOnceEveryConditionHoldsAndOkOpensTheMarket() throws Exception {
		serve(200);
		storeUses(context, 1, 2, 1);
		// Stored count 1 becomes 2 on this launch, too few; the next launch makes it 3 and
		// prompts.
		assertEquals(null, launch());
		AlertDialog dialog = launch();
		assertEquals("Please rate Bob Marley Wp HD", shadowOf(dialog).getTitle().toString());
		// The negative button is the one that opens the store page and marks the version rated, so
		// the next launch stays quiet.
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("market://details?id=com.examplesoft.bobmarley",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		assertEquals(null, launch());

		storeUses(context, 5, 2, 1);
		// The activity finishes before its check runs, and no dialog may appear once the answer
		// arrives.
		Robolectric.buildActivity(BobMarley.class).setup().get().finish();
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("left before the check answered", null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void promptStaysAwayUnlessEveryConditionHolds() throws Exception {
		// Each case changes one condition from a state that would prompt; no server is bound here,
		// so the check fails.
		storeUses(context, 5, 2, 1);
		assertEquals("offline", null, launch());
		serve(400);
		storeUses(context, 5, 2, 1);
		assertEquals("page answers 400", null, launch());
		// Port 80 must be freed before a server with another status can bind it.
		stopPage();
		// 399 still counts as a good answer, while 400 does not.
		serve(399);
		storeUses(context, 1, 2, 1);
		assertEquals("second use", null, launch());
		storeUses(context, 5, 0, 1);
		assertEquals("first use within a day", null, launch());
		store(context, 5, 5, 1, false, false, 1);
		assertEquals("later within two days", null, launch());
		store(context, 5, 5, 1, false, true, 30);
		assertEquals("declined", null, launch());
		store(context, 5, 5, 1, true, false, 30);
		assertEquals("rated", null, launch());
		store(context, 5, 5, 1, false, false, 3);
		assertTrue("later over two days ago, page answers 399", launch() != null);
	}

	@Test
	public void laterAndNoFromTheDirectPromptAreKept() {
		storeUses(context, 0, 0, 1);
		BobMarley main = Robolectric.buildActivity(BobMarley.class).setup().get();
		// Calling showRatingAlert directly skips every condition; the second argument is null
		// here.
		AppRater.showRatingAlert(main, null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please rate Bob Marley Wp HD", shadowOf(dialog).getTitle().toString());
		// Later stores the current time as the reminder date.
		click(dialog, DialogInterface.BUTTON_NEUTRAL);
		assertTrue(System.currentTimeMillis() - prefs().getLong("APPIRATER_REMINDER_REQUEST_DATE", 0) < DAY);

		AppRater.showRatingAlert(main, null);
		// The positive button records a decline.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(prefs().getBoolean("APPIRATER_DECLINED_TO_RATE", false));
	}

	@Test
	public void newVersionCodeStartsTheCountOver() {
		// A stored version -1 keeps the count, so 9 becomes 10.
		store(context, 9, 5, -1, false, false, 30);
		launch();
		assertEquals("a stored -1 is the installed version", 10, prefs().getInt("APPIRATER_USE_COUNT", 0));
		// Stored version 0 differs from the installed one, so everything resets: count 1, version
		// 1, both flags false, reminder -1.
		store(context, 9, 5, 0, true, true, 1);
		launch();
		assertEquals(1, prefs().getInt("APPIRATER_USE_COUNT", 0));
		assertEquals(1, prefs().getInt("APPIRATER_CURRENT_VERSION", 0));
		assertFalse(prefs().getBoolean("APPIRATER_RATED_CURRENT_VERSION", true));
		assertFalse(prefs().getBoolean("APPIRATER_DECLINED_TO_RATE", true));
		assertEquals(-1, prefs().getLong("APPIRATER_REMINDER_REQUEST_DATE", 0));
	}
}
