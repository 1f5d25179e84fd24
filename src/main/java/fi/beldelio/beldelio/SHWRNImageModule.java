/*
 * Resizes or square-crops image files for JavaScript callers, working off the UI thread on a fixed
 * pool of worker threads. Each job turns a URL into a decoded local path and decodes the file with
 * power-of-two subsampling close to the target size. It then scales the image to keep its aspect
 * ratio, crops it to a centered square for crop jobs, and writes the result to a new file. The job
 * settles its promise with the save result or rejects it on error. Intermediate bitmaps are
 * recycled as soon as the next stage has replaced them.
 */
package fi.beldelio.beldelio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SHWRNImageModule extends ReactContextBaseJavaModule {

    private final ReactApplicationContext reactContext;
    /**
     * Read once when the class loads, so it fixes the pool size for the life of the process.
     */
    private static int NUMBER_OF_CORES =
            Runtime.getRuntime().availableProcessors();
    private static final int KEEP_ALIVE_TIME = 1;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    /**
     * Unbounded, and shared with cancellAll, which clears it. Jobs wait here whenever every worker
     * thread is busy.
     */
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
    /**
     * Core and maximum sizes are equal and core timeout is not enabled, so the pool never shrinks
     * and the keep-alive time has no effect.
     */
    private final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
            NUMBER_OF_CORES,       // Initial pool size
            NUMBER_OF_CORES,       // Max pool size
            KEEP_ALIVE_TIME,
            KEEP_ALIVE_TIME_UNIT,
            queue);


    public SHWRNImageModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "SHWRNImageManager";
    }

    @ReactMethod
    public void resizeToMax(final String url, final String targetUrl, final Integer maxWidth, final Integer maxHeight, final Promise promise) {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                Log.v("SHWRNImageModule", "resizeToMax url " + url);
                // Both bounds get the larger side, so subsampling leaves the decoded image at or
                // above the target box and resize does the exact scaling.
                int maxDimension = Math.max(maxWidth, maxHeight);
                Bitmap tempBitmap = null;
                Bitmap resizedBitmap = null;
                try {
                    // Only the URL's path is used, so the URL must name a local file.
                    tempBitmap = decodeSampledBitmap(new URL(url), maxDimension, maxDimension);

                    if (!isValidBitmap(tempBitmap)) {
                        throw new Exception("File is not a valid image");
                    }

                    // Fits inside maxWidth by maxHeight. For example, a 1000x500 image with bounds
                    // 200x300 scales by min(0.2, 0.6) = 0.2 to 200x100.
                    resizedBitmap = resize(tempBitmap, maxWidth, maxHeight);

                    // createScaledBitmap returns its source when the size already matches, and
                    // recycling it then would free the result as well.
                    if (!resizedBitmap.equals(tempBitmap)) {
                        tempBitmap.recycle();
                    }

                    // A target that already exists, or that cannot be created, gives false, and
                    // the promise resolves with false rather than rejecting.
                    boolean saved = saveBitmap(resizedBitmap, targetUrl);

                    resizedBitmap.recycle();

                    promise.resolve(saved);

                } catch (Exception e) {
                    // The isRecycled checks skip bitmaps already freed in the try block, including
                    // when resized and temp are the same object.
                    if (tempBitmap != null && !tempBitmap.isRecycled()) {
                        tempBitmap.recycle();
                    }
                    if (resizedBitmap != null && !resizedBitmap.isRecycled()) {
                        resizedBitmap.recycle();
                    }
                    Log.v("SHWRNImageModule error", e.getMessage());
                    promise.reject("image_read_error", e.getMessage());
                }
            }
        });
    }

    @ReactMethod
    public void crop(final String url, final String targetUrl, final Integer width, final Integer height, final Promise promise) {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                Log.v("SHWRNImageModule", "crop url " + url);
                int maxDimension = Math.max(width, height);
                Bitmap tempBitmap = null;
                Bitmap resizedBitmap = null;
                Bitmap croppedBitmap = null;
                try {
                    tempBitmap = decodeSampledBitmap(new URL(url), maxDimension, maxDimension);

                    if (!isValidBitmap(tempBitmap)) {
                        throw new Exception("File is not a valid image");
                    }

                    int originalWidth = tempBitmap.getWidth();
                    int originalHeight = tempBitmap.getHeight();

                    // Picks the scale that makes the image just cover width by height. For a
                    // 1000x500 image and 200x200, the scales are 5 and 2.5, so newWidth is 400,
                    // newHeight is 200 and side is 400.
                    float widthScale = (float)originalWidth / width;
                    float heightScale = (float)originalHeight / height;
                    float minScale = Math.min(widthScale, heightScale);
                    float newWidth = originalWidth / minScale;
                    float newHeight = originalHeight / minScale;
                    float side = Math.max(newWidth, newHeight);

                    // With side as both bounds, resize keeps the aspect ratio. In the example it
                    // gives 400x200, whose shorter side equals the smaller target.
                    resizedBitmap = resize(tempBitmap, side, side);

                    if (!resizedBitmap.equals(tempBitmap)) {
                        tempBitmap.recycle();
                    }

                    // The example's 400x200 becomes a centered 200x200.
                    croppedBitmap = cropBitmap(resizedBitmap);

                    if (!croppedBitmap.equals(resizedBitmap)) {
                        resizedBitmap.recycle();
                    }

                    boolean saved = saveBitmap(croppedBitmap, targetUrl);

                    croppedBitmap.recycle();

                    promise.resolve(saved);

                } catch (Exception e) {
                    if (tempBitmap != null && !tempBitmap.isRecycled()) {
                        tempBitmap.recycle();
                    }
                    if (resizedBitmap != null && !resizedBitmap.isRecycled()) {
                        resizedBitmap.recycle();
                    }
                    if (croppedBitmap != null && !croppedBitmap.isRecycled()) {
                        croppedBitmap.recycle();
                    }
                    Log.v("SHWRNImageModule error", e.getMessage());
                    promise.reject("image_read_error", e.getMessage());
                }
            }
        });
    }

    @ReactMethod
    public void cancellAll() {
        Log.v("SHWRNImageModule", "cancellAll");
        // Drops only jobs still waiting in the queue. Jobs already running finish and settle their
        // promises.
        queue.clear();
    }

    /**
     * Returns false when the path cannot be decoded from the URL.
     */
    private boolean fileExists(String url) throws Exception {
        URL inputUrl = new URL(url);
        String path = getPathFromUrl(inputUrl);
        if (path != null) {
            File file = new File(path);
            return file.exists();
        }
        return false;
    }

    private Bitmap resize(Bitmap bitmap, float maxWidth, float maxHeight) {
        int inWidth = bitmap.getWidth();
        int inHeight = bitmap.getHeight();

        // The smaller ratio keeps both sides within bounds. The int casts truncate, and a side
        // that truncates to 0 makes createScaledBitmap throw, which lands in the caller's catch.
        float widthScale = maxWidth / inWidth;
        float heightScale = maxHeight / inHeight;
        float minScale = Math.min(widthScale, heightScale);

        int outWidth = (int) (inWidth * minScale);
        int outHeight = (int) (inHeight * minScale);

        // Filtering is off, so pixels are sampled without smoothing.
        return Bitmap.createScaledBitmap(bitmap, outWidth, outHeight, false);
    }

    private boolean isValidBitmap(Bitmap bitmap) {
        // A failed decode returns null, and a zero-sized result is rejected as well.
        return bitmap != null && bitmap.getWidth() != 0 && bitmap.getHeight() != 0;
    }

    private Bitmap loadBitmap(String url) throws Exception {
        URL inputUrl = new URL(url);
        String path = getPathFromUrl(inputUrl);
        if (path != null) {
            // Decodes at full size with no subsampling, and gives null when the file cannot be
            // decoded.
            return BitmapFactory.decodeFile(path);
        }
        return null;
    }

    private boolean saveBitmap(Bitmap bitmap, String url) throws Exception {
        URL inputUrl = new URL(url);
        String path = getPathFromUrl(inputUrl);
        if (path != null) {
            Log.v("SHWRNImageModule", "saveBitmap " + path);
            File file = new File(path);
            // Existing files are never overwritten; the method returns false instead.
            if (!file.exists()) {
                if (file.createNewFile()) {
                    FileOutputStream out = new FileOutputStream(file);
                    boolean result;
                    String fileExtension = getFileExtension(file);
                    // The match is exact and case-sensitive, so only "png" gives lossless PNG,
                    // whose quality argument is ignored; every other name is saved as JPEG at
                    // quality 90.
                    if (fileExtension.equals("png")) {
                        result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } else {
                        result = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    }
                    out.flush();
                    out.close();
                    return result;
                }
            } else {
                Log.v("SHWRNImageModule", "file exists " + path);
            }
        }
        return false;
    }

    private String getFileExtension(File file) {
        String fileName = file.getName();
        String extension = "";

        try {
            // With no dot, lastIndexOf gives -1, so the whole name is returned; "photo" yields
            // "photo" and is saved as JPEG.
            extension = fileName.substring(fileName.lastIndexOf(".") + 1);
        } catch (Exception e) {
            extension = "";
        }

        return extension;
    }

    private Bitmap cropBitmap(Bitmap bitmap) {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if (height == width) {
            // The input itself is returned here, which is why callers compare identity before
            // recycling.
            return bitmap;
        }

        int cropX = 0;
        int cropY = 0;
        int newSide = 0;

        if (width < height) {
            newSide = width;
            cropX = 0;
            // A negative offset shifts the source up so its middle shows. For 200x400, cropY is
            // -100, so rows 100 to 299 fill the 200x200 square.
            cropY = 0 - (height - width) / 2;
        } else {
            newSide = height;
            cropX = 0 - (width - height) / 2;
            cropY = 0;
        }

        // The output is always ARGB_8888, whatever the source's config.
        Bitmap squareCroppedBitmap = Bitmap.createBitmap(newSide, newSide, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(squareCroppedBitmap);
        canvas.drawBitmap(bitmap, cropX, cropY, null);
        return squareCroppedBitmap;
    }

    private static String getPathFromUrl(URL url) {
        try {
            return URLDecoder.decode(url.getPath(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static Bitmap decodeSampledBitmap(URL inputUrl,
                                                         int reqWidth, int reqHeight) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only reads the dimensions into options, without allocating pixels.
        options.inJustDecodeBounds = true;
        String path = getPathFromUrl(inputUrl);
        if (path == null) {
            return null;
        }
        BitmapFactory.decodeFile(path, options);


        // The sample size is a power of two, and the second pass decodes the pixels at that
        // reduced size.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Doubles while both halved sides still reach the request. For 4000x3000 against
            // 1000x1000, halves are 2000x1500, so 1 becomes 2 and stops at 750 < 1000, giving
            // about 2000x1500 pixels.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
}
