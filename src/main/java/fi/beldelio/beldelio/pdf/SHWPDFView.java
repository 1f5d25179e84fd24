package fi.beldelio.beldelio.pdf;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnAnnotationLinkTapListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.github.barteksc.pdfviewer.listener.OnZoomListener;
import com.github.barteksc.pdfviewer.source.FileSource;
import com.shockwave.pdfium.PdfDocument;

import java.io.File;
import java.util.HashMap;

/**
 * React Native view around PDFView. It reports first render, zoom start and end, and link taps to
 * JavaScript as SHWPDFEvent events.
 */
public class SHWPDFView extends PDFView implements OnRenderListener, OnAnnotationLinkTapListener, OnZoomListener, OnPageChangeListener {

  private static final HashMap<String, FileSource> sources = new HashMap<>();
  
  protected EventDispatcher eventDispatcher;
 
  private String src;
  /**
   * -1 means no page prop has been received yet. updateContent loads nothing until both src and
   * this index are set.
   */
  private int initialPageIndex = -1;
  private boolean needsUpdate;

  private static final HashMap<String, Integer> refCounts = new HashMap<>();

  static float ZOOM_SNAP_THRESHOLD = 1.25f;
  float prevZoomLevel = 1.0f;

  SHWPDFView(Context context) {
    this(context, null);
  }

  SHWPDFView(Context context, AttributeSet set) {
    super(context, set);
    UIManagerModule uiManager = ((ReactContext)this.getContext()).getNativeModule(UIManagerModule.class);
    this.eventDispatcher = uiManager.getEventDispatcher();
  }

  void setSrc(String src) {
    // Do nothing if new path equals old
    if (src.equals(this.src)) {
      return;
    }

    this.src = src;
    updateContent();
  }

  void setPage(Integer page) {
    // The page prop is 1-based and the stored index is 0-based, so page 1 becomes index 0.
    int pageIndex = page - 1;

    // Ignore if the page index has already been set: only the
    // initial page is taken from this prop.
    if (initialPageIndex != -1) {
      return;
    }

    this.initialPageIndex = pageIndex;

    // Update will be ignored if source hasn't been set already
    updateContent();
  }

  /**
   * The one to call after we've changed either `src` or `page`.
   * Loads the PDF content with the current parameters into the view, or defers
   * the load until the view has been given a size.
   */
  void updateContent() {
    if (src == null || this.initialPageIndex == -1) {
      return;
    }

    // With no size yet, the load is deferred. onSizeChanged retries it once a size is set.
    if (this.getWidth() == 0 || this.getHeight() == 0) {
      this.needsUpdate = true;
      return;
    }

    needsUpdate = false;

    // The whole document is loaded, shown at initialPageIndex. The view registers itself
    // for link, zoom, render and page events.
    this.fromSource(new SHWPdfSource(new File(src)))
      .defaultPage(this.initialPageIndex)
      .enableSwipe(false)
      .swipeHorizontal(true)
      .setPreviewOnly(this.getPreviewOnly())
      .onAnnotationLinkTap(this)
      .onZoom(this)
      .onRender(this)
      .onPageChange(this)
      .load();
  }

  @Override
  protected void onSizeChanged (int w, int h, int oldw, int oldh) {
    // Runs the load that updateContent deferred because the view had no width or height.
    if (needsUpdate) {
      updateContent();
    }

    super.onSizeChanged(w, h, oldw, oldh);
  }

  @Override
  public void onSingleTapLink(PdfDocument.Link link) {
    if (link.getDest() != null) {
      WritableMap goToPage = Arguments.createMap();
      // The link destination index is 0-based. Adding 1 matches the 1-based page prop.
      goToPage.putInt("page", link.getDest().getPageIndex() + 1);
      eventDispatcher.dispatchEvent(new SHWPDFEvent(this.getId(), SHWPDFEvent.ON_GOTO_PAGE).setExtras(goToPage));
    } else if (link.getAction() != null && link.getAction().getUri() != null) {
      WritableMap gotoUri = Arguments.createMap();
      gotoUri.putString("uri", link.getAction().getUri().toString());
      eventDispatcher.dispatchEvent(new SHWPDFEvent(this.getId(), SHWPDFEvent.ON_GOTO_URI).setExtras(gotoUri));
    }
  }

  @Override
  public void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight) {
    eventDispatcher.dispatchEvent(new SHWPDFEvent(this.getId(), SHWPDFEvent.ON_RENDER));
  }

  @Override
  public void onPageChanged(int page, int pageCount) {

  }

  @Override
  public void onZoomStart(float zoomLevel) {
    // The level at gesture start lets onZoomEnd tell a zoom-out from a zoom-in.
    prevZoomLevel = zoomLevel;
    propagateZoomEvent(SHWPDFEvent.ON_ZOOM_START, zoomLevel);
  }

  @Override
  public void onZoomEnd(float zoomLevel) {
    // Snap back to the unzoomed state when zooming out close to it
    if (prevZoomLevel > zoomLevel) {
      // Snapping happens only on a zoom-out that ends strictly between 1 and the threshold. For
      // example, ending at 1.1 animates back to 1.0, while ending at 1.3 stays put.
      if (zoomLevel < ZOOM_SNAP_THRESHOLD && zoomLevel > 1) {
        zoomWithAnimation(1.0f);
      }
    }

    propagateZoomEvent(SHWPDFEvent.ON_ZOOM_END, zoomLevel);
  }

  /**
   * The reported scale is the level passed in. After a snap, the zoom end event still carries the
   * pre-snap value. minScale is always 1.0.
   */
  void propagateZoomEvent(int eventType, float scale) {
    WritableMap eventValue = Arguments.createMap();
    WritableMap zoomValues = Arguments.createMap();
    zoomValues.putDouble("scale", scale);
    zoomValues.putDouble("minScale", 1.0);
    eventValue.putMap("zoom", zoomValues);

    eventDispatcher.dispatchEvent(new SHWPDFEvent(this.getId(), eventType).setExtras(eventValue));
  }
}
