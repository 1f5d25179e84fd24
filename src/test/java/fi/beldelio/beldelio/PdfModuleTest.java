package fi.beldelio.beldelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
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
        assertEquals(889, size.getDouble("width"), 0);
        assertEquals(444, size.getDouble("height"), 0);

        ReadableArray outline = (ReadableArray) call("SHWPDFManager", "getOutline", pdf, "").resolved();
        assertEquals(1, outline.size());
        ReadableMap intro = outline.getMap(0);
        assertEquals("Intro", intro.getString("title"));
        assertEquals(1, intro.getInt("page"));
        assertEquals("", intro.getString("uri"));
        ReadableMap detail = intro.getArray("children").getMap(0);
        assertEquals("Detail", detail.getString("title"));
        assertEquals(2, detail.getInt("page"));
        assertFalse(detail.toHashMap().containsKey("children"));
    }

    @Test
    public void invalidPagesAndMissingOrBrokenFilesReject() throws Exception {
        assertEquals("E_META_ERROR: Invalid page number", call("SHWPDFManager", "getPageMeta", pdf, "", 3).rejected());
        assertEquals("E_META_ERROR: Invalid page number", call("SHWPDFManager", "getPageMeta", pdf, "", 0).rejected());
        configure();
        assertEquals("E_RENDER_ERROR: Invalid page number", call("SHWPDFManager", "renderPage", pdf, "", 3, "small").rejected());

        File broken = tmp.newFile("broken.pdf");
        Files.write(broken.toPath(), "not a pdf".getBytes());
        for (String file : new String[]{pdf + ".missing", "file://" + broken}) {
            for (String method : new String[]{"getMeta", "getOutline"}) {
                String reason = call("SHWPDFManager", method, file, "").rejected();
                assertTrue(method + ": " + reason, reason.startsWith("E_META_ERROR"));
            }
        }
    }

    private void configure() throws Exception {
        call("SHWPDFManager", "configure", new JSONObject("{cacheDir: 'thumbs', cacheFormat: 'jpg',"
                + " cachePattern: 'page-%PAGE_NUM%-%SIZE%.%FORMAT%', thumbSizes: {small: {width: 100, height: 100}}}"));
    }

    private String render(int page, String size) throws Exception {
        String uri = (String) call("SHWPDFManager", "renderPage", pdf, "", page, size).resolved();
        assertEquals("?id=" + pdf + "-" + page + size, uri.substring(uri.indexOf('?')));
        return uri.substring("file://".length(), uri.indexOf('?'));
    }

    @Test
    public void aPageIsDrawnIntoAJpegInTheCacheFolderAtTheNamedOrScreenSize() throws Exception {
        configure();

        String small = render(1, "small");
        assertEquals(tmp.getRoot() + "/thumbs/page-1-small.jpg", small);
        Bitmap image = BitmapFactory.decodeFile(small);
        assertEquals(67, image.getWidth());
        assertEquals(100, image.getHeight());
        assertTrue(Color.red(image.getPixel(15, 25)) < 60);
        assertTrue(Color.red(image.getPixel(15, 75)) > 200);

        // twice the screen's longer side: 470 dp
        Bitmap twice = BitmapFactory.decodeFile(render(2, "2x"));
        assertEquals(940, twice.getWidth());
        assertEquals(469, twice.getHeight());

        Files.write(new File(small).toPath(), "cached".getBytes());
        assertEquals(small, render(1, "small"));
        assertEquals("cached", new String(Files.readAllBytes(new File(small).toPath())));
    }

    @Test
    public void aCancelledRenderIsSkippedOnceThenDrawsAgain() throws Exception {
        configure();
        assertEquals(true, call("SHWPDFManager", "cancelRender", pdf, 1, "small").resolved());

        JsPromise skipped = call("SHWPDFManager", "renderPage", pdf, "", 1, "small");
        assertFalse(skipped.await(2));
        assertFalse(new File(tmp.getRoot(), "thumbs/page-1-small.jpg").exists());

        render(1, "small");
        assertTrue(new File(tmp.getRoot(), "thumbs/page-1-small.jpg").exists());
    }
}
