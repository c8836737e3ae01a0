/*
 * A ReadCallback for tests that records each callback in a list safe for concurrent use, with
 * helpers that pump Robolectric's main looper until a condition holds and fail after 30 seconds.
 */
package com.tallavo.sdk.eid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Records CardReader's callbacks as "begin", "success DATA" and "failed CODE". */
public class RecordingReadCallback implements CardReader.ReadCallback {
    /**
     * A CopyOnWriteArrayList lets callbacks add entries while the test thread streams over the
     * list, without ConcurrentModificationException.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();

    public void onReadBegin() {
        events.add("begin");
    }

    public void onReadSuccess(String data) {
        events.add("success " + data);
    }

    public void onReadFailed(int reasonCode) {
        events.add("failed " + reasonCode);
    }

    /** Pumps the main looper until a success or failure arrives, and returns it. */
    public String awaitResult() {
        pumpUntil(() -> events.stream().anyMatch(e -> !e.equals("begin")));
        // get() cannot fail here, because pumpUntil returns only after a non-begin event exists.
        // Events are never cleared here, so a recorder reused for a second read must be cleared
        // first or this returns the old result.
        return events.stream().filter(e -> !e.equals("begin")).findFirst().get();
    }

    public static void pumpUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            // The condition is checked before the deadline, so a condition that is already true
            // returns at once without pumping.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Interruption becomes an AssertionError, so callers need not declare
                // InterruptedException.
                throw new AssertionError(e);
            }
        }
    }
}
