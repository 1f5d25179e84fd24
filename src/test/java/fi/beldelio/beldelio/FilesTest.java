/*
 * Runs AssetModule and SHWRNImageManager methods through call on real files in a temporary folder
 * and checks the files and results they leave. The helpers write and read back UTF-8 text, draw
 * test images and save them as PNG file URLs, and read a file's first two bytes. Each assert waits
 * on the call's JsPromise, so a rejection arrives as its reason string and a resolve as its value.
 */
package fi.beldelio.beldelio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AssetModule's chunk files and SHWRNImageManager's images, on real files. */
public class FilesTest extends AppTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String name, String text) throws Exception {
        // newFile fails if the name already exists; the folder and its files go away after each
        // test.
        File file = tmp.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void chunksAreJoinedInOrderBesideTheFirst() throws Exception {
        File first = write("part1", "Hello, ");
        File second = write("part2", "world");

        // The chunk paths travel as one list, which becomes a nested JSON array.
        Object path = call("AssetModule", "combineChunkFiles",
                Arrays.asList(first.getPath(), second.getPath())).resolved();

        assertEquals(first.getPath() + "_combined", path);
        assertEquals("Hello, world", read(first.getPath() + "_combined"));
        // no chunk is left open (Linux lists this process's open files in /proc/self/fd)
        for (File fd : new File("/proc/self/fd").listFiles()) {
            // Each fd entry is resolved to the file it points at, so a first chunk still open
            // would match.
            assertFalse(fd.getCanonicalFile().equals(first.getCanonicalFile()));
        }
    }

    @Test
    public void aMissingChunkRejects() throws Exception {
        File first = write("part1", "Hello");
        // A path in the test folder that was never created.
        String missing = new File(tmp.getRoot(), "part2").getPath();

        String reason = call("AssetModule", "combineChunkFiles",
                Arrays.asList(first.getPath(), missing)).rejected();

        assertTrue(reason, reason.contains("FileNotFoundException"));
    }

    @Test
    public void bothSplitsWriteTheByteRangeToANewFileInTheFolder() throws Exception {
        File source = write("in.bin", "0123456789");
        File dir = tmp.newFolder("chunks");

        for (String method : Arrays.asList("splitFile", "splitFileOLD")) {
            // Start 3 and end 8 pick bytes 3 to 7 of 0123456789, which is 34567, so the end index
            // is exclusive.
            String path = (String) call("AssetModule", method, source.getPath(), dir.getPath(), 3, 8).resolved();

            // Each method must write into the given folder, under a name it picks itself.
            assertEquals(method, dir, new File(path).getParentFile());
            assertEquals(method, "34567", read(path));
        }
        // Two files show the two methods did not reuse one name.
        assertEquals(2, dir.list().length);
    }

    @Test
    public void splittingAMissingFileRejects() throws Exception {
        String missing = new File(tmp.getRoot(), "none.bin").getPath();

        for (String method : Arrays.asList("splitFile", "splitFileOLD")) {
            // The range is valid, so only the missing source can cause the rejection.
            String reason = call("AssetModule", method, missing, tmp.getRoot().getPath(), 0, 4).rejected();

            assertTrue(method + ": " + reason, reason.contains("FileNotFoundException"));
        }
    }

    /** 300x100: red, green and blue thirds. */
    private String stripes() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < colors.length; i++) {
            paint.setColor(colors[i]);
            // Right edges are exclusive, so the thirds meet with no gap: i 1 covers x 100 to 199.
            canvas.drawRect(i * 100, 0, i * 100 + 100, 100, paint);
        }
        return save(bitmap, "stripes.png");
    }

    private String save(Bitmap bitmap, String name) throws Exception {
        File file = new File(tmp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG ignores the quality argument and is lossless, so the pixels read back exactly.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return "file://" + file.getPath();
    }

    private static byte[] head(String url) throws Exception {
        return Arrays.copyOf(Files.readAllBytes(new File(url.substring(7)).toPath()), 2);
    }

    @Test
    public void resizeFitsTheImageIntoTheBoxAsJpegOrPng() throws Exception {
        String image = stripes();
        String jpeg = "file://" + tmp.getRoot() + "/small.jpg";
        String png = "file://" + tmp.getRoot() + "/small.png";

        // Same box for both targets; only the target's extension differs.
        assertEquals(true, call("SHWRNImageManager", "resizeToMax", image, jpeg, 60, 60).resolved());
        assertEquals(true, call("SHWRNImageManager", "resizeToMax", image, png, 60, 60).resolved());

        Bitmap resized = BitmapFactory.decodeFile(png.substring(7));
        // 300x100 into 60x60: the width limits, scale 0.2, giving 60x20.
        assertEquals(60, resized.getWidth());
        assertEquals(20, resized.getHeight());
        // x 5 is in the first fifth, red, and x 55 in the last, blue; the PNG is decoded because
        // it keeps exact colours.
        assertEquals(Color.RED, resized.getPixel(5, 10));
        assertEquals(Color.BLUE, resized.getPixel(55, 10));
        // The leading bytes show each file was encoded in the format its extension names, not only
        // named so.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, head(jpeg));
        assertArrayEquals(new byte[]{(byte) 0x89, 'P'}, head(png));
    }

    @Test
    public void cropKeepsTheCentreSquareAtTheAskedSize() throws Exception {
        String target = "file://" + tmp.getRoot() + "/square.png";

        // The centre 100x100 of the 300x100 image is the green third, scaled to 50x50.
        assertEquals(true, call("SHWRNImageManager", "crop", stripes(), target, 50, 50).resolved());

        Bitmap square = BitmapFactory.decodeFile(target.substring(7));
        assertEquals(50, square.getWidth());
        assertEquals(50, square.getHeight());
        // Points near both corners are green, so no red or blue edge from the outer thirds came
        // in.
        assertEquals(Color.GREEN, square.getPixel(2, 2));
        assertEquals(Color.GREEN, square.getPixel(47, 47));
    }

    @Test
    public void anExistingTargetResolvesFalseAndAFileThatIsNoImageRejects() throws Exception {
        File existing = write("taken.jpg", "keep");
        File text = write("text.png", "not an image");

        for (String method : Arrays.asList("resizeToMax", "crop")) {
            // An existing target is left untouched and the call resolves false instead of
            // rejecting.
            assertEquals(method, false,
                    call("SHWRNImageManager", method, stripes(), "file://" + existing, 40, 40).resolved());
            assertEquals(method, "keep", read(existing.getPath()));

            // The text file's name ends in .png but decoding it fails, so the call rejects.
            String reason = call("SHWRNImageManager", method, "file://" + text,
                    "file://" + tmp.getRoot() + "/" + method + ".jpg", 40, 40).rejected();
            assertTrue(method + ": " + reason, reason.startsWith("image_read_error"));
        }
    }

    @Test
    public void cancellAllDropsTheCallsStillWaiting() throws Exception {
        // A large image keeps each resize busy while the extra calls still wait.
        Bitmap big = Bitmap.createBitmap(1500, 1500, Bitmap.Config.ARGB_8888);
        big.eraseColor(Color.GRAY);
        String image = save(big, "big.png");
        // The test counts on one worker per processor: the first cores calls run at once and the
        // last two queue.
        int cores = Runtime.getRuntime().availableProcessors();

        List<JsPromise> calls = new ArrayList<>();
        for (int i = 0; i < cores + 2; i++) {
            calls.add(call("SHWRNImageManager", "resizeToMax", image,
                    "file://" + tmp.getRoot() + "/out" + i + ".jpg", 1000, 1000));
        }
        // Given an empty argument array and no promise; it must drop queued work but let running
        // resizes and later calls finish.
        host.callMethod("SHWRNImageManager", "cancellAll", "[]", null);
        JsPromise after = call("SHWRNImageManager", "resizeToMax", image,
                "file://" + tmp.getRoot() + "/after.jpg", 10, 10);

        assertEquals(true, after.resolved());
        for (int i = 0; i < cores; i++) {
            assertEquals(true, calls.get(i).resolved());
        }
        for (int i = cores; i < cores + 2; i++) {
            // A dropped call never settles, so await returns false after one second.
            assertFalse("call " + i + " ran", calls.get(i).await(1));
        }
    }
}
