/*
 * Runs one whole card read under Robolectric, the way an app would. A CardStub built from the
 * -Dcard text (or DEFAULT_CARD) answers every APDU that EIDReadCardJNI sends through its
 * VelteFenReadCardCallBack, and an EidServerStub receives what was read. The reader is given
 * CardReader's handler, so its outcome comes back as a CardReader.ReadCallback call. The test
 * pumps the main looper until either final callback sets done or 30 seconds pass, then prints each
 * payload the server received.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.tallavo.sdk.eid.CardReader;
import com.veltefen.host.CardStub;
import com.veltefen.host.EidServerStub;
import com.veltefen.idocr.sdk.VelteFenReadCardCallBack;
import com.veltefen.jni.EIDReadCardJNI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/**
 * Reads a card as a caller would: the card and the eID server are the stand-ins from stubs/host.
 * Run: mvn -B test -Dtest=ReadCardExample -Dcard="text on the card"
 */
@RunWith(RobolectricTestRunner.class)
public class ReadCardExample {
    private static final String DEFAULT_CARD = "NAME=ZHANG SAN;SEX=M;NATION=HAN;BIRTH=19900101;"
            + "ADDRESS=NO. 1 EXAMPLE ROAD, EXAMPLE DISTRICT, EXAMPLE CITY, EXAMPLE PROVINCE;"
            + "ID=110101199001011234;ISSUER=EXAMPLE CITY PUBLIC SECURITY BUREAU;"
            + "VALID=20200101-20400101;PHOTO=NONE;REMARK=THIS IS A SAMPLE IDENTITY LINE FOR THE EXAMPLE "
            + "AND HOLDS NO REAL PERSON'S DATA";

    /**
     * Set by either final callback and read by the wait loop; volatile makes the write visible on
     * whichever thread the callback runs.
     */
    private volatile boolean done;

    @Test
    public void readCard() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // The text goes to the card as UTF-8 bytes, and CardStub stores its length in two bytes,
        // so it must stay below 65536 bytes.
        String text = System.getProperty("card", DEFAULT_CARD);
        CardStub card = new CardStub(text.getBytes(StandardCharsets.UTF_8));
        // The server is closed when the try block ends, even if the read throws.
        try (EidServerStub server = new EidServerStub(0)) {
            CardReader.getInstance().init(context);
            CardReader.getInstance().setCallback(new CardReader.ReadCallback() {
                public void onReadBegin() {
                    System.out.println("onReadBegin");
                }

                public void onReadSuccess(String requestId) {
                    System.out.println("onReadSuccess request id " + requestId);
                    done = true;
                }

                public void onReadFailed(int reasonCode) {
                    System.out.println("onReadFailed " + reasonCode);
                    done = true;
                }
            });
            EIDReadCardJNI reader = new EIDReadCardJNI(context, CardReader.getInstance().getHandler(),
                    "127.0.0.1", server.getPort(), "T000001", 1);
            // Mode 0 leaves the card type to the reader; EIDReadCardJNITest expects it to settle
            // on mode 2. Both transceive methods answer from the same card, so either path works.
            reader.startRead(0, new VelteFenReadCardCallBack() {
                public byte[] transceiveTypeA(byte[] apdu) {
                    return card.respond(apdu);
                }

                public byte[] transceiveTypeB(byte[] apdu) {
                    return card.respond(apdu);
                }
            });
            // When the deadline passes, the loop only stops waiting; the printing below then shows
            // whatever the server has received, which may be nothing.
            long end = System.currentTimeMillis() + 30000;
            while (!done && System.currentTimeMillis() < end) {
                // idle() runs the queued main-looper messages, which is where CardReader's handler
                // turns the reader's messages into the callbacks above.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            for (byte[] read : server.reads()) {
                System.out.println("server read from the card: " + new String(read, StandardCharsets.UTF_8));
            }
        }
    }
}
