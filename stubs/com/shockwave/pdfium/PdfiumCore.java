// A small replacement for the native pdfium renderer that hands the work to Apache PDFBox:
// opening, page count and sizes, outline, links and drawing into an Android bitmap.
package com.shockwave.pdfium;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens and draws PDFs; sizes are in pixels at the density given to the constructor (72 dpi is
 * one pixel per point). PDFBox failures in the methods without a throws clause come out as
 * UncheckedIOException.
 */
public class PdfiumCore {
    private final int densityDpi;

    /**
     * This stub takes the density in dots per inch, while pdfium-android's PdfiumCore takes a
     * Context and reads the density from its display metrics.
     */
    public PdfiumCore(int densityDpi) {
        this.densityDpi = densityDpi;
    }

    /**
     * Reads the whole file and closes the descriptor; a file that is not a PDF, or a wrong
     * password, throws IOException.
     */
    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        byte[] bytes;
        // The descriptor is read fully and closed here, while pdfium-android keeps it with the
        // document and closes it in closeDocument.
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd)) {
            bytes = in.readAllBytes();
        }
        return new PdfDocument(Loader.loadPDF(bytes, password == null ? "" : password));
    }

    public int getPageCount(PdfDocument doc) {
        return doc.document.getNumberOfPages();
    }

    /**
     * Nothing to open with PDFBox; returns the index.
     */
    public long openPage(PdfDocument doc, int pageIndex) {
        // pdfium-android returns a native page pointer here instead.
        return pageIndex;
    }

    public int getPageWidth(PdfDocument doc, int pageIndex) {
        // This works here without openPage, while pdfium-android gives 0 for a page that was not
        // opened.
        return Math.round(cropBox(doc, pageIndex).getWidth() * scale());
    }

    public int getPageHeight(PdfDocument doc, int pageIndex) {
        return Math.round(cropBox(doc, pageIndex).getHeight() * scale());
    }

    /**
     * Draws the page scaled to drawSizeX x drawSizeY with its top-left corner at startX, startY
     * of the bitmap, over what the bitmap holds; only the part inside the bitmap is rendered.
     */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX,
            int startY, int drawSizeX, int drawSizeY, boolean renderAnnot) {
        int left = Math.max(startX, 0);
        int top = Math.max(startY, 0);
        int width = Math.min(startX + drawSizeX, bitmap.getWidth()) - left;
        int height = Math.min(startY + drawSizeY, bitmap.getHeight()) - top;
        if (width <= 0 || height <= 0) {
            return;
        }
        PDRectangle crop = cropBox(doc, pageIndex);
        BufferedImage page = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = page.createGraphics();
        // PDFBox clears the page area with the background colour first: keep it transparent.
        graphics.setBackground(new Color(0, 0, 0, 0));
        graphics.translate(startX - left, startY - top);
        doc.renderer.setAnnotationsFilter(annotation -> renderAnnot);
        try {
            doc.renderer.renderPageToGraphics(pageIndex, graphics, drawSizeX / crop.getWidth(),
                    drawSizeY / crop.getHeight());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            graphics.dispose();
        }
        // The page is blended over the bitmap's pixels here rather than by an Android Canvas.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, left, top, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        graphics = image.createGraphics();
        graphics.drawImage(page, 0, 0, null);
        graphics.dispose();
        image.getRGB(0, 0, width, height, pixels, 0, width);
        bitmap.setPixels(pixels, 0, width, left, top, width, height);
    }

    /**
     * The document outline; empty when the document has none.
     */
    public List<PdfDocument.Bookmark> getTableOfContents(PdfDocument doc) {
        try {
            PDOutlineNode outline = doc.document.getDocumentCatalog().getDocumentOutline();
            return outline == null ? new ArrayList<>() : bookmarks(doc, outline);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private List<PdfDocument.Bookmark> bookmarks(PdfDocument doc, PDOutlineNode node)
            throws IOException {
        List<PdfDocument.Bookmark> list = new ArrayList<>();
        for (PDOutlineItem item : node.children()) {
            PDPage page = item.findDestinationPage(doc.document);
            PDAction action = item.getAction();
            list.add(new PdfDocument.Bookmark(item.getTitle(),
                    page == null ? -1 : doc.document.getPages().indexOf(page),
                    action instanceof PDActionURI ? ((PDActionURI) action).getURI() : null,
                    bookmarks(doc, item)));
        }
        return list;
    }

    /**
     * The page's link annotations, bounds in page pixels with a top-left origin.
     */
    public List<PdfDocument.Link> getPageLinks(PdfDocument doc, int pageIndex) {
        try {
            PDDocumentCatalog catalog = doc.document.getDocumentCatalog();
            PDRectangle crop = cropBox(doc, pageIndex);
            float s = scale();
            List<PdfDocument.Link> links = new ArrayList<>();
            for (PDAnnotation annotation : doc.document.getPage(pageIndex).getAnnotations()) {
                if (!(annotation instanceof PDAnnotationLink)) {
                    continue;
                }
                PDAnnotationLink link = (PDAnnotationLink) annotation;
                PDAction action = link.getAction();
                PDDestination destination = link.getDestination();
                if (destination == null && action instanceof PDActionGoTo) {
                    destination = ((PDActionGoTo) action).getDestination();
                }
                if (destination instanceof PDNamedDestination) {
                    destination = catalog.findNamedDestinationPage((PDNamedDestination) destination);
                }
                int target = destination instanceof PDPageDestination
                        ? ((PDPageDestination) destination).retrievePageNumber() : -1;
                PDRectangle r = link.getRectangle();
                // These bounds are already in pixels with a top-left origin, while
                // pdfium-android's getPageLinks returns page coordinates that callers convert with
                // mapRectToDevice.
                RectF bounds = new RectF((r.getLowerLeftX() - crop.getLowerLeftX()) * s,
                        (crop.getUpperRightY() - r.getUpperRightY()) * s,
                        (r.getUpperRightX() - crop.getLowerLeftX()) * s,
                        (crop.getUpperRightY() - r.getLowerLeftY()) * s);
                links.add(new PdfDocument.Link(bounds,
                        target < 0 ? null : new PdfDocument.Link.Dest(target),
                        action instanceof PDActionURI
                                ? new PdfDocument.Link.Action(((PDActionURI) action).getURI())
                                : null));
            }
            return links;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void closeDocument(PdfDocument doc) {
        try {
            doc.document.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private float scale() {
        return densityDpi / 72f;
    }

    private PDRectangle cropBox(PdfDocument doc, int pageIndex) {
        return doc.document.getPage(pageIndex).getCropBox();
    }
}
