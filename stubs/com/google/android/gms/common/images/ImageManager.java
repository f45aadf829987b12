/*
 * Plain stand-in for the Play services image loader (not the real library): no picture can be
 * fetched here, so a picture's Uri shows the given default resource instead.
 */
package com.google.android.gms.common.images;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

public final class ImageManager {
    private ImageManager() {
    }

    public static ImageManager create(Context context) {
        return new ImageManager();
    }

    public void loadImage(ImageView imageView, int resId) {
        imageView.setImageResource(resId);
    }

    public void loadImage(ImageView imageView, Uri uri, int defaultResId) {
        imageView.setImageResource(defaultResId);
    }

    public void loadImage(ImageView imageView, Uri uri) {
    }
}
