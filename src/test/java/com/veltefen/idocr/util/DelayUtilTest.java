/*
 * Tests DelayUtil.getDelayTime, which answers on the given handler with a READ_CARD_DELAY message
 * whose arg1 holds the delay or an error code. DelayServerStub provides either a TCP peer that
 * replies with fixed text or an HTTP endpoint. DelayUtil.port and failedTime are static and
 * shared, so each test sets the port itself.
 */
package com.veltefen.idocr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;
import com.veltefen.host.DelayServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DelayUtilTest {
    private final List<Message> answers = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            // The looper recycles a message after handleMessage returns, so a copy is stored.
            answers.add(Message.obtain(msg));
        }
    };

    @Test
    public void tcpProbesAnswerTheAverageTime() throws Exception {
        try (ServerSocket tcp = DelayServerStub.startTcp("OK")) {
            DelayUtil.port = tcp.getLocalPort();
            // Type 3 sends three "OK" probes; DelayTask divides their summed times by the number
            // of probes that were answered.
            DelayUtil.getDelayTime(handler, 3);
            Message answer = awaitAnswer();
            assertEquals(DelayUtil.READ_CARD_DELAY, answer.what);
            assertTrue("delay " + answer.arg1, answer.arg1 >= 0);
            // A count of zero failures means all three probes got "OK" back.
            assertEquals(0, DelayUtil.failedTime);
        }
    }

    @Test
    public void typeOutsideOneToFiveIsRefusedAtOnce() {
        // Type 6 is refused before any network work, so a single idle already delivers the -13011
        // answer.
        DelayUtil.getDelayTime(handler, 6);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-13011, answers.get(0).arg1);
    }

    @Test
    public void withoutTcpTheHttpRoundTripIsTimed() throws Exception {
        HttpServer http = DelayServerStub.startHttp(9999);
        // The socket is closed as soon as its free port is read, so the TCP connect fails there
        // and DelayTask falls back to timing one HTTP round trip.
        try (ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            DelayUtil.port = closed.getLocalPort();
        }
        try {
            DelayUtil.getDelayTime(handler, 1);
            int answer = awaitAnswer().arg1;
            assertTrue("delay " + answer, answer >= 0);
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void probeAnsweredOtherThanOkCountsAsFailed() throws Exception {
        try (ServerSocket tcp = DelayServerStub.startTcp("NO")) {
            DelayUtil.port = tcp.getLocalPort();
            // With "NO" replies both probes count as failed: failedTime is 2, the number answered
            // is 2 - 2 = 0, and DelayTask then reports 0 instead of dividing by zero.
            DelayUtil.getDelayTime(handler, 2);
            assertEquals(0, awaitAnswer().arg1);
            assertEquals(2, DelayUtil.failedTime);
        }
    }

    private Message awaitAnswer() throws InterruptedException {
        // Waits up to 20 s and returns the first answer the handler stored.
        long end = System.currentTimeMillis() + 20000;
        while (answers.isEmpty()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answers.get(0);
    }
}
