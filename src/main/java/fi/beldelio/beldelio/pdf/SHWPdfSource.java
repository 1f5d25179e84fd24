/*
 * Adds nothing to FileSource, so the file is opened read-only with whatever password the caller
 * gives.
 */
package fi.beldelio.beldelio.pdf;

import com.github.barteksc.pdfviewer.source.FileSource;

import java.io.File;

/**
 * The document source SHWPDFView gives its PDFView for the file named by the src prop.
 */
public class SHWPdfSource extends FileSource {

    public SHWPdfSource(File file) {
        super(file);
    }
}
