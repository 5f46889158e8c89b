// Stand-in for the host: an empty class of SDK 36 that Robolectric 4.18.1's WallpaperManager shadow names; the SDK 35 runtime lacks it.
package android.app.wallpaper;

/**
 * Memberless here; the SDK class has accessors and a builder.
 */
public class WallpaperDescription {}
