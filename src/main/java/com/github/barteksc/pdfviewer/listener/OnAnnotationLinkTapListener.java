/*
 * Callback interface that receives a tapped PDF annotation link.
 */
package com.github.barteksc.pdfviewer.listener;

import com.shockwave.pdfium.PdfDocument;

public interface OnAnnotationLinkTapListener {
    void onSingleTapLink(PdfDocument.Link link);
}
