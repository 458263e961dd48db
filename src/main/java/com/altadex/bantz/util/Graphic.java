package com.altadex.bantz.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Graphic {

    /**
     * Glide transformation that crops the centre square of the image into a circle.
     */
    public static class CircleTransform extends BitmapTransformation {

        public CircleTransform(Context context) {
            super(context);
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            int size = Math.min(toTransform.getWidth(), toTransform.getHeight());
            Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
            if (result == null)
                result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

            BitmapShader shader = new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            matrix.setTranslate(-(toTransform.getWidth() - size) / 2f, -(toTransform.getHeight() - size) / 2f);
            shader.setLocalMatrix(matrix);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(shader);
            float r = size / 2f;
            new Canvas(result).drawCircle(r, r, r, paint);
            return result;
        }

        @Override
        public String getId() {
            return "com.altadex.bantz.util.Graphic.CircleTransform";
        }
    }

    /**
     * Returns a blurred copy: a box blur of the given radius, run across the rows and then the
     * columns. The source bitmap is left as it is.
     */
    public static Bitmap fastblur(Bitmap source, int radius) {
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] transposed = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        blurRows(pixels, transposed, w, h, radius);
        blurRows(transposed, pixels, h, w, radius);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Blurs each row of src (w x h) with a running sum and writes it transposed into dst, so a
     * second call blurs the columns and restores the orientation. Edge pixels are repeated.
     */
    private static void blurRows(int[] src, int[] dst, int w, int h, int radius) {
        int div = 2 * radius + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = src[row + Math.min(Math.max(i, 0), w - 1)];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int x = 0; x < w; x++) {
                dst[x * h + y] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
                int in = src[row + Math.min(x + radius + 1, w - 1)];
                int out = src[row + Math.max(x - radius, 0)];
                a += (in >>> 24) - (out >>> 24);
                r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

    /**
     * Decodes the image file at most maxWidth pixels wide, keeping its aspect ratio; e.g. a
     * 1600x1200 picture with maxWidth 400 gives 400x300. Narrower images keep their size.
     * Returns null when the file can't be decoded.
     */
    public static Bitmap decodeMaxWidth(String path, int maxWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return null;

        // Subsampling by powers of two keeps the decode small while staying at least maxWidth.
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= maxWidth)
            options.inSampleSize *= 2;

        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null || bitmap.getWidth() <= maxWidth)
            return bitmap;

        int height = Math.max(1, bitmap.getHeight() * maxWidth / bitmap.getWidth());
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, maxWidth, height, true);
        if (scaled != bitmap)
            bitmap.recycle();
        return scaled;
    }

    /**
     * Writes the bitmap as PNG when the file name ends with .png, otherwise as JPEG.
     */
    public static void saveBitmap(File file, Bitmap bitmap) throws IOException {
        Bitmap.CompressFormat format = file.getName().toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        FileOutputStream out = new FileOutputStream(file);
        try {
            if (!bitmap.compress(format, 90, out))
                throw new IOException("Could not write " + file);
        } finally {
            out.close();
        }
    }
}
