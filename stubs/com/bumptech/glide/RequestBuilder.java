/*
 * Stand-in for Glide's RequestBuilder (an AAR), for bitmaps: into() fetches the model (a URL) on a
 * background thread, from the disk cache when the strategy keeps the data and it is there, decodes
 * it no larger than the override size (fitted inside it, aspect kept) and hands the bitmap to the
 * target on the main thread. A failed load leaves the target as it was.
 */
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.AppWidgetTarget;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RequestBuilder {
    private static final String TAG = "Glide";
    private static final ExecutorService SOURCE = Executors.newFixedThreadPool(2);

    private final Context context;
    private String model;
    private int width = -1;
    private int height = -1;
    private DiskCacheStrategy strategy = DiskCacheStrategy.AUTOMATIC;

    RequestBuilder(Context context) {
        this.context = context;
    }

    public RequestBuilder load(String string) {
        model = string;
        return this;
    }

    public RequestBuilder override(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public RequestBuilder diskCacheStrategy(DiskCacheStrategy strategy) {
        this.strategy = strategy;
        return this;
    }

    /**
     * Glide requires this call on the main thread and throws otherwise; this stub runs it from any
     * thread.
     */
    public AppWidgetTarget into(AppWidgetTarget target) {
        final String url = model;
        SOURCE.execute(() -> {
            try {
                Bitmap bitmap = decode(fetch(url));
                if (bitmap == null) {
                    throw new IllegalArgumentException("not an image");
                }
                new Handler(Looper.getMainLooper()).post(() -> target.onResourceReady(bitmap));
            } catch (Throwable t) {
                Log.w(TAG, "Load failed for " + url, t);
            }
        });
        return target;
    }

    private byte[] fetch(String url) throws Exception {
        File cached = new File(new File(context.getCacheDir(), "image_manager_disk_cache"), Integer.toHexString(url.hashCode()) + "." + url.length());
        // Only the disk is checked here; Glide also keeps decoded bitmaps in a memory cache, which
        // this stub lacks.
        if (strategy.cachesData && cached.exists()) {
            return Files.readAllBytes(cached.toPath());
        }
        byte[] data;
        try (InputStream in = new URL(url).openStream()) {
            data = in.readAllBytes();
        }
        if (strategy.cachesData) {
            cached.getParentFile().mkdirs();
            Files.write(cached.toPath(), data);
        }
        return data;
    }

    private Bitmap decode(byte[] data) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The result is fitted inside the override box, while Glide's default downsample strategy
        // keeps the image at least as large as the box on both sides.
        if (width > 0 && height > 0) {
            while (bounds.outWidth / (options.inSampleSize * 2) >= width && bounds.outHeight / (options.inSampleSize * 2) >= height) {
                options.inSampleSize *= 2;
            }
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null || width <= 0 || height <= 0 || (bitmap.getWidth() <= width && bitmap.getHeight() <= height)) {
            return bitmap;
        }
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
