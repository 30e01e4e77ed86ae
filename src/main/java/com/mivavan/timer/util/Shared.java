/*
 * Loads images from resource, content or file URIs and reshapes them for the app's views, widget
 * and notifications. loadBitmap picks the reader by getImageUriType and samples files through
 * decodeFile; the public getters build on it to scale an image to an exact size, tint it, or crop
 * it to a circle. parseResourceToUri makes the android.resource URIs that the presets and pickers
 * store, and getGroupIcon lists the icon picker's set with an A1 or B1 tag.
 */
package com.mivavan.timer.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;
import android.net.Uri;

import com.mivavan.timer.R;
import com.mivavan.timer.model.GroupIcon;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Image helpers shared by the screens, the widget and the notifications.
 */
public class Shared {

    /**
     * Uris read through the content resolver (content: and android.resource:).
     */
    public static final int URI_TYPE_RESOLVER = 1;
    /**
     * Anything else: the Uri's path is a file on disk.
     */
    private static final int URI_TYPE_FILE = 2;

    /**
     * The icon picker's icons, in order. The first max_icon_pack + 1 are free.
     */
    private static final String[] GROUP_ICONS = {
            "ic_alarm_clock", "ic_carrot", "ic_coking_pot", "ic_fish", "ic_coffee_paper_cup",
            "ic_dumbbell", "ic_yoga", "ic_bookmark", "ic_towel", "ic_diploma1", "ic_bell", "ic_cup",
            "ic_pizza", "ic_tea", "ic_running", "ic_swimming", "ic_tennis", "ic_football",
            "ic_birthday_cake", "ic_gift"
    };

    public interface RefreshExpiredTimer {
        void refresh();
    }

    /**
     * A URI with no scheme, such as a plain path, counts as a file.
     */
    public static int getImageUriType(Uri uri) {
        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)
                || ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
            return URI_TYPE_RESOLVER;
        }
        return URI_TYPE_FILE;
    }

    /**
     * Decodes a file, sampled down by powers of two while it stays at least maxW x maxH.
     * A bound of 0 leaves that side unbounded. Returns null when the file can't be decoded.
     */
    public static Bitmap decodeFile(String path, int maxW, int maxH) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size, so the sample can be chosen without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int sample = 1;
        // This check also keeps the loop finite: with both bounds 0, its condition would always
        // hold.
        if (maxW > 0 || maxH > 0) {
            // Example: a 4000x3000 file with bounds 1000x1000 moves to a sample of 2, stops there
            // because 3000/4 is below 1000, and decodes at 2000x1500.
            while ((maxW == 0 || options.outWidth / (sample * 2) >= maxW)
                    && (maxH == 0 || options.outHeight / (sample * 2) >= maxH)) {
                sample *= 2;
            }
        }

        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * android.resource://package/drawable/name, which the content resolver opens.
     */
    public static Uri parseResourceToUri(Context context, String drawableName) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + context.getPackageName() + "/drawable/" + drawableName);
    }

    /**
     * A copy of the bitmap cropped to the circle centred in it. Null gives null.
     */
    public static Bitmap getRoundedImageBitmap(Context context, Bitmap bitmap) {
        if (bitmap == null) return null;

        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // The shift moves the centred square to the origin. Example: a 200x100 bitmap gives size
        // 100 and a shift of -50, so source columns 50 to 149 fill the circle.
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);

        Canvas canvas = new Canvas(output);
        // Pixels outside the circle stay transparent in the ARGB_8888 output.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    public static Bitmap getRoundedImageBitmap(Context context, Uri uri, int w, int h)
            throws FileNotFoundException {
        // The image is scaled to exactly w x h first, so a non-square size is cropped to the
        // circle of its shorter side.
        return getRoundedImageBitmap(context, getImageBitmapWithSize(context, uri, w, h, 0));
    }

    public static Bitmap getImageBitmap(Context context, Uri uri) throws FileNotFoundException {
        // Bounds of 0 decode a file at full size.
        return loadBitmap(context, uri, 0, 0);
    }

    /**
     * The image scaled to w x h. A non-zero color paints every opaque pixel in that color.
     */
    public static Bitmap getImageBitmapWithSize(Context context, Uri uri, int w, int h, int color)
            throws FileNotFoundException {
        // The bounds sample a file down first; the scale then sets the exact size and can change
        // the aspect ratio.
        Bitmap bitmap = Bitmap.createScaledBitmap(loadBitmap(context, uri, w, h), w, h, true);
        if (color == 0) return bitmap;

        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // SRC_IN keeps each pixel's alpha and replaces its colour, so transparent areas stay
        // transparent; 0 cannot request a transparent tint because it means no tint.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(output).drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    public static Collection<GroupIcon> getGroupIcon(Context context) {
        int maxFree = context.getResources().getInteger(R.integer.max_icon_pack);
        ArrayList<GroupIcon> icons = new ArrayList<GroupIcon>();
        for (int i = 0; i < GROUP_ICONS.length; i++) {
            GroupIcon icon = new GroupIcon();
            // Example: with max_icon_pack at 3, indexes 0 to 3 get A1 and the rest get B1.
            icon.setName(i <= maxFree ? "A1" : "B1");
            icon.setIconUri(parseResourceToUri(context, GROUP_ICONS[i]));
            icons.add(icon);
        }
        return icons;
    }

    /**
     * Reads the image through the content resolver (URI_TYPE_RESOLVER) or as a file sampled to
     * the bounds.
     * A missing or undecodable image throws FileNotFoundException.
     */
    private static Bitmap loadBitmap(Context context, Uri uri, int maxW, int maxH)
            throws FileNotFoundException {
        Bitmap bitmap;
        if (getImageUriType(uri) == URI_TYPE_RESOLVER) {
            // This path decodes at full size; the bounds apply only to files.
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            try {
                bitmap = BitmapFactory.decodeStream(inputStream);
            } finally {
                try {
                    // Closing in finally releases the stream even when decoding throws.
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            bitmap = decodeFile(uri.getPath(), maxW, maxH);
        }
        // A null from either decoder becomes an exception, so callers never get a null bitmap from
        // here.
        if (bitmap == null) throw new FileNotFoundException("Cannot decode image " + uri);
        return bitmap;
    }
}
