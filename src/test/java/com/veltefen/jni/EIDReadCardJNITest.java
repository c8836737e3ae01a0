/*
 * Tests EIDReadCardJNI with CardStub as the card and EidServerStub as the server. Each test builds
 * a reader on CardReader's handler and starts a read through the callback link, an NFC intent or
 * reader mode. It then waits through RecordingReadCallback for "success REQUESTID" or "failed
 * CODE", and compares what the server received with the card data. Other tests pin the codes
 * reported for bad constructor arguments, an unresolvable host, a server that is down or silent,
 * and a tag listing NFC-A beside NFC-B. Each test gets a fresh server and re-registers the
 * recorder.
 */
package com.veltefen.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.tech.TagTechnology;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.tallavo.sdk.eid.CardReader;
import com.tallavo.sdk.eid.RecordingReadCallback;
import com.veltefen.host.CardStub;
import com.veltefen.host.EidServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EIDReadCardJNITest {
    /**
     * Seven characters; constructorArgumentErrors shows that the five-character "T0001" is refused
     * with -13003.
     */
    private static final String TERMINAL = "T000001";

    private final RecordingReadCallback recorder = new RecordingReadCallback();
    private final List<String> events = recorder.events;
    /**
     * 300 bytes cycling A to Z, so a byte-for-byte comparison catches a lost or shifted block.
     */
    private final byte[] data = identity(300);
    private final CardStub card = new CardStub(data);
    private Application context;
    private EidServerStub server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Granted before each test; usageReportReachesTheServer later withdraws read access to the
        // device id.
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // CardReader is a singleton, so it is initialised again and given this test's recorder,
        // which keeps an earlier test's recorder from receiving results.
        CardReader.getInstance().init(context);
        CardReader.getInstance().setCallback(recorder);
        server = new EidServerStub(0);
    }

    @After
    public void tearDown() throws Exception {
        // Closing the server after each test frees its port.
        server.close();
    }

    @Test
    public void callbackReadTypeAUploadsTheCardData() {
        EIDReadCardJNI jni = reader(server.getPort());
        // The server's first read must equal the data alone, so the 2-byte length that CardStub
        // keeps in front of it is not uploaded.
        jni.startRead(2, card);
        String result = awaitResult();
        assertEquals("success " + jni.requestId, result);
        assertEquals("begin", events.get(0));
        assertArrayEquals(data, server.reads().get(0));
    }

    @Test
    public void callbackReadTypeBRelaysThroughTheNativeLibraryToAResolvedHost() {
        EIDReadCardJNI jni = new EIDReadCardJNI(context, CardReader.getInstance().getHandler(), "localhost", server.getPort(), TERMINAL, 1);
        // The name lookup runs on HostResolveThread and arrives as msgServerIp on the main looper,
        // so the looper is pumped until serverIp is set before reading.
        RecordingReadCallback.pumpUntil(() -> jni.serverIp != null);
        assertEquals("127.0.0.1", jni.serverIp);
        jni.startRead(1, card);
        String result = awaitResult();
        assertEquals("success " + jni.requestId, result);
        assertArrayEquals(data, server.reads().get(0));
    }

    @Test
    public void cardModeZeroDetectsTypeA() {
        EIDReadCardJNI jni = reader(server.getPort());
        jni.startRead(0, card);
        String result = awaitResult();
        assertEquals("success " + jni.requestId, result);
        // Mode 0 must end with cardMode 2, the mode the type A tests pass in.
        assertEquals(2, jni.cardMode);
    }

    @Test
    public void readCardFromIntentReadsAnNfcBTag() {
        EIDReadCardJNI jni = reader(server.getPort());
        // The tag lists only NFC_B, the technology CardStub.tag marks as connected.
        jni.readCardFromIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, card.tag(TagTechnology.NFC_B)));
        String result = awaitResult();
        assertEquals("success " + jni.requestId, result);
        assertArrayEquals(data, server.reads().get(0));
    }

    @Test
    public void readerModeReadsADiscoveredTag() {
        // Both the hardware flag and the NFC feature are set so that getDefaultAdapter returns an
        // adapter under Robolectric.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        // setup() takes the activity through create, start and resume before reader mode is
        // enabled on it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EIDReadCardJNI jni = reader(server.getPort());
        jni.enableReaderMode(adapter, activity);
        // Hands the tag to the callback registered by enableReaderMode, as a real discovery would.
        shadowOf(adapter).dispatchTagDiscovered(card.tag(TagTechnology.NFC_B));
        String result = awaitResult();
        assertEquals("success " + jni.requestId, result);
        assertArrayEquals(data, server.reads().get(0));
        jni.disableReaderMode();
    }

    @Test
    public void usageReportReachesTheServer() {
        EIDReadCardJNI jni = reader(server.getPort());
        jni.startRead(1, card);
        awaitResult();
        String report = server.reports().get(0);
        // The report must carry the request id, the terminal id, document type 0 and card state 1
        // in quoted key:'value' form.
        assertTrue(report, report.contains("reqId:'" + jni.requestId + "'"));
        assertTrue(report, report.contains("cIdInfo:'" + TERMINAL + "'"));
        assertTrue(report, report.contains("documentType:'0'") && report.contains("rCardState:'1'"));

        // from Android 10 an ordinary app may not read the device id
        shadowOf(context.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        // Clearing events makes awaitResult return the second read's result rather than the
        // first's.
        events.clear();
        jni.startRead(1, card);
        awaitResult();
        assertEquals(2, server.reports().size());
        // Once the device id can't be read, the second report must hold an empty tld field.
        assertTrue(server.reports().get(1), server.reports().get(1).contains("tld:''"));
    }

    @Test
    public void constructorArgumentErrors() {
        android.os.Handler handler = CardReader.getInstance().getHandler();
        // A null context must throw with message -53007, and a null handler with -53008.
        for (Object[] bad : new Object[][] {{null, handler, "-53007"}, {context, null, "-53008"}}) {
            try {
                new EIDReadCardJNI((android.content.Context) bad[0], (android.os.Handler) bad[1], "127.0.0.1", 1, TERMINAL, 1);
                throw new AssertionError("no exception");
            } catch (Exception e) {
                assertEquals(bad[2], e.getMessage());
            }
        }
        // These five calls don't throw. Each failure is queued on the handler, in order: empty
        // host -53009, port 65536 -53010, null terminal -13001, short terminal -13003, last
        // argument 0 -13011.
        new EIDReadCardJNI(context, handler, "", 1, TERMINAL, 1);
        new EIDReadCardJNI(context, handler, "127.0.0.1", 65536, TERMINAL, 1);
        new EIDReadCardJNI(context, handler, "127.0.0.1", 1, null, 1);
        new EIDReadCardJNI(context, handler, "127.0.0.1", 1, "T0001", 1);
        new EIDReadCardJNI(context, handler, "127.0.0.1", 1, TERMINAL, 0);
        // One idle delivers all five queued failures in the order the readers were built.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("failed -53009", "failed -53010", "failed -13001", "failed -13003", "failed -13011"), events);
    }

    @Test
    public void unresolvableHostFailsWith13010() {
        // The name can't be resolved, so HostResolveThread's failure path is expected to report
        // -13010.
        new EIDReadCardJNI(context, CardReader.getInstance().getHandler(), "no-such-host.example", 1, TERMINAL, 1);
        assertEquals("failed -13010", awaitResult());
    }

    @Test
    public void serverDownFailsThenTheSameReaderReadsAgain() throws Exception {
        int port = freePort();
        EIDReadCardJNI jni = reader(port);
        jni.startRead(2, card);
        // Nothing listens on the free port, so the read fails with -20001.
        assertEquals("failed -20001", awaitResult());
        events.clear();
        // A server opened later on the same port must serve a second read by the same reader, so a
        // failed read leaves the reader usable.
        try (EidServerStub later = new EidServerStub(port)) {
            jni.startRead(2, card);
            String result = awaitResult();
        assertEquals("success " + jni.requestId, result);
            assertArrayEquals(data, later.reads().get(0));
        }
    }

    @Test
    public void secondStartReadDuringAReadLeavesItRunning() {
        EIDReadCardJNI jni = reader(server.getPort());
        jni.startRead(2, card);
        // The second call comes while the first read is running; only one begin may appear, and
        // the result must be success.
        jni.startRead(1, card);
        String result = awaitResult();
        assertEquals("success " + jni.requestId, result);
        assertEquals(1, events.stream().filter("begin"::equals).count());
    }

    @Test
    public void dataEndingInAShortOrAFullBlockIsReadWhole() {
        int[] lengths = {200, 384};
        for (int i = 0; i < lengths.length; i++) {
            byte[] someData = identity(lengths[i]);
            events.clear();
            // The same server receives both reads, so reads() holds them in order and read i is
            // found at index i.
            reader(server.getPort()).startRead(2, new CardStub(someData));
            assertTrue(awaitResult().startsWith("success"));
            assertArrayEquals(someData, server.reads().get(i));
        }
    }

    @Test
    public void serverSilentAfterTheHeaderFailsWith22003() throws Exception {
        // Connections complete into the backlog, but nothing is ever accepted or answered, so the
        // reader gets past connecting and then fails with -22003.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            reader(silent.getLocalPort()).startRead(2, card);
            assertEquals("failed -22003", awaitResult());
        }
    }

    @Test
    public void tagListingNfcABesideNfcBIsRefused() {
        // The intent has no action and its tag lists both NFC_A and NFC_B; the read must be
        // refused with -93002.
        reader(server.getPort()).readCardFromIntent(new Intent().putExtra(NfcAdapter.EXTRA_TAG, card.tag(TagTechnology.NFC_A, TagTechnology.NFC_B)));
        assertEquals("failed -93002", awaitResult());
    }

    private EIDReadCardJNI reader(int port) {
        return new EIDReadCardJNI(context, CardReader.getInstance().getHandler(), "127.0.0.1", port, TERMINAL, 1);
    }

    private String awaitResult() {
        return recorder.awaitResult();
    }

    private static int freePort() throws Exception {
        // The port is free when the probe closes, but nothing then holds it, so a later bind may
        // race with other users.
        try (ServerSocket probe = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            return probe.getLocalPort();
        }
    }

    private static byte[] identity(int length) {
        byte[] text = new byte[length];
        for (int i = 0; i < length; i++) {
            // Byte i is 'A' + i % 26; for 300 bytes the last, at index 299, is 'A' + 13 = 'N'.
            text[i] = (byte) ('A' + i % 26);
        }
        return text;
    }
}
