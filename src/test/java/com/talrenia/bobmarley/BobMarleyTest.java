/*
 * Robolectric tests of the launcher grid and of the path from a tapped thumbnail to ImageViewer.
 * open builds BobMarley, clicks a 1-based thumbnail and builds ImageViewer from the Intent that
 * the click started. The other helpers turn a drawable name or the viewer's current picture into a
 * resource id, so assertions compare ids.
 */
package com.talrenia.bobmarley;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BobMarleyTest {
	static int drawable(Context context, String name) {
		// Looks the id up by name, so s1 to s33 and b1 to b33 need no separate constants.
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	/** Taps thumbnail n on the launcher's grid and starts the activity that the tap asks for. */
	static ActivityController<ImageViewer> open(int n) {
		BobMarley main = Robolectric.buildActivity(BobMarley.class).setup().get();
		GridView grid = main.findViewById(R.id.gridview);
		// Thumbnail n sits at position n - 1; the listener ignores the view, so child 0 is passed
		// for any n.
		grid.performItemClick(grid.getChildAt(0), n - 1, n - 1);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(ImageViewer.class.getName(), started.getComponent().getClassName());
		// Robolectric only records started activities, so the viewer is built from that same
		// Intent.
		return Robolectric.buildActivity(ImageViewer.class, started).setup();
	}

	static int shownPicture(ImageViewer viewer) {
		ImageView imagen = viewer.findViewById(R.id.imagen);
		// Robolectric remembers which resource a bitmap was decoded from, which shows the picture
		// without comparing pixels.
		return shadowOf(((BitmapDrawable) imagen.getDrawable()).getBitmap()).getCreatedFromResId();
	}

	@Test
	public void launcherShowsTheThumbnailsInOrderAndCountsTheLaunch() {
		Context context = RuntimeEnvironment.getApplication();
		AppRaterTest.storeUses(context, 5, 0, 1);
		BobMarley main = Robolectric.buildActivity(BobMarley.class).setup().get();
		GridView grid = main.findViewById(R.id.gridview);
		assertEquals(33, grid.getAdapter().getCount());
		for (int i = 0; i < 33; i++) {
			ImageView thumbnail = (ImageView) grid.getAdapter().getView(i, null, grid);
			assertEquals(drawable(main, "s" + (i + 1)), shadowOf(thumbnail.getDrawable()).getCreatedFromResId());
		}
		// The launch added one to the stored count of 5.
		assertEquals(6, context.getSharedPreferences(context.getPackageName(), 0).getInt("APPIRATER_USE_COUNT", 0));
	}

	@Test
	public void thumbnailOpensItsPictureAndShowsItAgainAfterStop() {
		ActivityController<ImageViewer> viewer = open(7);
		assertEquals(6, BobMarley.posicion);
		assertEquals(drawable(viewer.get(), "b7"), shownPicture(viewer.get()));
		// The picture has to come back after a stop and restart, not only at first creation.
		viewer.pause().stop().restart().start().resume();
		assertEquals(drawable(viewer.get(), "b7"), shownPicture(viewer.get()));
	}
}
