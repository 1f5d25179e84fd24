/*
 * Exposes PDF operations to JavaScript through promises: page count, outline, page size, and
 * rendering a page to a cached JPEG file. Each call opens the document from a file URL with
 * Pdfium, queries it and closes it in a finally block. Renders are queued on a pool sized to the
 * core count. renderPage counts queued tasks per render id, cancelRender marks only ids that still
 * have queued tasks, and each task checks and clears that mark under the same lock. Rendering
 * needs configure to have been called first, because cache paths, file format and thumbnail sizes
 * all come from the config map.
 */
package fi.beldelio.beldelio.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class SHWPDFModule extends ReactContextBaseJavaModule {
    private static final String E_META_ERROR = "E_META_ERROR";
    private static final String E_RENDER_ERROR = "E_RENDER_ERROR";
    private static final String E_RENDER_CANCELLED = "E_RENDER_CANCELLED";

    /**
     * Keys read from the configure map: the cache folder name, file format, filename pattern, and
     * named thumbnail sizes with width and height.
     */
    private static final String C_CACHE_DIR = "cacheDir";
    private static final String C_CACHE_FORMAT = "cacheFormat";
    private static final String C_CACHE_PATTERN = "cachePattern";
    private static final String C_HEIGHT = "height";
    private static final String C_THUMB_SIZES = "thumbSizes";
    private static final String C_WIDTH = "width";

    private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    private static final int KEEP_ALIVE_TIME = 1;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    /**
     * Maps a cache file path to its page index while Pdfium draws it; doRender treats a missing
     * entry after drawing as a cancelled render.
     */
    private final ConcurrentHashMap<String, Integer> renderInProgress = new ConcurrentHashMap<>();
    /**
     * Render ids marked as cancelled; this list's monitor also guards the queued-count updates, so
     * the check-and-mark and check-and-clear steps cannot interleave.
     */
    private final List<String> cancelledRenders =
            Collections.synchronizedList(new ArrayList<String>());
    /**
     * Render ids with tasks still queued, and how many.
     */
    private final ConcurrentHashMap<String, Integer> queuedRenders = new ConcurrentHashMap<>();

    private final ReactApplicationContext reactContext;
    /**
     * Stays null until configure runs; the cache-path and size helpers read it without a check.
     */
    private ReadableMap config;
    private PdfiumCore pdfiumCore;

    private final BlockingQueue<Runnable> renderQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * Core and maximum sizes are equal and the queue is unbounded, so the pool never grows past
     * the core count and extra renders wait in FIFO order.
     */
    private final ThreadPoolExecutor threadPool =
            new ThreadPoolExecutor(NUMBER_OF_CORES, NUMBER_OF_CORES, KEEP_ALIVE_TIME,
                    KEEP_ALIVE_TIME_UNIT, renderQueue);

    public SHWPDFModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @ReactMethod
    public void configure(ReadableMap config) {
        this.config = config;
    }

    /**
     * Resolves with a file URI of the rendered JPEG, or rejects with a render or cancellation
     * code; the work itself happens later on the pool.
     */
    @ReactMethod
    public void renderPage(final String filePath, final String password, final Integer page,
            final String size, final Promise promise) {
        try {

            // A string that is not a valid URL throws here and is rejected below before anything
            // is queued.
            final URL documentUrl = new URL(filePath);
            final String renderId = renderId(filePath, page, size);
            // Counting before execute lets cancelRender see the id as queued at once; two calls
            // for the same id give a count of 2.
            queuedRenders.merge(renderId, 1, Integer::sum);

            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // render runs inside this block, so renders proceed one at a time despite the
                    // pool, and cancelRender waits for the current one to finish.
                    synchronized (cancelledRenders) {
                        // Returning null removes the key: a count of 2 becomes 1, and a count of 1
                        // drops the id from the map.
                        queuedRenders.computeIfPresent(renderId, (id, n) -> n > 1 ? n - 1 : null);
                        // One mark cancels one task: with two tasks queued for an id, the first to
                        // run consumes the mark and rejects, and the second renders.
                        if (cancelledRenders.contains(renderId)) {
                            cancelledRenders.remove(renderId);
                            promise.reject(E_RENDER_CANCELLED, "Cancelled");
                        } else {
                            render(documentUrl, password, page, size, renderId, promise);
                        }
                    }
                }
            });

        } catch (Exception e) {
            promise.reject(E_RENDER_ERROR, "Unable to read file; reason: " + e.getMessage());
        }
    }

    public String renderId(String filePath, Integer page, String size) {
        return filePath + "-" + page.toString() + size;
    }

    @ReactMethod
    public void cancelRender(String filePath, Integer page, String size, Promise promise) {
        // A marker is left only for a queued task, and removed when one with the same id reaches
        // the check.
        String renderId = renderId(filePath, page, size);
        synchronized (cancelledRenders) {
            if (queuedRenders.containsKey(renderId) && !cancelledRenders.contains(renderId)) {
                cancelledRenders.add(renderId);
            }
        }
        // Resolves true whether or not a mark was set, including when the id had no queued task.
        promise.resolve(true);
    }

    /**
     * Resolves with a map holding the page count; the document is closed in the finally block on
     * both paths, including after the early return.
     */
    @ReactMethod
    public void getMeta(final String filePath, String password, final Promise promise) {
        PdfDocument doc = null;
        WritableMap meta = null;

        try {

            doc = getDocumentForURL(new URL(filePath), password);

            meta = getPageCountMeta(doc);

        } catch (Exception e) {
            promise.reject(E_META_ERROR, "Unable to get meta; reason: " + e.getMessage());
            return;
        } finally {
            if (doc != null) {
                closeDocument(doc);
            }
        }

        if (meta != null) {
            promise.resolve(meta);
        } else {
            promise.reject(E_META_ERROR, "Unable to get pdf meta");
        }
    }

    /**
     * Resolves with the nested bookmark array built by parseOutline.
     */
    @ReactMethod
    public void getOutline(final String filePath, String password, final Promise promise) {
        PdfDocument doc = null;
        WritableArray meta = null;

        try {

            doc = getDocumentForURL(new URL(filePath), password);

            meta = getOutlineMeta(doc);

        } catch (Exception e) {
            promise.reject(E_META_ERROR, "Unable to get meta; reason: " + e.getMessage());
            return;
        } finally {
            if (doc != null) {
                closeDocument(doc);
            }
        }

        if (meta != null) {
            promise.resolve(meta);
        } else {
            promise.reject(E_META_ERROR, "Unable to get pdf outline meta");
        }
    }

    /**
     * Pages are 1-based; resolves with a map whose "size" entry holds the page width and height as
     * Pdfium reports them.
     */
    @ReactMethod
    public void getPageMeta(final String filePath, String password, Integer page,
            final Promise promise) {
        PdfDocument doc = null;

        try {

            PdfiumCore pdfiumCore = getPdfiumCore();
            doc = getDocumentForURL(new URL(filePath), password);

            int pageCount = pdfiumCore.getPageCount(doc);

            // With 5 pages, 0 and 6 are rejected; the return still runs the finally block, so the
            // document is closed.
            if (page <= 0 || page > pageCount) {
                promise.reject(E_META_ERROR, "Invalid page number");
                return;
            }

            int pageIndex = page - 1;

            // The page is opened before its width and height are read.
            pdfiumCore.openPage(doc, pageIndex);
            float pageWidth = pdfiumCore.getPageWidth(doc, pageIndex);
            float pageHeight = pdfiumCore.getPageHeight(doc, pageIndex);

            Map<String, Object> constantsOut = new HashMap<>();

            Map<String, Object> size = new HashMap<>();
            size.put("width", pageWidth);
            size.put("height", pageHeight);

            constantsOut.put("size", size);

            // makeNativeMap converts the nested Java maps into a bridge map.
            promise.resolve(Arguments.makeNativeMap(constantsOut));

        } catch (Exception e) {
            promise.reject(E_META_ERROR, e.getMessage());
        } finally {
            if (doc != null) {
                closeDocument(doc);
            }
        }
    }

    private WritableMap getPageCountMeta(PdfDocument doc) throws JSONException, IOException {
        WritableMap meta = Arguments.createMap();
        meta.putInt("pageCount", getPdfiumCore().getPageCount(doc));
        return meta;
    }

    private WritableArray getOutlineMeta(PdfDocument doc) throws JSONException, IOException {
        List<PdfDocument.Bookmark> outline = getPdfiumCore().getTableOfContents(doc);
        WritableArray arrayOutlineItems = Arguments.createArray();
        parseOutline(outline, arrayOutlineItems);
        return arrayOutlineItems;
    }


    /**
     * Builds one map combining the page count and the full nested outline.
     */
    private WritableMap parseMeta(PdfDocument doc) throws JSONException, IOException {
        WritableMap meta = Arguments.createMap();
        meta.putInt("pageCount", getPdfiumCore().getPageCount(doc));

        List<PdfDocument.Bookmark> outline = getPdfiumCore().getTableOfContents(doc);

        WritableArray arrayOutlineItems = Arguments.createArray();
        parseOutline(outline, arrayOutlineItems);
        meta.putArray("outline", arrayOutlineItems);

        return meta;
    }

    /**
     * Walks bookmarks depth first, appending one map per bookmark to the given array and recursing
     * into its children.
     */
    private void parseOutline(List<PdfDocument.Bookmark> outline, WritableArray arrayOutlineItems)
            throws JSONException {
        for (PdfDocument.Bookmark bookmark : outline) {
            WritableMap child = Arguments.createMap();
            child.putString("title", bookmark.getTitle());
            // Pdfium's page index is 0-based; adding 1 matches the 1-based numbers used elsewhere,
            // so index 0 becomes page 1.
            child.putInt("page", (int) bookmark.getPageIdx() + 1);
            // A bookmark without a URI gets an empty string rather than a missing key.
            child.putString("uri", (bookmark.getUri() != null) ? bookmark.getUri().toString() : "");

            // The "children" key appears only on bookmarks that have children.
            if (bookmark.getChildren().size() > 0) {
                WritableArray arrayInnerItems = Arguments.createArray();
                parseOutline(bookmark.getChildren(), arrayInnerItems);
                child.putArray("children", arrayInnerItems);
            }

            arrayOutlineItems.pushMap(child);
        }
    }

    /**
     * The cache folder sits beside the document, one per document: /x/doc.pdf with cacheDir
     * "thumbs" gives /x/thumbs/doc.pdf.
     */
    private String getCacheDirPath(URL documentUrl) throws IOException {
        String path = getPathFromUrl(documentUrl);
        if (path == null) {
            throw new IOException("Cache path not found");
        }

        File file = new File(path);
        return file.getParent() + File.separator + config.getString(C_CACHE_DIR)
                + File.separator + file.getName();
    }

    private String prepareCacheDir(URL documentUrl) throws Exception {
        String dirPath = getCacheDirPath(documentUrl);
        File dir = new File(dirPath);
        // An existing folder is reused; otherwise a false result from mkdirs means it could not be
        // created.
        if (dir.exists() || dir.mkdirs()) {
            return dirPath;
        } else {
            throw new Exception(
                    "Unable to create cache directory for document " + documentUrl.getPath());
        }
    }

    /**
     * Validates the page, renders through doRender and settles the promise exactly once on each
     * path.
     */
    private void render(URL documentUrl, String password, int page, String size, String renderId,
            Promise promise) {
        PdfDocument doc = null;
        String filePath;

        try {
            PdfiumCore pdfiumCore = getPdfiumCore();
            doc = getDocumentForURL(documentUrl, password);
            int pageCount = pdfiumCore.getPageCount(doc);

            if (page <= 0 || page > pageCount) {
                promise.reject(E_RENDER_ERROR, "Invalid page number");
                return;
            }

            filePath = doRender(doc, page, size, prepareCacheDir(documentUrl));

        } catch (Exception e) {
            promise.reject(E_RENDER_ERROR, e.getMessage());
            return;
        } finally {
            if (doc != null) {
                closeDocument(doc);
            }
        }

        // doRender returns null only when its in-progress entry vanished during drawing, which is
        // reported as a cancellation.
        if (filePath != null) {
            // The id goes into the query string, so renders with different ids yield different
            // URIs even when they share a cache file.
            promise.resolve("file://" + filePath + "?id=" + renderId);
        } else {
            promise.reject(E_RENDER_CANCELLED, "Cancelled");
        }
    }

    private String doRender(PdfDocument doc, int page, String size, String cacheDir)
            throws Exception {
        PdfiumCore pdfiumCore = getPdfiumCore();
        int pageCount = pdfiumCore.getPageCount(doc);

        // Repeats the range check so this method holds its own precondition; after it, page is at
        // least 1.
        if (page <= 0 || pageCount < page) {
            throw new Exception("Invalid page number");
        }

        // Converts to Pdfium's 0-based index; page 1 becomes index 0.
        int pageIndex = (page > 0) ? page - 1 : 0;
        Size boundingSize = getBoundingSize(size);
        Size renderSize = getRenderSize(doc, pageIndex, boundingSize);
        // The cache file name depends on page and size, in the document's own cache folder.
        String filePath = getCacheFilename(page, size, cacheDir);
        File fileOut = new File(filePath);

        // An existing cache file is returned as is, without checking the size it was rendered at.
        if (fileOut.exists()) {
            return fileOut.getAbsolutePath();
        }

        // Filling with white gives the page a white background in the JPEG.
        Bitmap bitmap = Bitmap.createBitmap(renderSize.width, renderSize.height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);

        // Registered before drawing, so its removal during the draw can be detected afterwards.
        renderInProgress.put(filePath, pageIndex);
        pdfiumCore.openPage(doc, pageIndex);

        Rect bounds = calculateBounds(renderSize.width, renderSize.height);

        // Draws the whole page into the bitmap at render size; the final false leaves annotations
        // out.
        pdfiumCore.renderPageBitmap(doc, bitmap, pageIndex, bounds.left, bounds.top,
                bounds.width(), bounds.height(), false);

        // a render removed from the in-progress map meanwhile counts as cancelled
        if (!renderInProgress.containsKey(filePath)) {
            return null;
        } else {
            renderInProgress.remove(filePath);
        }

        try {
            // Skips writing if the file appeared since the first check.
            if (!fileOut.exists()) {
                writeBitmapAsJpg(bitmap, fileOut, 90);
            }
        } catch (IOException e) {
            // The IOException message is rewrapped, and render rejects with it.
            throw new Exception(e.getMessage());
        } finally {
            // The bitmap's pixels are released whether or not the write succeeded.
            bitmap.recycle();
        }

        return fileOut.getAbsolutePath();
    }

    /**
     * The matrix is the identity, so the result is simply 0, 0, width, height: 600 by 800 maps to
     * Rect(0, 0, 600, 800).
     */
    private Rect calculateBounds(int pageWidth, int pageHeight) {
        Matrix matrix = new Matrix();
        matrix.reset();
        matrix.postTranslate(0, 0);
        matrix.postScale(1, 1);

        RectF mappedRect = new RectF();
        Rect roundedRect = new Rect();

        mappedRect.set(0, 0, pageWidth, pageHeight);
        matrix.mapRect(mappedRect);
        mappedRect.round(roundedRect);

        return roundedRect;
    }

    /**
     * Writes to a sibling file ending in "~" and then renames it, so the final path never holds a
     * partly written JPEG; returns the rename result, which doRender ignores.
     */
    private boolean writeBitmapAsJpg(Bitmap bitmap, File file, int quality) throws IOException {
        File tmpFile = getTmpFile(file);
        FileOutputStream fileOut = new FileOutputStream(tmpFile.getAbsolutePath());
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOut);
        fileOut.close();
        return tmpFile.renameTo(file);
    }

    private File getTmpFile(File file) {
        return new File(file.getPath() + "~");
    }

    /**
     * Fills the placeholders in the configured pattern: "%PAGE_NUM%-%SIZE%.%FORMAT%" with page 3,
     * size "x2" and format "jpg" gives "3-x2.jpg" inside cacheDir.
     */
    private String getCacheFilename(int page, String size, String cacheDir) {
        String filename = config.getString(C_CACHE_PATTERN).replace("%PAGE_NUM%", page + "")
                .replace("%SIZE%", size).replace("%FORMAT%", config.getString(C_CACHE_FORMAT));
        return cacheDir + File.separator + filename;
    }

    /**
     * Mutable width and height pair in pixels, used for both bounding and render sizes.
     */
    private class Size {
        public int width;
        public int height;
    }

    /**
     * A size that names a configured thumbnail uses that entry's width and height. Otherwise the
     * size is read as a multiplier on the screen's longer side in density-independent pixels,
     * giving a square box.
     */
    private Size getBoundingSize(String size) {
        ReadableMap thumbSizes = config.getMap(C_THUMB_SIZES);
        ReadableMap customSize = null;
        try {
            // A missing or unreadable entry leaves customSize null, so the size string is parsed
            // instead.
            customSize = thumbSizes.getMap(size);
        } catch (Exception e) {
        }

        Size boundingSize = new Size();

        if (customSize != null) {
            boundingSize.width = customSize.getInt(C_WIDTH);
            boundingSize.height = customSize.getInt(C_HEIGHT);
        } else {
            // Every "x" is stripped before parsing, so "x1.5" becomes 1.5; a string that is still
            // not a number throws, and render rejects the promise.
            Float sizeFloat = Float.parseFloat(size.replace("x", ""));
            DisplayMetrics dm = getCurrentActivity().getResources().getDisplayMetrics();
            // For a 1080 by 1920 pixel screen at density 3, the longer side is 640; with 1.5 that
            // gives a 960 by 960 box.
            boundingSize.width = boundingSize.height =
                    Math.round(Math.max((dm.widthPixels / dm.density), (dm.heightPixels / dm.density))
                            * sizeFloat);
        }

        return boundingSize;
    }

    /**
     * Scales the page to fit the bounding box, matching its long side to the box's long side and
     * its short side to the box's short side. The smaller of the two ratios wins, so the result
     * fits whatever the page's orientation.
     */
    private Size getRenderSize(PdfDocument doc, int pageIndex, Size boundingSize) {
        PdfiumCore pdfiumCore = getPdfiumCore();

        pdfiumCore.openPage(doc, pageIndex);
        float pageWidth = pdfiumCore.getPageWidth(doc, pageIndex);
        float pageHeight = pdfiumCore.getPageHeight(doc, pageIndex);

        // A 960 by 960 box and a 612 by 792 page give min(960/792, 960/612) = 1.212, so 742 by
        // 960. A 400 by 300 box with a 300 by 400 page gives ratio 1.
        float scaleRatio = Math.min(
                Math.max(boundingSize.width, boundingSize.height) / Math.max(pageWidth, pageHeight),
                Math.min(boundingSize.width, boundingSize.height) / Math.min(pageWidth, pageHeight));

        Size renderSize = new Size();
        renderSize.width = Math.round(pageWidth * scaleRatio);
        renderSize.height = Math.round(pageHeight * scaleRatio);

        return renderSize;
    }

    /**
     * Percent-decodes the URL path as UTF-8, so "/a/my%20doc.pdf" becomes "/a/my doc.pdf" (a "+"
     * also becomes a space); returns null if decoding fails.
     */
    private static String getPathFromUrl(URL documentUrl) {
        try {
            return URLDecoder.decode(documentUrl.getPath(), "UTF-8");
        } catch (Exception err) {
            return null;
        }
    }

    /**
     * Opens the file read-only and hands the descriptor to Pdfium; a missing file throws from open
     * before Pdfium is involved.
     */
    private PdfDocument getDocumentForURL(URL documentUrl, String password) throws IOException {
        String path = getPathFromUrl(documentUrl);
        if (path == null) {
            throw new IOException("Not found");
        }

        File file = new File(path);
        ParcelFileDescriptor pfd =
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

        PdfiumCore pdfiumCore = getPdfiumCore();
        try {
            return pdfiumCore.newDocument(pfd, password);
        } catch (IOException e) {
            // A file that cannot be opened leaves no document to close the descriptor with.
            pfd.close();
            throw e;
        }
    }

    void closeDocument(PdfDocument doc) {
        getPdfiumCore().closeDocument(doc);
    }

    /**
     * Created lazily with the application's screen density and then reused by every call on every
     * pool thread.
     */
    private PdfiumCore getPdfiumCore() {
        if (pdfiumCore == null) {
            pdfiumCore = new PdfiumCore(reactContext.getResources().getDisplayMetrics().densityDpi);
        }

        return pdfiumCore;
    }

    /**
     * Copies src into dst in 1 KB chunks until read reports no more bytes, then closes both
     * streams.
     */
    private void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    private WritableMap readMetaCache(File file) throws IOException, ClassNotFoundException {
        return null;
    }

    private void writeMetaCache(File file, WritableMap meta) throws JSONException, IOException {
    }

    /**
     * JavaScript reaches this module under this name.
     */
    @Override
    public String getName() {
        return "SHWPDFManager";
    }
}
