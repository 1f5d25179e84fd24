/*
 * Writes a two-page PDF with Apache PDFBox to the given file and returns that same file, so
 * PdfViewTest knows where each colour and link lies. PDF coordinates start at the bottom-left
 * corner with y pointing up, which is why the page's top half starts at y 150.
 */
package fi.beldelio.beldelio;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

import java.io.File;

/**
 * Makes the PDF the tests read: page 1 is 200x300 pt with its top-left quarter black, a link to
 * page 2 over its bottom-right eighth and a link to https://example.com/ just above that; page 2
 * is 400x200 pt; the outline is "Intro" (page 1) with the child "Detail" (page 2).
 */
final class TestPdf {
    static File make(File file) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            PDPage one = new PDPage(new PDRectangle(200, 300));
            PDPage two = new PDPage(new PDRectangle(400, 200));
            doc.addPage(one);
            doc.addPage(two);
            try (PDPageContentStream content = new PDPageContentStream(doc, one)) {
                // x 0..100 and y 150..300, the left half of the top half; fill uses the default
                // black.
                content.addRect(0, 150, 100, 150);
                content.fill();
            }

            PDAnnotationLink toPage = new PDAnnotationLink();
            // x 100..200 and y 0..75: 7500 of the page's 60000 square points, one eighth.
            toPage.setRectangle(new PDRectangle(100, 0, 100, 75));
            PDPageFitDestination destination = new PDPageFitDestination();
            destination.setPage(two);
            // The link shows page two fitted and carries no action of its own.
            toPage.setDestination(destination);
            PDAnnotationLink toUri = new PDAnnotationLink();
            // The band right above, y 75..150, at the same width.
            toUri.setRectangle(new PDRectangle(100, 75, 100, 75));
            PDActionURI uri = new PDActionURI();
            uri.setURI("https://example.com/");
            toUri.setAction(uri);
            // The links are annotations of page 1, added after its content stream was closed.
            one.getAnnotations().add(toPage);
            one.getAnnotations().add(toUri);

            PDDocumentOutline outline = new PDDocumentOutline();
            doc.getDocumentCatalog().setDocumentOutline(outline);
            PDOutlineItem intro = new PDOutlineItem();
            intro.setTitle("Intro");
            intro.setDestination(one);
            outline.addLast(intro);
            PDOutlineItem detail = new PDOutlineItem();
            detail.setTitle("Detail");
            detail.setDestination(two);
            // Detail hangs under Intro as its child, not beside it.
            intro.addLast(detail);

            // Overwrites whatever the given file held; the document closes when the try block
            // ends.
            doc.save(file);
        }
        return file;
    }
}
