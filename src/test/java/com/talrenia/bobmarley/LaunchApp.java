/*
 * Finds the launcher activity through the package's launch Intent, builds it with that Intent
 * under Robolectric and prints its class, title and thumbnail count. It asserts nothing, so it
 * fails only if a step throws.
 */
package com.talrenia.bobmarley;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as a phone's launcher does, with Robolectric as its host, and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
	@Test
	public void launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent main = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Throws a ClassCastException if the launch component is not an Activity.
		Class<? extends Activity> launcher = Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
		// Assumes the launcher's layout has the grid; otherwise getAdapter throws.
		GridView grid = activity.findViewById(R.id.gridview);
		System.out.println(launcher.getSimpleName() + ": \"" + activity.getTitle() + "\", " + grid.getAdapter().getCount() + " thumbnails");
	}
}
