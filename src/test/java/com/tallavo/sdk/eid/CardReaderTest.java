/*
 * Feeds CardReader's handler raw message codes and checks which ones become ReadCallback calls.
 * 10000001 gives onReadBegin, 30000003 gives onReadSuccess with the message's obj string, 90000009
 * gives onReadFailed with arg1, and 40000004 gives none of the three. The messages are only
 * delivered once the main looper idles.
 */
package com.tallavo.sdk.eid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {

    @Test
    public void handlerMessagesBecomeCallbacks() {
        RecordingReadCallback recorder = new RecordingReadCallback();
        CardReader reader = CardReader.getInstance();
        reader.init(RuntimeEnvironment.getApplication());
        reader.setCallback(recorder);
        Handler handler = reader.getHandler();
        handler.sendEmptyMessage(10000001);
        handler.obtainMessage(40000004, 12, 0).sendToTarget();
        handler.obtainMessage(30000003, "request-1").sendToTarget();
        handler.obtainMessage(90000009, -13012, 0).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("begin", "success request-1", "failed -13012"), recorder.events);
    }
}
