/*
 * Exposes the PDF view to React Native: it creates one view per instance, forwards the src, page,
 * previewOnly and gesturesEnabled props to it, runs the goToPage and setGesturesEnabled commands
 * sent from JavaScript, and maps the view's render, zoom and link events to callback props. The
 * view loads only once both src and page are set and it has a nonzero size, so these props may
 * arrive in any order.
 */
package fi.beldelio.beldelio.pdf;

import android.util.Log;

import com.facebook.infer.annotation.Assertions;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class SHWPDFViewManager extends SimpleViewManager<SHWPDFView> {

  public static final String REACT_CLASS = "SHWPDFView";
  public static final int COMMAND_GO_TO_PAGE = 1;
  public static final int COMMAND_SET_GESTURES_ENABLED = 2;

  public String getName() {
    return REACT_CLASS;
  }

  public SHWPDFView createViewInstance(ThemedReactContext context) {
    return new SHWPDFView(context);
  }

  /**
   * Command names map to the ids that receiveCommand switches on.
   */
  public Map<String, Integer> getCommandsMap() {
    return MapBuilder.of(
      "goToPage", COMMAND_GO_TO_PAGE,
      "setGesturesEnabled", COMMAND_SET_GESTURES_ENABLED
    );
  }

  @Override
  public void receiveCommand(SHWPDFView root, int commandId, ReadableArray args) {
    Assertions.assertNotNull(root);
    Assertions.assertNotNull(args);

    Log.d("PAGECHANGE", "Received page change command!");

    switch (commandId) {
      case COMMAND_GO_TO_PAGE:
        // Page numbers from JavaScript are 1-based, while jumpTo takes a 0-based index, so
        // goToPage with args [3, true] jumps with animation to index 2.
        root.jumpTo(args.getInt(0) - 1, args.getBoolean(1));
        break;
      case COMMAND_SET_GESTURES_ENABLED:
        root.enableGestures(args.getBoolean(0));
        break;
      default:
        // Any id not listed in getCommandsMap ends here with an exception.
        throw new IllegalArgumentException(String.format("Unsupported command %d received by %s.", commandId, getClass().getSimpleName()));
    }
  }



  @ReactProp(name = "src")
  public void setSrc(SHWPDFView view, String src) {
    view.setSrc(src);
  }

  @ReactProp(name = "page")
  public void setPage(SHWPDFView view, Integer page) {
    // The view keeps only the first page value it receives, so changing this prop later does not
    // navigate; moving to another page goes through the goToPage command.
    view.setPage(page);
  }

  @ReactProp(name = "previewOnly")
  public void setPreview(SHWPDFView view, boolean previewOnly) {
    view.setPreviewOnly(previewOnly);
  }

  @ReactProp(name = "gesturesEnabled")
  public void setGesturesEnabled(SHWPDFView view, boolean gesturesEnabled) {
    view.enableGestures(gesturesEnabled);
  }

  /**
   * Each event type that SHWPDFView dispatches is mapped to its JavaScript callback prop name.
   */
  @Override
  public Map getExportedCustomDirectEventTypeConstants() {
    return MapBuilder.of(
      SHWPDFEvent.eventNameForType(SHWPDFEvent.ON_RENDER), MapBuilder.of("registrationName", "onRender"), 
      SHWPDFEvent.eventNameForType(SHWPDFEvent.ON_ZOOM_START), MapBuilder.of("registrationName", "onZoomStart"), 
      SHWPDFEvent.eventNameForType(SHWPDFEvent.ON_ZOOM_END), MapBuilder.of("registrationName", "onZoomEnd"),
      SHWPDFEvent.eventNameForType(SHWPDFEvent.ON_GOTO_URI), MapBuilder.of("registrationName", "onGotoUri"),
      SHWPDFEvent.eventNameForType(SHWPDFEvent.ON_GOTO_PAGE), MapBuilder.of("registrationName", "onGotoPage")
    );
  }

 /**
  * Holds a page number and an animation flag, the same two values that goToPage reads from its
  * arguments.
  */
 public static class GoToPageCommandData {
    public final int page;
    public final boolean animated;

    GoToPageCommandData(int page, boolean animated) {
      this.page = page;
      this.animated = animated;
    } 
  }
}
