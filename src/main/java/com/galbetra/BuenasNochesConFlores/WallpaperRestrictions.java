package com.galbetra.BuenasNochesConFlores;

import android.app.ActivityManager;

/**
 * Decides whether this app may change the wallpaper.
 */
public final class WallpaperRestrictions {
    private WallpaperRestrictions() {
    }

    /**
     * @return true while a test driver such as the monkey runs the device, so that it changes no
     *      wallpaper
     */
    public static boolean isRestricted() {
        return ActivityManager.isUserAMonkey();
    }
}
