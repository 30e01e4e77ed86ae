/*
 * Shows images in ImageViews from an in-memory LRU cache of bitmaps keyed by Uri. On a miss, a
 * placeholder is shown and an AsyncTask is started that decodes the bitmap off the UI thread and
 * stores it. The task then runs a caller callback so the view can be bound again, this time from
 * the cache. mCurrentTasks holds the keys being loaded, so one Uri is never loaded twice at the
 * same time. Icon-picker loads are scaled to the configured size and tinted to match the theme.
 */
package com.mivavan.timer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.mivavan.common.pref.PrefHelper;
import com.mivavan.timer.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/*
This cache loads and keeps bitmaps for images and icons
 */

public class Cache {
    /**
     * Its limit is counted in the units returned by sizeOf.
     */
    private LruCache<Uri, Bitmap> mBitmapCache;
    private int mMaxWidth;
    private int mMaxHeight;
    private ArrayList<Uri> mCurrentTasks;

    public Cache(int limit, int maxWidth, int maxHeight) {
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
        mBitmapCache = new LruCache<Uri, Bitmap>(limit) {
            @Override
            protected int sizeOf(Uri key, Bitmap b) {
                // Counts two bytes per pixel: a 100×100 bitmap weighs 20 000 against the limit.
                return b.getHeight()*b.getWidth()*2;
            }
        };

        mCurrentTasks = new ArrayList<Uri>();
    }

    /**
     * Leaves mMaxWidth and mMaxHeight at 0.
     */
    public Cache(int limit) {
        mBitmapCache = new LruCache<Uri, Bitmap>(limit) {
            @Override
            protected int sizeOf(Uri key, Bitmap b) {
                return b.getHeight()*b.getWidth()*2;
            }
        };

        mCurrentTasks = new ArrayList<Uri>();
    }

    public void addBitmapToCache(Uri key, Bitmap bitmap) {
        // The first bitmap stored for a key is kept, and later ones are dropped.
        if (getBitmapFromCache(key) == null) {
            mBitmapCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromCache(Uri key) {
        return mBitmapCache.get(key);
    }

    public void loadBitmap(Context ctx, Uri imageKey, ImageView imageView, boolean isScrolling, Runnable callback, boolean iconPicker) {
        Bitmap bitmap = getBitmapFromCache(imageKey);

        if (bitmap != null) {
            if (iconPicker) {
                imageView.setImageBitmap(bitmap);
                // SRC_IN replaces the icon's colour with the theme colour and keeps its alpha. Any
                // theme other than THEME_DARK gets the light colour.
                imageView.setColorFilter(PrefHelper.getInstance(ctx).getTheme() == Const.THEME_DARK
                        ? ctx.getResources().getColor(R.color.preset_timer_icon_dark)
                        : ctx.getResources().getColor(R.color.preset_timer_icon_light),
                        PorterDuff.Mode.SRC_IN);
            }
            else
                imageView.setImageBitmap(bitmap);
        } else {
            Drawable drawable = ctx.getResources().getDrawable(R.drawable.fake_icon_image);
            imageView.setImageDrawable(drawable);

            // No load starts while the list is scrolling, or while a task for this key is still
            // running. The caller's callback is what brings the view back to the cache later.
            if (!isScrolling && !mCurrentTasks.contains(imageKey)) {
                BitmapLoaderTask task = new BitmapLoaderTask(ctx, imageKey, callback, iconPicker);
                try {
                    // Any failure to start the task is swallowed, and the placeholder stays.
                    task.execute();
                } catch (Throwable ignore) {
                }
            }
        }
    }

    private class BitmapLoaderTask extends AsyncTask<Void, Void, Bitmap> {
        private Uri mImageKey;
        private Runnable mCallback;
        private Context mContext;
        private boolean mIsIconPicker;

        public BitmapLoaderTask(Context ctx, Uri imageKey, Runnable callback, boolean iconPicker) {
            mImageKey = imageKey;
            mCallback = callback;
            mContext = ctx;
            mIsIconPicker = iconPicker;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread, so the key is marked busy before the background work begins.
            mCurrentTasks.add(mImageKey);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap b = null;

            // Resolver URIs are read through the content resolver, other types as a file path
            if (Shared.getImageUriType(mImageKey) == Shared.URI_TYPE_RESOLVER) {
                try {
                    InputStream inputStream = mContext.getContentResolver().openInputStream(mImageKey);
                    b = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                } catch (IOException e) {
                    // On a read error the bitmap stays null, so nothing is cached.
                    e.printStackTrace();
                }
            } else {
                b = Shared.decodeFile(mImageKey.getPath(), mMaxWidth, mMaxHeight);
            }

            //Force create small image for icon preset, because we need small size icon on picker view.
            if (mIsIconPicker && b != null) {
                // Scales to exactly mMaxWidth × mMaxHeight, whatever the source's aspect ratio.
                b = Bitmap.createScaledBitmap(b, mMaxWidth, mMaxHeight, true);
            }

            if (b != null)
                addBitmapToCache(mImageKey, b);
            return b;
        }

        @Override
        protected void onPostExecute(Bitmap param) {
            // The key is freed even after a failed load, so a later loadBitmap may try again. The
            // callback runs only on success.
            mCurrentTasks.remove(mImageKey);
            if (param != null) mCallback.run();
        }
    }
}
