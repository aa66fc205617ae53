/*
 * Loads bitmaps by url into ImageViews through a two-level memory cache and background downloads
 * over OkHttp. load checks the cache first; on a miss, startDownload begins a fetch whose form
 * depends on the mode. A finished task stores its bitmap in the cache and shows it if it is still
 * current for the view. Recently used bitmaps stay in a small strong cache, and entries pushed out
 * of it move into a static soft-reference cache shared by all instances. Urls that answered with
 * an unsuccessful status are remembered so they are not requested again. Every view update goes
 * through the activity given to setActivity, on its UI thread.
 */
package net.calrinex.liveoperator;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ImageView;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.util.AppLog;

public class ImageDownloader {

    /**
     * NO_ASYNC_TASK fetches on the calling thread, and NO_DOWNLOADED_DRAWABLE starts a task
     * without tagging the view. CORRECT tags the view with a placeholder drawable bound to the
     * task, so stale results can be recognised.
     */
    public enum DownloadMode {
        NO_ASYNC_TASK,
        NO_DOWNLOADED_DRAWABLE,
        CORRECT
    }

    private final OkHttpClient okHttpClient = new OkHttpClient();
    private DownloadMode mode = DownloadMode.CORRECT;
    private String emptyText = "";
    /**
     * Needed by every apply method; while it is null they return without touching the view.
     */
    private Activity activity = null;

    /**
     * Access ordered, so get moves an entry to the end. When an eleventh entry is added, the
     * eldest is moved into the soft cache, which keeps at most 10 strong references. For example,
     * adding a new url as the eleventh entry pushes the least recently used url into
     * sSoftBitmapCache.
     */
    private final HashMap memoryCache = new LinkedHashMap(5, 0.75f, true) {
        protected boolean removeEldestEntry(Map.Entry eldest) {
            if (this.size() > 10) {
                ImageDownloader.sSoftBitmapCache.put((String)eldest.getKey(), new SoftReference((Bitmap)eldest.getValue()));
                return true;
            } else {
                return false;
            }
        }
    };
    /**
     * Static, so its entries outlive any single instance; the garbage collector may clear its
     * bitmaps under memory pressure.
     */
    private final static ConcurrentHashMap sSoftBitmapCache = new ConcurrentHashMap(5);
    private final Handler handler = new Handler();
    private final Runnable cleanupRunnable = new Runnable() {

        public void run() {
            ImageDownloader.this.clearCaches();
        }
    };

    /**
     * Also access ordered; holds at most 30 urls, evicting the least recently used. Synchronized,
     * as parallel downloads record their failures in it.
     */
    private final Map unavailableCache = Collections.synchronizedMap(new LinkedHashMap(15, 0.75F, true) {

        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > 30;
        }
    });

    /**
     * Also clears the static soft cache, which every instance shares.
     */
    public void clearCaches() {
        this.memoryCache.clear();
        sSoftBitmapCache.clear();
        unavailableCache.clear();
    }

    public void display(final String url, final ImageView imageView) {
        displayWithListener(url, imageView, 0, null);
    }

    /**
     * Each call restarts the cleanup timer. On a cache hit, any download bound to the view for a
     * different url is cancelled first, so it cannot replace the cached bitmap when it finishes.
     */
    public void load(final String url, final ImageView imageView, final int loadingResource) {
        this.scheduleClear();
        if(url == null) {
            AppLog.warning("ImageDownloader", "ImageDownloader.download  url == null");
            return;
        }

        Bitmap bitmap = getBitmapFromCache(url);
        if (bitmap == null) {
            this.startDownload(url, imageView, loadingResource);
        } else {
            cancelPotentialDownload(url, imageView);
            this.applyBitmap(imageView, bitmap);
        }
    }

    public interface DownloadListener {

    }
    public void displayWithListener(final String url, final ImageView imageView, final int loadingResource, DownloadListener callback){
        load(url, imageView, loadingResource);

    }
    private void putInMemoryCache(String url, Bitmap bitmap) {
        if(bitmap != null) {
            synchronized (this.memoryCache) {
                this.memoryCache.put(url, bitmap);
            }
        }
    }

    /**
     * Checks the strong cache first, then the soft cache. A strong hit is re-inserted as the most
     * recently used entry, while a soft hit is returned without being moved back into the strong
     * cache.
     */
    public Bitmap getBitmapFromCache(String url) {
        if (url == null) {
            AppLog.debug("ImageDownloader", "getBitmapFromCache url null");
        }
        // First try the hard reference cache
        synchronized (this.memoryCache) {
            Bitmap bitmap = (Bitmap)this.memoryCache.get(url);
            if(bitmap != null) {
                this.memoryCache.remove(url);
                this.memoryCache.put(url, bitmap);
                return bitmap;
            }
        }

        if (sSoftBitmapCache == null) {
            AppLog.debug("ImageDownloader", "getBitmapFromCache sSoftBitmapCache null");
        }

        SoftReference bitmapReference = (SoftReference) sSoftBitmapCache .get(url);
        if (bitmapReference != null) {
            Bitmap bitmap = (Bitmap) bitmapReference .get();
            if (bitmap != null) {
                return bitmap;
            } else {
                	/*
				 * Bitmap got collected by the garbage collector
				 * although being stored on a SoftReference so we
				 * remove the reference and download the image
				 * again.
				 */
                sSoftBitmapCache.remove(url);
            }
        }
        return null;
    }

    @SuppressWarnings("NewApi")
    Bitmap fetchBitmap(final String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        if (this.unavailableCache.get(url) != null) {
            this.unavailableCache.remove(url);
            this.unavailableCache.put(url, url);
            AppLog.debug("ImageDownloader", "ImageDownloader url in unavailable cache:" + url);
            return null;
        } else {
            return downloadBitmap(url);
        }
    }

    /**
     * Returns true when the caller should start a download: either no task is bound to the view,
     * or the bound task is for another url and is cancelled. Returns false when the bound task
     * already fetches the same url, which avoids a duplicate request. Tasks are found only through
     * a DownloadedDrawable on the view, which only CORRECT mode sets.
     */
    private static boolean cancelPotentialDownload(final String url, final ImageView imageView) {
        final BitmapDownloadTask bitmapDownloadTask = getTaskFromView(imageView);
        if (bitmapDownloadTask != null) {
            final String bitmapUrl = BitmapDownloadTask.getUrl(bitmapDownloadTask);
            if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
                bitmapDownloadTask.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Black placeholder shown while a CORRECT-mode task runs. It holds the task weakly, so the
     * view does not keep a finished or dropped task alive.
     */
    static class DownloadedDrawable extends ColorDrawable {
        private final WeakReference taskReference;

        public DownloadedDrawable(BitmapDownloadTask bitmapDownloadTask) {
            super(Color.BLACK);
            this.taskReference = new WeakReference(bitmapDownloadTask);
        }

        public BitmapDownloadTask getTask() {
            return (BitmapDownloadTask)this.taskReference.get();
        }
    }

    public void setMode(ImageDownloader.DownloadMode mode) {
        this.mode = mode;
    }

    /**
     * Blocks the calling thread: tasks call it from doInBackground, and NO_ASYNC_TASK mode calls
     * it from the thread that called load. On success the body is decoded and then closed in
     * finally, and a body that does not decode gives null. An unsuccessful status records the url
     * as unavailable, while an IOException only returns null, so that url may be tried again.
     */
    private Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        try {

            Request request = new Request.Builder().url(url).build();
            try {
                Response response = this.okHttpClient.newCall(request).execute();
                if(response.isSuccessful()) {
                    try {
                        try {
                            bitmap = BitmapFactory.decodeStream(response.body().byteStream());

                        } catch (Exception e) {
                            AppLog.error("Error", e.getMessage());
                            e.printStackTrace();
                        }
                    } finally {
                        response.body().close();
                    }
                } else {
                    // Recorded, so the url is not fetched again until it leaves the record.
                    response.close();
                    this.unavailableCache.put(url, url);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private void startDownload(final String url, final ImageView imageView, int loadingResource)
    {
        if(url == null) {
            System.err.println("ImageDownloader.download  url == null");
            return;
        }

        if (cancelPotentialDownload(url, imageView))
        {
            switch (mode) {
                case NO_ASYNC_TASK:
                    Bitmap bitmap = fetchBitmap(url);
                    // putInMemoryCache skips a null bitmap, so failures are not cached, but
                    // applyBitmap still sets the view to that null bitmap.
                    putInMemoryCache(url, bitmap);

                    if (imageView != null) {
                        applyBitmap(imageView, bitmap);
                    }
                    break;
                case NO_DOWNLOADED_DRAWABLE:
                    // 156 pixels reserves space in the view while the image loads.
                    applyMinimumHeight(imageView, 156);
                    BitmapDownloadTask task = new BitmapDownloadTask(imageView, loadingResource);
                    // execute uses AsyncTask's default executor, whereas CORRECT mode uses the
                    // thread pool so its downloads run in parallel.
                    task.execute(new String[]{url});
                    break;
                case CORRECT:
                    BitmapDownloadTask boundTask = new BitmapDownloadTask(imageView, loadingResource);
                    // The drawable is set on the view before the task starts, so getTaskFromView
                    // can identify this task as the current one when its result arrives.
                    DownloadedDrawable downloadedDrawable = new DownloadedDrawable(boundTask);

                    if (imageView != null) {
                        applyDrawable(imageView, downloadedDrawable);
                    }
                    boundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
                    break;
            }
        }
    }


    private void scheduleClear() {
        this.handler.removeCallbacks(this.cleanupRunnable);
        // 1000000 ms is about 16.7 minutes. Because each load first removes the pending run, the
        // caches are cleared only that long after the last load.
        this.handler.postDelayed(this.cleanupRunnable, 1000000L);
    }

    /**
     * The apply methods post the view change to the activity's UI thread, so they can be called
     * from any thread; the change happens later, not before the method returns.
     */
    private void applyImageResource(final ImageView imageView, final int loadingResourceId) {
        if(imageView == null) return;
        if(activity == null) return;
        activity.runOnUiThread(new Runnable()
        {
            public void run() {
                imageView.setImageResource(loadingResourceId);
            }
        });
    }

    private void applyMinimumHeight(final ImageView imageView, final int height) {
        if(imageView == null) return;
        if(activity == null) return;
        activity.runOnUiThread(new Runnable()
        {
            public void run() {
                imageView.setMinimumHeight(height);
            }
        });
    }

    private void applyDrawable(final ImageView imageView, final DownloadedDrawable downloadedDrawable) {
        if(imageView == null) return;
        if(activity == null) return;
        activity.runOnUiThread(new Runnable()
        {
            public void run() {
                imageView.setImageDrawable(downloadedDrawable);
            }
        });
    }

    private void applyBitmap(final ImageView imageView, final Bitmap bitmap) {
        if(imageView == null) return;
        if(activity == null) return;
        activity.runOnUiThread(new Runnable()
        {
            public void run() {
                imageView.setImageBitmap(bitmap);
            }
        });
    }

    /**
     * Background fetch for one view. The view is held weakly so the task does not keep it alive.
     * The url field is set only once the task starts running and is read by
     * cancelPotentialDownload.
     */
    @SuppressLint({"NewApi"})
    class BitmapDownloadTask  extends AsyncTask
    {
        private final WeakReference imageViewReference;
        private String url;
        private int placeholderResId;

        public BitmapDownloadTask(ImageView imageView, int placeholderResId) {
            this.imageViewReference = new WeakReference(imageView);
            this.placeholderResId = placeholderResId;
        }

        static String getUrl(BitmapDownloadTask bitmapDownload) {
            return bitmapDownload.url;
        }

        protected Bitmap downloadInBackground(final String... params)
        {
            this.url = params[0];
            return fetchBitmap(this.url);
        }

        protected void applyResult(Bitmap result)
        {
            // A cancelled task drops its result, so nothing is cached for it.
            if (isCancelled()) {
                result = null;
            }

            cacheBitmap(ImageDownloader.this, this.url, result);
            if (this.imageViewReference != null)
            {
                ImageView imageView = (ImageView)this.imageViewReference.get();
                // If the view has been collected, imageView is null and no bound task is found.
                BitmapDownloadTask bitmapDownloadTask = getDownloadTask(imageView);

                // In CORRECT mode the result is shown only if this task is still the one bound to
                // the view, so a view reused for another url keeps its newer image. Other modes
                // show every result.
                if ((this == bitmapDownloadTask) || (getMode(ImageDownloader.this) != DownloadMode.CORRECT))
                {
                    // A failed download shows the placeholder resource when one was given;
                    // otherwise the view is set to the null bitmap.
                    if ((result == null) && (this.placeholderResId != 0))
                    {
                        applyResourceFromTask(ImageDownloader.this, imageView, this.placeholderResId);
                    } else {
                        applyBitmapFromTask(ImageDownloader.this, imageView, result);
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return downloadInBackground((String[])params);
        }

        @Override
        protected void onPostExecute(Object bitmap) {
            applyResult((Bitmap) bitmap);
        }
    }
    static ConcurrentHashMap getSoftCache() {
        return sSoftBitmapCache;
    }
    static BitmapDownloadTask getDownloadTask(ImageView imageView) {
        return getTaskFromView(imageView);
    }
    static void cacheBitmap(ImageDownloader imageDownloader, String url, Bitmap bitmap) {
        imageDownloader.putInMemoryCache(url, bitmap);
    }
    static void applyResourceFromTask(ImageDownloader imageDownloader, ImageView imageView,int placeholderResId) {
        imageDownloader.applyImageResource(imageView, placeholderResId);
    }
    static void applyBitmapFromTask(ImageDownloader imageDownloader, ImageView imageView, Bitmap bitmap) {
        imageDownloader.applyBitmap(imageView, bitmap);
    }
    static ImageDownloader.DownloadMode getMode(ImageDownloader imageDownloader) {
        return imageDownloader.mode;
    }

    /**
     * Returns null when the view is null, when it shows a drawable other than a
     * DownloadedDrawable, or when the bound task has been collected.
     */
    private static BitmapDownloadTask getTaskFromView(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof DownloadedDrawable) {
                return (((DownloadedDrawable)drawable).getTask());
            }
        }

        return null;
    }

    /**
     * Lets a url recorded as unavailable be requested again, and makes the next lookup for it skip
     * the strong cache.
     */
    public void removeFromCache(String url) {
        this.memoryCache.remove(url);
        this.unavailableCache.remove(url);
    }

    /**
     * Must be set before any image can appear; it is held as a strong reference.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
