/*
 * PDFView calls it once per loaded document, on the first render after layout.
 */
package com.github.barteksc.pdfviewer.listener;

/**
 * Receives the page count and the drawn page size in pixels once the first page is rendered.
 */
public interface OnRenderListener {
    void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight);
}
