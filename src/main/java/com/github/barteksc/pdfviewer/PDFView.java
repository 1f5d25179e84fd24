/*
 * Configurator gathers the source, first page, preview flag and listeners, and its load closes any
 * open document, opens the new one, fits the page and renders. pageRect is the state the steps
 * share: fit and zoomTo set it, and render draws the page into it on a view-sized bitmap that
 * onDraw copies to the screen. tapAt maps a tap back through pageRect into page units. Touches
 * reach the pinch and tap detectors only while a document is open, gestures are on and the view is
 * not preview-only.
 */
package com.github.barteksc.pdfviewer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnAnnotationLinkTapListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.github.barteksc.pdfviewer.listener.OnZoomListener;
import com.github.barteksc.pdfviewer.source.DocumentSource;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.IOException;
import java.util.Arrays;

/**
 * Shows one page of a PDF fitted into the view, aspect kept and centred. A pinch zooms it and a
 * tap on a link is reported; there is no swiping, the page changes only through jumpTo. Every
 * change renders at once, on the calling thread, into a view-sized bitmap that onDraw blits.
 */
public class PDFView extends View {
    private static final String TAG = "PDFView";

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector tapDetector;

    /**
     * Replaced on each load; the open document belongs to it and is closed through it.
     */
    private PdfiumCore core;
    /**
     * Null until a load succeeds; jumpTo, zoomTo and touches do nothing while it is null.
     */
    private PdfDocument document;
    /** The document page index of the shown page. */
    private int current;
    /**
     * Level relative to the fitted page: 1 is fitted, and zoomTo never lets it fall below 1.
     */
    private float zoom = 1;
    /** Where the page is drawn in the view. */
    private final RectF pageRect = new RectF();
    /**
     * Kept while the view size holds, so repeated renders reuse one allocation.
     */
    private Bitmap bitmap;
    /**
     * Cleared by each load, so the render listener hears once per document.
     */
    private boolean rendered;
    private boolean previewOnly;
    private boolean gesturesEnabled = true;
    /**
     * The running animated zoom, cancelled when a pinch or another animation starts so only one
     * source drives zoom.
     */
    private ValueAnimator zoomAnimator;

    private OnAnnotationLinkTapListener linkTapListener;
    private OnZoomListener zoomListener;
    private OnRenderListener renderListener;
    private OnPageChangeListener pageChangeListener;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        // A pinch takes over from a running animation, whose updates would
                        // otherwise keep overwriting the level.
                        if (zoomAnimator != null) {
                            zoomAnimator.cancel();
                        }
                        if (zoomListener != null) {
                            zoomListener.onZoomStart(zoom);
                        }
                        return true;
                    }

                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // The factor is relative to the previous scale event, so multiplying
                        // accumulates the pinch: zoom 2 and factor 1.1 give 2.2, around the
                        // fingers' midpoint.
                        zoomTo(zoom * detector.getScaleFactor(), detector.getFocusX(),
                                detector.getFocusY());
                        return true;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {
                        if (zoomListener != null) {
                            zoomListener.onZoomEnd(zoom);
                        }
                    }
                });
        // Only a two-finger pinch zooms, not double-tap-and-drag.
        scaleDetector.setQuickScaleEnabled(false);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                tapAt(e.getX(), e.getY());
                return true;
            }
        });
        // Without double-tap detection every tap reaches onSingleTapUp.
        tapDetector.setOnDoubleTapListener(null);
    }

    /**
     * Nothing is opened until the returned Configurator's load is called.
     */
    public Configurator fromSource(DocumentSource source) {
        return new Configurator(source);
    }

    public boolean getPreviewOnly() {
        return previewOnly;
    }

    /**
     * A preview-only view ignores touches.
     */
    public void setPreviewOnly(boolean previewOnly) {
        // A later load replaces this with the Configurator's flag, which starts from the value set
        // here.
        this.previewOnly = previewOnly;
    }

    public void enableGestures(boolean enabled) {
        // Unlike the preview flag, load leaves this as it is.
        gesturesEnabled = enabled;
    }

    /**
     * Shows the page at index page of the document (clamped into range) fitted, then reports
     * it to the page change listener; the page is not animated.
     */
    public void jumpTo(int page, boolean withAnimation) {
        if (document == null) {
            return;
        }
        // With 5 pages, page 7 becomes 4 and page -1 becomes 0.
        current = Math.max(0, Math.min(page, pageCount() - 1));
        // pageRect was sized for the old page, so the new page is fitted afresh and zoom returns
        // to 1.
        fit();
        render();
        if (pageChangeListener != null) {
            pageChangeListener.onPageChanged(current, pageCount());
        }
    }

    /**
     * Animates from the current zoom to zoom around the view centre.
     */
    public void zoomWithAnimation(float zoom) {
        if (zoomAnimator != null) {
            zoomAnimator.cancel();
        }
        // Starts from the level the view has now, even part-way through a cancelled animation.
        zoomAnimator = ValueAnimator.ofFloat(this.zoom, zoom);
        // Each frame goes through zoomTo, so every frame renders, and a target below 1 ends
        // fitted.
        zoomAnimator.addUpdateListener(animator -> zoomTo((float) animator.getAnimatedValue(),
                getWidth() / 2f, getHeight() / 2f));
        zoomAnimator.start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A load just made at this size has rendered already.
        if (document != null && (bitmap == null || bitmap.getWidth() != w
                || bitmap.getHeight() != h)) {
            // fit uses the view size, so a new size refits the page and drops any zoom.
            fit();
            render();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false declines the gesture, so the events can go to the parent instead.
        if (!gesturesEnabled || previewOnly || document == null) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        tapDetector.onTouchEvent(event);
        return true;
    }

    private void load(Configurator configurator) {
        // The old document is closed with the old core before core is replaced.
        if (document != null) {
            core.closeDocument(document);
            document = null;
        }
        previewOnly = configurator.previewOnly;
        linkTapListener = configurator.linkTapListener;
        zoomListener = configurator.zoomListener;
        renderListener = configurator.renderListener;
        pageChangeListener = configurator.pageChangeListener;
        current = configurator.defaultPage;
        // So the first render of the new document calls the render listener.
        rendered = false;
        core = new PdfiumCore(getResources().getDisplayMetrics().densityDpi);
        try {
            // The password is null; on an IOException document stays null and the view ignores
            // later jumps, zooms and touches.
            document = configurator.source.createDocument(getContext(), core, null);
        } catch (IOException e) {
            Log.e(TAG, "Cannot open the document", e);
            return;
        }
        // Before layout the view is 0 by 0: fit gives an empty rect and render returns at once,
        // and onSizeChanged later finds no bitmap and does both.
        fit();
        render();
    }

    private int pageCount() {
        return core.getPageCount(document);
    }

    /** Zoom 1: the whole page in the view, aspect kept, centred. */
    private void fit() {
        float width = core.getPageWidth(document, current);
        float height = core.getPageHeight(document, current);
        // The smaller ratio fits the whole page: a 600x800 page in a 300x600 view gives min(0.5,
        // 0.75) = 0.5, a 300x400 rect at left 0 and top 100.
        float scale = Math.min(getWidth() / width, getHeight() / height);
        float left = (getWidth() - width * scale) / 2;
        float top = (getHeight() - height * scale) / 2;
        pageRect.set(left, top, left + width * scale, top + height * scale);
        zoom = 1;
    }

    /** Scales the page around fx, fy to level (never below 1; at 1 it is fitted again). */
    private void zoomTo(float level, float fx, float fy) {
        if (document == null) {
            return;
        }
        level = Math.max(level, 1);
        // Level 1 refits and recentres the page rather than scaling around the focus, dropping
        // offsets left by zooming around different points.
        if (level == 1) {
            fit();
        } else {
            // f is the step from the present level, so each edge keeps its ratio to the focus:
            // from 1 to 2 around fx 100, left 50 becomes 100 + (50 - 100) * 2 = 0.
            float f = level / zoom;
            pageRect.set(fx + (pageRect.left - fx) * f, fy + (pageRect.top - fy) * f,
                    fx + (pageRect.right - fx) * f, fy + (pageRect.bottom - fy) * f);
            zoom = level;
        }
        render();
    }

    private void render() {
        // With no size there is nothing to draw into; onSizeChanged renders later.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        if (bitmap == null || bitmap.getWidth() != getWidth()
                || bitmap.getHeight() != getHeight()) {
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        }
        // Clearing leaves everything outside the page transparent after a zoom-out or page change.
        bitmap.eraseColor(Color.TRANSPARENT);
        Rect r = new Rect();
        // Integer edges for PdfiumCore; when zoomed they may lie left of, above or beyond the
        // view.
        pageRect.round(r);
        Rect visible = new Rect(r);
        // intersect clips the copy of r to the view and gives false when the page is wholly
        // outside, skipping the fill.
        if (visible.intersect(0, 0, getWidth(), getHeight())) {
            // White page background, set as pixels since PdfiumCore draws over the pixels.
            int[] white = new int[visible.width() * visible.height()];
            // One int per visible pixel: a 300x400 visible page needs 120000.
            Arrays.fill(white, Color.WHITE);
            bitmap.setPixels(white, 0, visible.width(), visible.left, visible.top,
                    visible.width(), visible.height());
        }
        // The whole page rect is passed, so a zoomed page larger than the bitmap is shifted by
        // r.left and r.top and cut at the bitmap edges.
        core.renderPageBitmap(document, bitmap, current, r.left, r.top, r.width(),
                r.height(), true);
        // invalidate only schedules onDraw, which copies the finished bitmap.
        invalidate();
        if (!rendered) {
            rendered = true;
            if (renderListener != null) {
                // The size reported is the drawn rect in pixels, which at load is the fitted size.
                renderListener.onInitiallyRendered(pageCount(), r.width(), r.height());
            }
        }
    }

    /** Maps a tap into page pixels and reports the first link whose bounds hold it. */
    private void tapAt(float x, float y) {
        if (linkTapListener == null) {
            return;
        }
        // A view x becomes page units by its fraction across pageRect: with left 0, width 300 and
        // page width 600, x 150 gives 300.
        float px = (x - pageRect.left) / pageRect.width() * core.getPageWidth(document, current);
        float py = (y - pageRect.top) / pageRect.height() * core.getPageHeight(document, current);
        // Only the first link whose bounds hold the point is reported, in the order PdfiumCore
        // lists them.
        for (PdfDocument.Link link : core.getPageLinks(document, current)) {
            if (link.getBounds().contains(px, py)) {
                linkTapListener.onSingleTapLink(link);
                return;
            }
        }
    }

    /**
     * Collects the first page, the preview flag and the listeners for load().
     */
    public class Configurator {
        private final DocumentSource source;
        private int defaultPage;
        /**
         * Read when fromSource makes the Configurator, so a load without setPreviewOnly keeps the
         * view's flag.
         */
        private boolean previewOnly = PDFView.this.previewOnly;
        private OnAnnotationLinkTapListener linkTapListener;
        private OnZoomListener zoomListener;
        private OnRenderListener renderListener;
        private OnPageChangeListener pageChangeListener;

        private Configurator(DocumentSource source) {
            this.source = source;
        }

        /** The document page index the view starts at. */
        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        /** Swiping is not supported; kept for the callers. */
        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        /** Swiping is not supported; kept for the callers. */
        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            return this;
        }

        public Configurator setPreviewOnly(boolean previewOnly) {
            this.previewOnly = previewOnly;
            return this;
        }

        public Configurator onAnnotationLinkTap(OnAnnotationLinkTapListener listener) {
            this.linkTapListener = listener;
            return this;
        }

        public Configurator onZoom(OnZoomListener listener) {
            this.zoomListener = listener;
            return this;
        }

        public Configurator onRender(OnRenderListener listener) {
            this.renderListener = listener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            this.pageChangeListener = listener;
            return this;
        }

        /** Opens the document and shows the default page. */
        public void load() {
            // Each call reloads: the open document is closed and the source opened again with
            // these settings.
            PDFView.this.load(this);
        }
    }
}
