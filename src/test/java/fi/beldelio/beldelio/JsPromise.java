/*
 * Each resolve or reject passes through the synchronized settle, which counts it and, only while
 * the latch is still at one, stores the value or reason and releases the latch. await waits on
 * that latch up to the given seconds; resolved and rejected wait 30 seconds, then return the
 * stored outcome or throw AssertionError naming the other one, which fails the test.
 */
package fi.beldelio.beldelio;

import com.facebook.react.bridge.Promise;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the JavaScript side of a promise: the first resolve or reject settles it, as in
 * JavaScript, and the caller can wait for it. It counts every resolve and reject.
 */
public class JsPromise implements Promise {
    private final CountDownLatch settled = new CountDownLatch(1);
    /**
     * Counted past the first settle, so a test can assert a promise was settled exactly once.
     */
    public int settlements;
    private Object value;
    private String rejection;

    @Override
    public void resolve(Object value) {
        settle(value, null);
    }

    @Override
    public void reject(Throwable throwable) {
        // toString gives the class name and message, which tests search for names such as
        // FileNotFoundException.
        settle(null, throwable.toString());
    }

    @Override
    public void reject(String code, String message) {
        settle(null, code + ": " + message);
    }

    private synchronized void settle(Object value, String rejection) {
        settlements++;
        if (settled.getCount() > 0) {
            this.value = value;
            this.rejection = rejection;
            settled.countDown();
        }
    }

    public boolean await(long seconds) throws InterruptedException {
        return settled.await(seconds, TimeUnit.SECONDS);
    }

    /** What it resolved; fails when it was rejected or did not settle. */
    public Object resolved() throws InterruptedException {
        waitSettled();
        if (rejection != null) {
            throw new AssertionError("rejected: " + rejection);
        }
        return value;
    }

    /** Why it was rejected; fails when it was resolved or did not settle. */
    public String rejected() throws InterruptedException {
        waitSettled();
        if (rejection == null) {
            throw new AssertionError("resolved: " + value);
        }
        return rejection;
    }

    private void waitSettled() throws InterruptedException {
        if (!await(30)) {
            throw new AssertionError("the promise did not settle");
        }
    }
}
