/*
 * Static bitmap helpers: bounded decoding from a file or a byte array, EXIF rotation lookup and
 * rotation, fit-inside scaling, and probing of the size only. Both getBitmap overloads decode
 * twice and share getSampleSize, which works from the bounds that the first pass fills in.
 */
package com.quanora.framework.basiclibrary.http.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * 图片的解码、旋转和缩放
 */
public class BitmapUtils {

    /**
     * 按 2 的幂缩小解码，结果不小于 width x height
     * @param config 为 null 时用默认格式
     */
    public static Bitmap getBitmap(String path, int width, int height, Bitmap.Config config) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills in only outWidth and outHeight and allocates no pixels; the same
        // options object is then reused for the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = getSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        if (config != null) {
            options.inPreferredConfig = config;
        }
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The same two-pass decode over a byte array, always in the default pixel format.
     */
    public static Bitmap getBitmap(byte[] data, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = getSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private static int getSampleSize(BitmapFactory.Options options, int width, int height) {
        int sampleSize = 1;
        // A zero or negative target means no downsampling.
        if (width > 0 && height > 0) {
            // Doubles the factor while halving once more still stays at or above both targets:
            // 4000x3000 for 1000x700 gives 4 (1000x750), because 8 would give 500x375.
            while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    /**
     * 读取图片 EXIF 中的旋转角度，读不到时为 0
     */
    public static int readPictureDegree(String path) {
        if (path == null) {
            return 0;
        }
        try {
            // A missing orientation counts as normal and gives 0; flipped or transposed
            // orientations also give 0.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // An unreadable file gives 0 instead of an exception.
            return 0;
        }
    }

    /**
     * 旋转图片
     */
    public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Filtered rotation in which width and height swap for 90 and 270; the source bitmap is
        // left as it is.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 大于 width x height 的图片按比例缩小到其中，小的原样返回
     */
    public static Bitmap changeBitmapSize(int width, int height, Bitmap bitmap) {
        // A target of zero or less, or a bitmap that already fits inside both limits, returns the
        // same object.
        if (bitmap == null || width <= 0 || height <= 0
                || (bitmap.getWidth() <= width && bitmap.getHeight() <= height)) {
            return bitmap;
        }
        // The smaller ratio makes both sides fit and keeps the aspect ratio: 2000x1000 into
        // 500x500 gives scale 0.25 and 500x250.
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        // Sizes are rounded and kept at 1 pixel or more, because createScaledBitmap rejects zero
        // sizes.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * 只读尺寸，返回 {宽, 高}，不是图片时为 {-1, -1}
     */
    public static int[] getBitmapSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // When decoding fails, BitmapFactory sets outWidth and outHeight to -1, which gives {-1,
        // -1}.
        return new int[]{options.outWidth, options.outHeight};
    }
}
