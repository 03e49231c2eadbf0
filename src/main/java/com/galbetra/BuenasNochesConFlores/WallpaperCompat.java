package com.galbetra.BuenasNochesConFlores;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

/**
 * Wallpaper setting on platforms before API 9, which have no "Set as" handling of a media store
 * image.
 */
public final class WallpaperCompat {
    private WallpaperCompat() {
    }

    /**
     * @return false: legacy platforms post the photo straight to the WallpaperManager
     */
    public static boolean useChooserOnLegacy() {
        return false;
    }

    /**
     * @return true where the platform's own wallpaper picker stands in for a missing "Set as" app
     */
    public static boolean hasFallback() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * Opens the platform's wallpaper picker.
     */
    public static void showFallback(final Activity activity) {
        activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER),
                activity.getString(R.string.set_as_chooser_title)));
    }
}
