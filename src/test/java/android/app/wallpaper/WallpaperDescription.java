package android.app.wallpaper;

/**
 * Robolectric 4.18.1's WallpaperManager shadow names this class of API 36, which SDK 35 lacks;
 * without it WallpaperManager cannot load under Robolectric.
 */
public final class WallpaperDescription {
}
