/*
 * PDFView calls it after each jumpTo, with the page already clamped into range.
 */
package com.github.barteksc.pdfviewer.listener;

/**
 * Receives the shown page's 0-based index and the document's page count after a jump.
 */
public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
