// Stand-in for Play services' ImageManager (play-services-base): every image it is asked for
// is answered, on the main thread, with a small solid-colour placeholder picture made in code.
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Unlike Play services, nothing is fetched: every non-null URI gets the same 64-pixel square, and
 * a null URI gets a null drawable and false.
 */
public final class ImageManager {
    private static final int PLACEHOLDER_SIZE = 64;
    private static final int PLACEHOLDER_COLOR = 0xFF26A69A; // teal

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private ImageManager(Context context) {
        mContext = context;
    }

    public static ImageManager create(Context context) {
        return new ImageManager(context.getApplicationContext());
    }

    public void loadImage(final OnImageLoadedListener listener, final Uri uri) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Drawable drawable = null;
                if (uri != null) {
                    Bitmap bitmap = Bitmap.createBitmap(PLACEHOLDER_SIZE, PLACEHOLDER_SIZE, Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(PLACEHOLDER_COLOR);
                    drawable = new BitmapDrawable(mContext.getResources(), bitmap);
                }
                listener.onImageLoaded(uri, drawable, drawable != null);
            }
        });
    }

    public interface OnImageLoadedListener {
        void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
    }
}
