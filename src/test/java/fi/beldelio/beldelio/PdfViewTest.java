/*
 * Drives SHWPDFView the way the app's JavaScript does. Each test makes the view through the
 * UIManagerModule from the props map, lays it out at 400x600 by hand, then sends it made-up finger
 * events and view-manager commands. Results are read two ways: by drawing the view into a bitmap
 * and reading pixels, and by collecting the "receiveEvent" calls the host recorded on their way to
 * JavaScript. The page sizes and link areas of the PDF that TestPdf writes set every coordinate
 * used here, and the shared time field keeps all touches of a test in time order.
 */
package fi.beldelio.beldelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.UIManagerModule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** SHWPDFView as the app's JavaScript uses it: made by its manager, with props, touches and commands. */
public class PdfViewTest extends AppTest {
    /**
     * A fresh folder per test holds the PDF, so tests never share a file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private UIManagerModule uiManager;
    private Map<String, Object> props = new HashMap<>();
    /**
     * Event time of the last made-up touch, in milliseconds. It only grows, by 20 per event,
     * across every gesture of a test, so no event goes back in time.
     */
    private long time;

    @Before
    public void makePdf() throws Exception {
        uiManager = host.getNativeModule(UIManagerModule.class);
        // src is a plain file path; page 1 is the first page.
        props.put("src", TestPdf.make(tmp.newFile("doc.pdf")).getPath());
        props.put("page", 1);
    }

    /**
     * Lays the view out itself, since a view made this way has no parent to measure it; every
     * pixel and touch coordinate below assumes this 400x600 size.
     */
    private View show(int tag) {
        View view = uiManager.createView(tag, "SHWPDFView", Arguments.makeNativeMap(props));
        view.layout(0, 0, 400, 600);
        return view;
    }

    /** The view events that reached JavaScript, as "name payload". */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (ReactInstanceManager.JSCall call : jsCalls("receiveEvent")) {
            // The arguments are the view tag, the event name and its payload; a null payload
            // prints as "null".
            events.add(call.args[1] + " " + call.args[2]);
        }
        return events;
    }

    /**
     * Sends one MotionEvent with one finger per x, ids counting up from 0; each call first moves
     * time on by 20 ms.
     */
    private void touch(View view, int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            // Several fingers lie on y = 300, the middle of the 600-pixel-high view; a lone finger
            // is put at a y equal to its x.
            coords[i].y = xs.length == 1 ? xs[i] : 300;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        time += 20;
        // downTime stays 0 for every event; the trailing arguments are meta and button state,
        // precisions of 1, and zeros for device, edges, source and flags.
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, xs.length, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Two fingers on a horizontal line through the centre, from one distance apart to another. */
    private void pinch(View view, float from, float to) {
        // With from 200 the first finger lands at x 100, then the second joins at x 300 as pointer
        // index 1, that index packed into the action bits.
        touch(view, MotionEvent.ACTION_DOWN, 200 - from / 2);
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                200 - from / 2, 200 + from / 2);
        for (int step = 1; step <= 10; step++) {
            // Ten equal steps of span: for 200 to 400, step 1 gives 220 and step 10 reaches 400,
            // with the fingers at 0 and 400.
            float span = from + (to - from) * step / 10;
            touch(view, MotionEvent.ACTION_MOVE, 200 - span / 2, 200 + span / 2);
        }
        // The second finger lifts first, then the first, so the gesture ends with no finger down.
        touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                200 - to / 2, 200 + to / 2);
        touch(view, MotionEvent.ACTION_UP, 200 - to / 2);
    }

    private void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x);
        // The up event is built without touch, so time moves on here to keep it 20 ms after the
        // down.
        time += 20;
        MotionEvent up = MotionEvent.obtain(0, time, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(up);
    }

    /** The scale of each zoom event of this name, in order. */
    private List<Double> zooms(String name) {
        List<Double> scales = new ArrayList<>();
        for (ReactInstanceManager.JSCall call : jsCalls("receiveEvent")) {
            if (call.args[1].equals(name)) {
                // Every zoom event of this name must also carry minScale 1.
                ReadableMap zoom = ((ReadableMap) call.args[2]).getMap("zoom");
                assertEquals(1.0, zoom.getDouble("minScale"), 0);
                scales.add(zoom.getDouble("scale"));
            }
        }
        return scales;
    }

    private static int pixel(View view, int x, int y) {
        // Draws the whole view into a new ARGB bitmap; a pixel nothing drew over stays 0, fully
        // transparent.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void thePageShowsAndItsLinkTapsAndPinchesReachJavaScript() {
        View view = show(11);

        // Making the view with a src is enough for one render event, with no payload.
        assertEquals(Arrays.asList("topRender null"), events());
        // Page 1 is expected to fit the view at twice its size, so its black top-left quarter
        // covers x 0..200, y 0..300, while (100, 450) lies on white page.
        assertEquals(Color.BLACK, pixel(view, 100, 150));
        assertEquals(Color.WHITE, pixel(view, 100, 450));

        // Through the same mapping, the page-2 link at x 100..200, y 0..75 pt from the bottom
        // becomes x 200..400, y 450..600, so (300, 550) hits it; the URI link becomes y 300..450,
        // hit by (300, 375); (100, 100) is in the black area, on no link, and sends nothing.
        tap(view, 300, 550);
        tap(view, 300, 375);
        tap(view, 100, 100);
        assertEquals(Arrays.asList("topRender null", "topGotoPage {page=2}", "topGotoUri {uri=https://example.com/}"),
                events());
        // Every event carries the tag the view was made with.
        for (ReactInstanceManager.JSCall call : jsCalls("receiveEvent")) {
            assertEquals(11, call.args[0]);
        }

        // JavaScript answers the link with goToPage: page 2, 400x200 pt, shows across the middle
        uiManager.dispatchViewManagerCommand(11, "goToPage", Arguments.makeNativeArray(Arrays.asList(2, false)));
        // Page 2 at scale 1 covers y 200..400, so y 100 stays undrawn and y 300 is white page.
        assertEquals(0, pixel(view, 300, 100));
        assertEquals(Color.WHITE, pixel(view, 300, 300));

        // Doubles the span between the fingers: the zoom must start from scale 1 and end above
        // 1.5.
        pinch(view, 200, 400);
        assertEquals(Arrays.asList(1.0), zooms("topZoomStart"));
        assertTrue(zooms("topZoomEnd").get(0) > 1.5);
    }

    @Test
    public void thePageShowsWhenTheSizeComesBeforeTheProps() {
        // An empty prop map: layout comes first, and nothing may render or send events until src
        // arrives through updateView.
        View view = uiManager.createView(12, "SHWPDFView", Arguments.createMap());
        view.layout(0, 0, 400, 600);
        assertEquals(0, events().size());

        uiManager.updateView(12, Arguments.makeNativeMap(props));
        assertEquals(Arrays.asList("topRender null"), events());
        assertEquals(Color.BLACK, pixel(view, 100, 150));
    }

    @Test
    public void aZoomOutEndingJustAboveOneSnapsBackToOne() {
        View view = show(11);

        // Zoom events pair up by pinch: end 1 closes the zoom-out to 260 and end 3 the zoom-out to
        // 300, while starts 2 and 4 open the pinch after each.
        pinch(view, 200, 400);
        pinch(view, 400, 260);
        // Idling the main looper for a second lets any snap-back begun after the gesture finish
        // before the next pinch.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        pinch(view, 200, 400);
        pinch(view, 400, 300);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        pinch(view, 300, 360);

        List<Double> ends = zooms("topZoomEnd");
        // The first zoom-out ends between 1 and 1.25 and the next pinch starts at 1, so it snapped
        // back; the second ends above 1.25 and the pinch after it starts right there, so no snap.
        assertTrue(ends.get(1) > 1 && ends.get(1) < 1.25);
        assertTrue(ends.get(3) > 1.25);
        List<Double> starts = zooms("topZoomStart");
        assertEquals(1.0, starts.get(2), 0);
        assertEquals(ends.get(3), starts.get(4), 0);
    }

    @Test
    public void gesturesOffOrPreviewOnlyIgnoreTouchesAndCommandsTakeEffect() {
        View view = show(11);

        // Commands take their arguments as a native array, here the one boolean.
        uiManager.dispatchViewManagerCommand(11, "setGesturesEnabled", Arguments.makeNativeArray(Arrays.asList(false)));
        tap(view, 300, 550);
        pinch(view, 200, 400);
        // With gestures off, neither the link tap nor the pinch added an event after the render.
        assertEquals(Arrays.asList("topRender null"), events());

        uiManager.dispatchViewManagerCommand(11, "setGesturesEnabled", Arguments.makeNativeArray(Arrays.asList(true)));
        pinch(view, 200, 400);
        // Both pinches must start at scale 1, so goToPage, even to the page already shown, drops
        // the zoom left by the pinch before.
        uiManager.dispatchViewManagerCommand(11, "goToPage", Arguments.makeNativeArray(Arrays.asList(1, false)));
        pinch(view, 300, 360);
        assertEquals(Arrays.asList(1.0, 1.0), zooms("topZoomStart"));
        try {
            // An unknown command name must throw IllegalArgumentException; reaching the next line
            // means it ran.
            uiManager.dispatchViewManagerCommand(11, "rotate", Arguments.makeNativeArray(Arrays.asList()));
            throw new AssertionError("an unknown command ran");
        } catch (IllegalArgumentException expected) {
        }

        // previewOnly affects only views made after this, so tag 12 gets a view of its own.
        props.put("previewOnly", true);
        tap(show(12), 300, 550);
        List<String> events = events();
        // Only the last event is checked, since tag 11's events are in the list too: the new view
        // rendered, and its link tap sent nothing.
        assertEquals("topRender null", events.get(events.size() - 1));
    }
}
