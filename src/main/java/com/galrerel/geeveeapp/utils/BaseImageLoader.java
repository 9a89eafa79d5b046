package com.galrerel.geeveeapp.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseImageLoader
{
    protected ExecutorService mThreadPool = null;
    private int THREAD_COUNT = 4;
    private int MAX_THREADS = 16;

    // Keeps track of in-progress downloads
    protected HashSet<String> mInProgress = null;

    protected int maxMemory = 0;
    protected int cacheSize = 0;

    public interface IImageCompletionListener
    {
        public void imageDownloaderIsIdle();

        public void imageDownloaded(String url);

        public void imageNotDownloaded(String url);
    }

    Map<IImageCompletionListener, Runnable> reverseListener = null;

    protected LruCache<String, Bitmap> mImageCache = null;


    /**
     * Constructs the image loader and initializes the thread pool and the memory cache.
     */
    protected BaseImageLoader()
    {
        // Get the number of available cores
        int cores = Runtime.getRuntime().availableProcessors();
        Logger.d(BaseImageLoader.class.getSimpleName(), "Number of cores:"
                + cores);

        // With four threads per core capped at sixteen, 2 cores give 8 threads and 4 or more cores
        // give 16.
        THREAD_COUNT = Math.min(THREAD_COUNT * cores, MAX_THREADS);

        reverseListener = Collections
                .synchronizedMap(new LinkedHashMap<IImageCompletionListener, Runnable>());

        mThreadPool = Executors.newFixedThreadPool(THREAD_COUNT);

        mInProgress = new HashSet<String>();

        // Set a maximum memory
        maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Set a maximum cache size (1/4 the total allotted, at most 50 MB)
        cacheSize = Math.min(maxMemory / 4, 50 * 1024);

        mImageCache = new LruCache<String, Bitmap>(cacheSize)
        {
            @Override
            protected int sizeOf(String key, Bitmap bitmap)
            {
                // Sizes are in kilobytes to match cacheSize, rounded down: a 100x100 ARGB_8888
                // bitmap has 400 bytes per row, so 400 * 100 / 1024 = 39.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key,
                    Bitmap oldValue, Bitmap newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
                // A bitmap replaced by another one or removed is recycled. An evicted bitmap may
                // still be on screen, and one put again under its key is still cached, so neither
                // is recycled here.
                if (oldValue != null && !evicted && oldValue != newValue) {
                    oldValue.recycle();
                }
            }
        };
    }

    public void clearCache()
    {
        if (mImageCache != null)
        {
            // evictAll goes through entryRemoved as evictions, so the bitmaps are left to the
            // garbage collector.
            mImageCache.evictAll();
        }

        if (reverseListener != null)
        {
            reverseListener.clear();
        }
        Logger.i(BaseImageLoader.class.getSimpleName(),
                "Cache Cleared...Calling GC");

        Runtime.getRuntime().gc();

    }


}
