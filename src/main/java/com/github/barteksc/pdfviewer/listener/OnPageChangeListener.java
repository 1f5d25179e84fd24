package com.github.barteksc.pdfviewer.listener;

/**
 * Receives the shown page, an index into the loaded pages, and their count after a jump.
 */
public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
