/*
 * Runs each call in the call property through callMethod with a fresh JsPromise, one at a time,
 * and prints the outcome before the next.
 */
package fi.beldelio.beldelio;

import com.facebook.react.ReactInstanceManager;

import org.junit.Test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The README's start command: Android starts the app, then this plays its JavaScript for the calls
 * in -Dcall ("Module.method [json arguments]", several joined by ";"), waits for each promise and
 * prints what it settled to and every call that reached JavaScript.
 */
public class CallExample extends AppTest {
    /**
     * Each match is a word, a dot, a word and a bracketed list ending before a ';' or the input's
     * end; the lazy .*? stops at the first ']' so followed, so nested arrays such as [["a"],1]
     * stay whole, and DOTALL lets arguments span lines.
     */
    private static final Pattern CALL = Pattern.compile("\\s*(\\w+)\\.(\\w+)\\s*(\\[.*?\\])\\s*(;|$)", Pattern.DOTALL);

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("call", "");
        Matcher matcher = CALL.matcher(calls);
        // With no call the matcher finds nothing, so only this hint and the JavaScript calls are
        // printed.
        if (calls.isEmpty()) {
            System.out.println("Give a call: -Dcall='AssetModule.splitFile [\"/tmp/in.bin\",\"/tmp\",0,10]'");
        }
        while (matcher.find()) {
            System.out.println("call " + matcher.group(1) + "." + matcher.group(2) + " " + matcher.group(3));
            JsPromise promise = new JsPromise();
            // A false return is shown as a method taking no promise, and nothing is awaited.
            if (!host.callMethod(matcher.group(1), matcher.group(2), matcher.group(3), promise)) {
                System.out.println("  (takes no promise)");
            } else if (!promise.await(60)) {
                System.out.println("  not settled");
            } else {
                try {
                    // resolved throws AssertionError on a rejection; its message, beginning with
                    // rejected:, is printed instead.
                    System.out.println("  resolved: " + promise.resolved());
                } catch (AssertionError rejected) {
                    System.out.println("  " + rejected.getMessage());
                }
            }
        }
        System.out.println("calls that reached JavaScript:");
        for (ReactInstanceManager.JSCall call : host.getJSCalls()) {
            System.out.println("  " + call);
        }
    }
}
