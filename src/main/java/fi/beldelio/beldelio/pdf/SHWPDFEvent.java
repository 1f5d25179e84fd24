/*
 * Describes one event from a PDF view for React Native's event system. A numeric type picks the
 * event name, setExtras attaches an optional payload map, and dispatch sends both to JavaScript
 * under the view's tag. The type also serves as the coalescing key, so events of different types
 * on one view are kept apart.
 */
package fi.beldelio.beldelio.pdf;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SHWPDFEvent extends Event<SHWPDFEvent> {
    /**
     * The annotation has source retention only, so it marks int parameters for tools but checks
     * nothing at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface SHWPDFEventType {}

    public static final int ON_ERROR = 1;
    public static final int ON_RENDER = 2;
    public static final int ON_ZOOM_START = 3;
    public static final int ON_ZOOM_END = 4;
    public static final int ON_GOTO_URI = 5;
    public static final int ON_GOTO_PAGE = 6;

    private final int mEventType;
    private WritableMap mMap;

    public SHWPDFEvent(int viewId, @SHWPDFEventType int eventType) {
        super(viewId);
        mEventType = eventType;
        mMap = null;
    }

    public static String eventNameForType(@SHWPDFEventType int eventType) {
        switch (eventType) {
            case ON_ERROR:
                return "topError";
            case ON_RENDER:
                return "topRender";
            case ON_ZOOM_START:
                return "topZoomStart";
            case ON_ZOOM_END:
                return "topZoomEnd";
            case ON_GOTO_URI:
                return "topGotoUri";
            case ON_GOTO_PAGE:
                return "topGotoPage";
        }
        // Any type outside 1 to 6 throws here, so a bad type passed to the constructor surfaces
        // only when the name is requested, for example during dispatch.
        throw new IllegalStateException("Invalid image event: " + eventType);
    }

    @Override
    public String getEventName() {
        return eventNameForType(mEventType);
    }

    @Override
    public short getCoalescingKey() {
        return (short) this.mEventType;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        // The payload is null unless setExtras was called first.
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), mMap);
    }

    /**
     * Returns this so the payload can be attached in the same expression that creates the event.
     */
    public SHWPDFEvent setExtras(WritableMap data) {
        mMap = data;
        return this;
    }
}
