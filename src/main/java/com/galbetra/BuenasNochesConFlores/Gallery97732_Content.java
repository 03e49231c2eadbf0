/*
 * Shows one gallery photo full screen. The base onCreate calls setContentView(), which builds a
 * bare ImageView. The "index_position" extra then picks a file name from the photo array. The
 * image comes from ImageCache at once when cached, or later through a ThumbnailLoadTask that draws
 * only while the view's tag still holds the same path.
 */
package com.galbetra.BuenasNochesConFlores;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows the full photo at the position given by the extra "index_position".
 */
public class Gallery97732_Content extends AndromoActivity {
    private ImageView photo;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery97732_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        photo = new ImageView(this);
        setContentView(photo);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // super.onCreate runs setContentView(), so photo is set before it is used below.
        super.onCreate(savedInstanceState);
        // Without the extra the first photo, position 0, is shown; a position past the array's end
        // throws.
        final int position = getIntent().getIntExtra("index_position", 0);
        final String assetPath = "Gallery97732/gallery_647202_528969_97732" + "/"
                + getResources().getStringArray(R.array.Gallery97732_photo_files)[position];
        // The tag must be set before the load starts, because ThumbnailLoadTask draws only when
        // the tag equals this path.
        photo.setTag(assetPath);
        final BitmapDrawable drawable = ImageCache.getInstance(this)
                .getDrawable(assetPath, new ThumbnailLoadTask(photo, assetPath));
        // Null means the image was not cached and the task now loading it will set the drawable.
        if (drawable != null) {
            photo.setImageDrawable(drawable);
        }
    }
}
