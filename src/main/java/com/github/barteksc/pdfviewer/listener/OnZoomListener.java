/*
 * Callback interface reporting the zoom scale when zooming starts and ends.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnZoomListener {
    void onZoomStart(float scale);

    void onZoomEnd(float scale);
}
