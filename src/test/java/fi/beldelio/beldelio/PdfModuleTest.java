/*
 * Drives SHWPDFManager on a two-page PDF that TestPdf writes into a fresh temporary folder before
 * each test, passed as a file URL. The tests read document and page facts and the outline, check
 * that bad pages and files reject once, render pages into the cache set up by configure, and hold
 * a render in the queue by taking the module's lock through reflection so it can be cancelled.
 */
package fi.beldelio.beldelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import fi.beldelio.beldelio.pdf.SHWPDFModule;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** SHWPDFManager's facts and page images, on a PDF made for the test. */
public class PdfModuleTest extends AppTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String pdf;

    @Before
    public void makePdf() throws Exception {
        pdf = "file://" + TestPdf.make(tmp.newFile("doc.pdf")).getPath();
    }

    @Test
    public void metaGivesThePageCountAPageSizeAndTheOutline() throws Exception {
        assertEquals(2, ((ReadableMap) call("SHWPDFManager", "getMeta", pdf, "").resolved()).getInt("pageCount"));

        // 400x200 pt at the test's 160 dpi
        ReadableMap size = ((ReadableMap) call("SHWPDFManager", "getPageMeta", pdf, "", 2).resolved()).getMap("size");
        // 400 * 160 / 72 = 888.9 and 200 * 160 / 72 = 444.4, asserted as 889 and 444; page numbers
        // here start at 1.
        assertEquals(889, size.getDouble("width"), 0);
        assertEquals(444, size.getDouble("height"), 0);

        ReadableArray outline = (ReadableArray) call("SHWPDFManager", "getOutline", pdf, "").resolved();
        assertEquals(1, outline.size());
        ReadableMap intro = outline.getMap(0);
        assertEquals("Intro", intro.getString("title"));
        // Outline pages count from 1 as well, and an entry with no link gives an empty uri.
        assertEquals(1, intro.getInt("page"));
        assertEquals("", intro.getString("uri"));
        ReadableMap detail = intro.getArray("children").getMap(0);
        assertEquals("Detail", detail.getString("title"));
        assertEquals(2, detail.getInt("page"));
        // A leaf has no children key at all, not an empty array.
        assertFalse(detail.toHashMap().containsKey("children"));

        // An encrypted copy that getMeta must open when given the user password.
        File locked = tmp.newFile("locked.pdf");
        try (PDDocument doc = Loader.loadPDF(new File(pdf.substring(7)))) {
            doc.protect(new StandardProtectionPolicy("owner", "secret", new AccessPermission()));
            doc.save(locked);
        }
        assertEquals(2, ((ReadableMap) call("SHWPDFManager", "getMeta", "file://" + locked, "secret").resolved()).getInt("pageCount"));
    }

    @Test
    public void invalidPagesAndMissingOrBrokenFilesReject() throws Exception {
        // Pages 3 and 0 both lie outside pages 1 and 2.
        assertEquals("E_META_ERROR: Invalid page number", call("SHWPDFManager", "getPageMeta", pdf, "", 3).rejected());
        assertEquals("E_META_ERROR: Invalid page number", call("SHWPDFManager", "getPageMeta", pdf, "", 0).rejected());
        // configure runs before renderPage so its settings are in place when the page is checked.
        configure();
        assertEquals("E_RENDER_ERROR: Invalid page number", call("SHWPDFManager", "renderPage", pdf, "", 3, "small").rejected());

        File broken = tmp.newFile("broken.pdf");
        Files.write(broken.toPath(), "not a pdf".getBytes());
        // Both a missing path and a file that is not a PDF must reject, and settlements catches
        // any second resolve or reject.
        for (String file : new String[]{pdf + ".missing", "file://" + broken}) {
            for (String method : new String[]{"getMeta", "getOutline"}) {
                JsPromise promise = call("SHWPDFManager", method, file, "");
                String reason = promise.rejected();
                assertTrue(method + ": " + reason, reason.startsWith("E_META_ERROR"));
                assertEquals(method, 1, promise.settlements);
            }
        }
    }

    private void configure() throws Exception {
        // As the asserts below show, images go into a folder named after the PDF file inside
        // thumbs, next to the PDF, and are named by the pattern; small fits into 100x100.
        call("SHWPDFManager", "configure", new JSONObject("{cacheDir: 'thumbs', cacheFormat: 'jpg',"
                + " cachePattern: 'page-%PAGE_NUM%-%SIZE%.%FORMAT%', thumbSizes: {small: {width: 100, height: 100}}}"));
    }

    private String render(String pdf, int page, String size) throws Exception {
        String uri = (String) call("SHWPDFManager", "renderPage", pdf, "", page, size).resolved();
        // The URI carries ?id= with the document URL, the page and the size name; the path is
        // returned without scheme or query.
        assertEquals("?id=" + pdf + "-" + page + size, uri.substring(uri.indexOf('?')));
        return uri.substring("file://".length(), uri.indexOf('?'));
    }

    @Test
    public void aPageIsDrawnIntoAJpegInTheCacheFolderAtTheNamedOrScreenSize() throws Exception {
        configure();

        String small = render(pdf, 1, "small");
        assertEquals(tmp.getRoot() + "/thumbs/doc.pdf/page-1-small.jpg", small);
        Bitmap image = BitmapFactory.decodeFile(small);
        // Fitted into 100x100 with aspect kept: page 1 is taller than wide, so height 100 and
        // width 67.
        assertEquals(67, image.getWidth());
        assertEquals(100, image.getHeight());
        // Red differs between the upper and lower half of the image, so page content was drawn
        // rather than a blank sheet.
        assertTrue(Color.red(image.getPixel(15, 25)) < 60);
        assertTrue(Color.red(image.getPixel(15, 75)) > 200);

        // twice the screen's longer side: 470 dp
        Bitmap twice = BitmapFactory.decodeFile(render(pdf, 2, "2x"));
        // 2x is not among thumbSizes; the width is 940 and the height keeps page 2's 889 by 444
        // aspect: 940 * 444 / 889 = 469.47, giving 469.
        assertEquals(940, twice.getWidth());
        assertEquals(469, twice.getHeight());

        // The cached file is overwritten, so getting it back unchanged shows the second request
        // did not draw again.
        Files.write(new File(small).toPath(), "cached".getBytes());
        assertEquals(small, render(pdf, 1, "small"));
        assertEquals("cached", new String(Files.readAllBytes(new File(small).toPath())));

        // another document in the same folder gets its own image
        String other = "file://" + TestPdf.make(tmp.newFile("other.pdf")).getPath();
        assertEquals(tmp.getRoot() + "/thumbs/other.pdf/page-1-small.jpg", render(other, 1, "small"));
    }

    @Test
    public void aCancelledQueuedRenderRejectsOnceThenDrawsAgain() throws Exception {
        configure();
        File image = new File(tmp.getRoot(), "thumbs/doc.pdf/page-1-small.jpg");
        // Renders run one at a time under this lock: holding it keeps the render queued.
        Field lock = SHWPDFModule.class.getDeclaredField("cancelledRenders");
        lock.setAccessible(true);
        JsPromise skipped;
        synchronized (lock.get(host.getNativeModule("SHWPDFManager"))) {
            skipped = call("SHWPDFManager", "renderPage", pdf, "", 1, "small");
            // The cancel resolves while the test still holds the lock, so cancelRender must not
            // wait for it.
            assertEquals(true, call("SHWPDFManager", "cancelRender", pdf, 1, "small").resolved());
        }
        // Once released, the queued render finds the cancel and rejects without writing the image.
        assertEquals("E_RENDER_CANCELLED: Cancelled", skipped.rejected());
        assertFalse(image.exists());

        // The skipped render used up the cancel, so this request draws.
        render(pdf, 1, "small");
        assertTrue(image.exists());

        // a cancel after the render finished leaves the next request alone
        call("SHWPDFManager", "cancelRender", pdf, 1, "small").resolved();
        // render asserts a resolved URI, so a cancel left over would fail here.
        render(pdf, 1, "small");
    }
}
