package com.galbetra.BuenasNochesConFlores;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads an image from the assets off the main thread, puts it in the ImageCache, and shows it
 * in the view if the view's tag still holds the image's asset path.
 */
public class ThumbnailLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {
    private final ImageView imageView;
    private final String assetPath;
    private final Resources resources;

    public ThumbnailLoadTask(final ImageView imageView, final String assetPath) {
        this.imageView = imageView;
        this.assetPath = assetPath;
        resources = imageView.getResources();
    }

    @Override
    protected BitmapDrawable doInBackground(final Void... params) {
        try {
            final InputStream in = resources.getAssets().open(assetPath);
            try {
                final Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) {
                    return null;
                }
                final BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
                ImageCache.getInstance(imageView.getContext()).put(assetPath, drawable);
                return drawable;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(final BitmapDrawable drawable) {
        // A recycled view may wait for another image by now
        if (drawable != null && assetPath.equals(imageView.getTag())) {
            imageView.setImageDrawable(drawable);
        }
    }
}
