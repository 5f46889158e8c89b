/*
 * Robolectric tests of ImageViewer's actions, reached through the options menu by item id or
 * through the long-press dialog by list index. Each test opens a picture with BobMarleyTest.open
 * and then checks the wallpaper, the saved file, the started Intent, the toast or the log. Saving
 * is made to fail by replacing the target folder with a plain file, and sharing by making
 * unresolved activities throw.
 */
package com.talrenia.bobmarley;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {
	/**
	 * Option ids; 3 is unused, and the menu lists SHARE before MORE despite their ids.
	 */
	static final int SET_WALLPAPER = 0, SAVE = 1, MORE = 2, SHARE = 4;

	/** Long-presses the picture and returns the context menu that opens. */
	static AlertDialog longPress(ImageViewer viewer) {
		ShadowAlertDialog.reset();
		// The long press opens an AlertDialog that serves as the context menu.
		viewer.findViewById(R.id.imagen).performLongClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void pick(AlertDialog menu, int index) {
		// Picks by list position: 0 wallpaper, 1 save, 2 share, 3 more apps, 4 cancel.
		shadowOf(menu.getListView()).performItemClick(index);
	}

	@Test
	public void menusOfferTheActionsAndCancelJustCloses() {
		ImageViewer viewer = BobMarleyTest.open(1).get();
		Menu options = shadowOf(viewer).getOptionsMenu();
		assertEquals(4, options.size());
		for (int i = 0; i < 4; i++) assertEquals(new int[] {SET_WALLPAPER, SAVE, SHARE, MORE}[i], options.getItem(i).getItemId());

		AlertDialog menu = longPress(viewer);
		assertEquals(viewer.getString(R.string.titulomenu), shadowOf(menu).getTitle().toString());
		ListView items = menu.getListView();
		String[] titles = new String[items.getCount()];
		for (int i = 0; i < titles.length; i++) titles[i] = items.getItemAtPosition(i).toString();
		assertArrayEquals(new String[] {"Set as wallpaper", "Save to SD card", "Share", "More apps", "Cancel"}, titles);
		ShadowToast.reset();
		// Cancel only closes the dialog: nothing starts and no toast shows.
		pick(menu, 4);
		assertFalse(menu.isShowing());
		assertNull(shadowOf(viewer).getNextStartedActivity());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void setsThePictureAsWallpaperFromBothMenus() {
		ImageViewer viewer = BobMarleyTest.open(3).get();
		shadowOf(viewer).clickMenuItem(SET_WALLPAPER);
		// Thumbnail 3 must set b3, the large picture, not its thumbnail.
		assertTrue(WallpaperManager.getInstance(viewer).hasResourceWallpaper(BobMarleyTest.drawable(viewer, "b3")));
		assertEquals(viewer.getString(R.string.setfondo), ShadowToast.getTextOfLatestToast());

		viewer = BobMarleyTest.open(8).get();
		pick(longPress(viewer), 0);
		assertTrue(WallpaperManager.getInstance(viewer).hasResourceWallpaper(BobMarleyTest.drawable(viewer, "b8")));
	}

	@Test
	public void savesAJpegOrLogsTheFailure() throws Exception {
		ImageViewer viewer = BobMarleyTest.open(5).get();
		pick(longPress(viewer), 1);
		// Thumbnail 5 is saved as BobMarley4.jpg, since the name uses the 0-based index.
		byte[] jpeg = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "BobMarley/BobMarley4.jpg").toPath());
		// Every JPEG starts with the bytes FF D8.
		assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
		assertEquals(viewer.getString(R.string.saved), ShadowToast.getTextOfLatestToast());

		File dir = new File(Environment.getExternalStorageDirectory(), "BobMarley");
		for (File f : dir.listFiles()) f.delete();
		dir.delete();
		// A plain file now takes the folder's name, so the next save cannot write there.
		dir.createNewFile();
		ShadowToast.reset();
		shadowOf(viewer).clickMenuItem(SAVE);
		// A failed save shows no toast and logs once under that tag.
		assertNull(ShadowToast.getLatestToast());
		assertEquals(1, ShadowLog.getLogsForTag("Error al intentar guardar la imagen en la SD").size());
	}

	@Test
	public void sharesByMailOrSaysErrorWithoutAMailApp() {
		ImageViewer viewer = BobMarleyTest.open(2).get();
		shadowOf(viewer).clickMenuItem(SHARE);
		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps a mailto SENDTO Intent carrying subject and text.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("Check out \"Bob Marley HD Wallpapers\"", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(text, text.startsWith("Check out Bob Marley HD Wallpapers:"));
		assertTrue(text, text.contains("https://market.android.com/details?id=com.talrenia.bobmarley"));

		// Starting an activity that nothing resolves now throws, so share falls back to the Error
		// toast.
		shadowOf(viewer.getApplication()).checkActivities(true);
		shadowOf(viewer).clickMenuItem(SHARE);
		assertEquals("Error", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void moreAppsOpensThePublishersMarketPage() {
		ImageViewer viewer = BobMarleyTest.open(1).get();
		pick(longPress(viewer), 3);
		Intent market = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// More apps searches the store by publisher name.
		assertEquals("market://search?q=pub:%22Example%20Soft%22", market.getDataString());
	}
}
