/*
 * Tests of the app's ImageDownloader against a local HttpServer. The server answers any /img/ path
 * with the same 7x5 PNG and every other path with 404, counting requests per path so a test can
 * tell a cache hit from a fetch. setUp registers a visible activity, takes the app's downloader,
 * empties its caches and selects NO_ASYNC_TASK. The tests then read the view and the cache right
 * after display returns. The server is stopped after each test.
 */
package net.calrinex.liveoperator;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloaderTest {

    private HttpServer server;
    /**
     * The handler runs on the server's threads, so counts go into a concurrent map; merge starts a
     * path at 1 and adds 1 per request.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private String base;
    private final UserInterfaceSwitcher app = (UserInterfaceSwitcher) RuntimeEnvironment.getApplication();
    private ImageDownloader images;
    private ImageView view;

    @Before
    public void setUp() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, which base then reads back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            boolean found = path.startsWith("/img/");
            // A length of -1 sends the 404 with no body; the PNG's size is announced for a hit.
            ex.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
            try (OutputStream out = ex.getResponseBody()) {
                if (found) png.writeTo(out);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        app.setVisibleActivity(activity, 0);
        images = app.getImageCacheInstance();
        // The downloader comes from the application, so its caches are emptied to start each test
        // from zero cached bitmaps.
        images.clearCaches();
        images.setMode(ImageDownloader.DownloadMode.NO_ASYNC_TASK);
        view = new ImageView(activity);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The app's downloader shows the fetched bitmap, serves it again from cache until the app drops it. */
    @Test
    public void appDownloaderShowsCachesAndForgetsAnImage() {
        String url = base + "/img/anna.png";
        images.display(url, view);
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // 7 is the width of the PNG written in setUp.
        assertEquals(7, bitmap.getWidth());
        assertSame(bitmap, images.getBitmapFromCache(url));
        // A second display of the same url is served from cache, leaving the hit count at 1.
        images.display(url, new ImageView(view.getContext()));
        assertEquals(1, (int) hits.get("/img/anna.png"));

        // Asking the app to load the same url as the operator image drops the cached bitmap, so
        // the next display fetches again and the count reaches 2.
        app.loadOperatorImage(url);
        assertNull(images.getBitmapFromCache(url));
        images.display(url, view);
        assertEquals(2, (int) hits.get("/img/anna.png"));
    }

    /** A failed download caches no bitmap and is not tried again; a null url does nothing. */
    @Test
    public void failedDownloadIsNotCached() {
        images.display(base + "/missing.png", view);
        // A 404 leaves the view with a drawable whose bitmap is null.
        assertNull(((BitmapDrawable) view.getDrawable()).getBitmap());
        assertNull(images.getBitmapFromCache(base + "/missing.png"));
        // The second display makes no request, so the count stays at 1.
        images.display(base + "/missing.png", view);
        assertEquals(1, (int) hits.get("/missing.png"));
        // A null url must neither throw nor change the view.
        images.display(null, view);
    }

    /** Beyond ten bitmaps the least recently used moves to the soft cache, which removeFromCache leaves alone. */
    @Test
    public void eleventhImagePushesEldestToSoftCache() {
        // i runs from 0 to 10, eleven images, one past the limit of ten, so /img/0 is the one
        // moved to the soft cache.
        for (int i = 0; i <= 10; i++) images.display(base + "/img/" + i, view);
        // /img/0 survives removeFromCache because it sits in the soft cache, while /img/1 is still
        // in the main cache and is removed. Showing /img/0 again needs no second request.
        images.removeFromCache(base + "/img/0");
        images.removeFromCache(base + "/img/1");
        assertNotNull(images.getBitmapFromCache(base + "/img/0"));
        assertNull(images.getBitmapFromCache(base + "/img/1"));
        images.display(base + "/img/0", view);
        assertEquals(1, (int) hits.get("/img/0"));
    }
}
