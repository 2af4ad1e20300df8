package com.fenrovan.util.imageloader;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.fenrovan.spot.SpotLogger;
import com.fenrovan.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads images off the main thread, keeps them in a memory cache and sets them
 * on their view only while the view's tag still matches the one the image was asked for.
 */
public class ImageLoader {

    private static final String TAG = "ImageLoader";

    private static final int THREADS = 3;
    private static final int TIMEOUT = 30000; // in milliseconds

    private static LruCache<String, Bitmap> imageCache;
    private static ExecutorService executor;
    private static Handler mainHandler;

    public static void initialize(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // an eighth of the memory the app may use
        int cacheSize = activityManager.getMemoryClass() * 1024 * 1024 / 8;
        imageCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String url, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
        executor = Executors.newFixedThreadPool(THREADS);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static LruCache<String, Bitmap> getImageCache() {
        return imageCache;
    }

    /**
     * Shows the image at url in imageView, the placeholder until it is loaded.
     *
     * @param refresh download the image again even if it is in the cache.
     * @param tag the tag imageView must still have when the image arrives.
     */
    public static void start(final String url, final ImageView imageView, Bitmap placeholder,
                             boolean refresh, final Object tag) {
        Bitmap cached = (url != null && !refresh) ? imageCache.get(url) : null;
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageBitmap(placeholder);
        if (url == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url);
                if (bitmap == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (tag != null && tag.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads the image at url and hands it to handler (in a message's obj),
     * from the cache at once or once downloaded.
     */
    public static void start(final String url, final ImageAndTextLoaderHandler handler, final int position) {
        Bitmap cached = (url != null) ? imageCache.get(url) : null;
        if (cached != null) {
            handler.sendMessage(handler.obtainMessage(0, cached));
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SpotLogger.v(TAG, String.format("Loading image %d from %s", position, url));
                Bitmap bitmap = download(url);
                if (bitmap != null) {
                    handler.sendMessage(handler.obtainMessage(0, bitmap));
                }
            }
        });
    }

    /**
     * Downloads and decodes the image at url, and puts it in the cache.
     *
     * @return the image, or null when it could not be loaded.
     */
    private static Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setInstanceFollowRedirects(true);
            InputStream input = connection.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            IOUtils.copyStream(input, output);
            input.close();
            byte[] bytes = output.toByteArray();
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap != null) {
                imageCache.put(url, bitmap);
            } else {
                SpotLogger.w(TAG, String.format("Could not decode the image at %s", url));
            }
            return bitmap;
        } catch (Exception e) {
            SpotLogger.e(TAG, String.format("Failed to load the image at %s", url), e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
