/*
 * A stand-in for the ad service, which is not part of this project: it shows a plain
 * placeholder where an ad would be.
 */
package com.galbetra.BuenasNochesConFlores;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ContentAdHelper {
    private ContentAdHelper() {
    }

    public static void loadAd(final Activity activity, final LinearLayout adLayout) {
        if (adLayout == null) {
            return;
        }
        final TextView placeholder = new TextView(activity);
        placeholder.setText("Ad");
        adLayout.removeAllViews();
        adLayout.addView(placeholder);
    }
}
