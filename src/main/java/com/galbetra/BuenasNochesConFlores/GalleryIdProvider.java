package com.galbetra.BuenasNochesConFlores;

import android.content.Context;

/**
 * Gives the ID of a gallery: the number in its activity's class name.
 */
public final class GalleryIdProvider {
    private GalleryIdProvider() {
    }

    /**
     * @param context the gallery activity
     * @return the gallery's ID, or -1 where its class name holds no number
     */
    public static int getGalleryId(final Context context) {
        final String digits = context.getClass().getSimpleName().replaceAll("\\D", "");
        return digits.isEmpty() ? -1 : Integer.parseInt(digits);
    }
}
