/*
 * Reads an identity card and relays its data to a remote server over TCP. A card is reached either
 * as an NfcB tag (from an intent, a tag or reader mode) or through a VelteFenReadCardCallBack that
 * sends type A or type B commands. A start path that accepts its card sets busy, sends the start
 * message and posts msgReadCard to mainHandler, and startReadThread runs ReadCardTask on a new
 * thread. readElectronicCertificate, readCipherData and readFileInChunks form one chain that
 * passes commands between card and server through transceiveApdu and eidSendOUT, and eidSendOUT
 * needs initTcp to have opened the socket first. Outcomes reach the caller's Handler as messages:
 * 10000001 at start, 30000003 on success, and 90000009 with a negative code in arg1 on failure.
 */
package com.veltefen.jni;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.veltefen.idocr.sdk.VelteFenReadCardCallBack;
import com.veltefen.idocr.sdk.VelteFenSESDK;
import com.veltefen.idocr.util.DeviceIdUtil;
import com.veltefen.idocr.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;

public class EIDReadCardJNI {
    /**
     * Shared by every eidSendOUT call: it is cleared and then filled by a single socket read, so
     * one server reply is capped at 1423 bytes.
     */
    private byte[] responseBuffer = new byte[1423];
    Handler handler;
    private int mode = 1;
    // 1 = type B, 2 = type A
    int cardMode;
    String serverIp;
    int serverPort;
    String terminalCode;
    private VelteFenReadCardCallBack callback;
    /**
     * Message code posted to mainHandler once a start path has accepted a card.
     */
    static final int msgReadCard = 200;
    private Intent intent;
    Context context;
    /**
     * Both streams are set by initTcp, used by eidSendOUT and closed by closeTcpSocket; they stay
     * null until initTcp succeeds.
     */
    OutputStream socketOut = null;
    InputStream socketIn = null;
    /**
     * On the NFC paths a non-null, connected nfcB means a read is under way, and a second start
     * while it is connected is only logged.
     */
    NfcB nfcB = null;
    /**
     * Set once in the static block and passed unchanged as the flags bitmask of
     * NfcAdapter.enableReaderMode.
     */
    public static int readerModeFlags;
    Socket socket;
    private byte[] sixByteBuffer = new byte[6];
    private int stateFlag = 0;

    private NfcAdapter nfcAdapter;
    private Activity activity;
    private int typeIndex = 0;
    private int readMode = 1;
    /**
     * Starts at 1 and is replaced by the constructor's timeout only when every check passes; zero
     * or less is rejected with -13011.
     */
    int timeout = 0x01;

    private final int readTimeout = 6000;
    /**
     * 0 after a constructor whose checks all pass, otherwise the negative code already reported
     * there. The NFC start paths refuse to read while it is negative, and setHostUnresolved sets
     * it to -13010.
     */
    int errorCode = 0;


    int attemptCount = 0;
    int lastState = 0;
    long lastTime;

    /**
     * Every start path that accepts a card sets this to 128.
     */
    int mreqId;
    String sessionId;
    String deviceImei;
    /**
     * Sent as reqId in the report built by sendSdInfo.
     */
    String requestId;
    /**
     * Base64 of the inner-command reply with its status pattern removed; set by
     * readElectronicCertificate and placed in front of the upload in readFileInChunks.
     */
    private String cipherInfo;


    /**
     * True on the NFC paths and false after startRead. It decides whether transceiveApdu talks to
     * nfcB or to the callback, and whether failure reporting closes nfcB.
     */
    boolean isNfc = true;
    private boolean canRead = true;
    private boolean canSend = true;

    /**
     * Message msgReadCard, sent from the start paths, is handled on the main looper.
     */
    final Handler mainHandler = new ReadCardHandler(this, Looper.getMainLooper());

    static {
        // Must run before any native method is called, which is why it sits in the static
        // initialiser.
        System.loadLibrary("eidjni");
        readerModeFlags = 31;
    }

    public native int readCardJNI(String s1, String s2, String s3, int i, long timestamp, int i2, int i3);

    public native String encryptJNI(String str, int i);

    /**
     * Every argument check reports its code at once through sendReadFailedCode and also keeps it
     * in errorCode, so the object is still built and a later NFC start reports the same code
     * again. Only a null context or handler throws, and sendReadFailedCode itself sends through
     * the handler. The checks run in this order: server address, port in 1..65535, terminal code
     * present and exactly 7 characters, then timeout above zero.
     */
    public EIDReadCardJNI(Context context, Handler handler, String serverIP, int serverPort, String terminalCode, int timeout) {
        // the checked exception is passed on without a throws clause
        if (context == null) {
            throw rethrow(new Exception("-53007"));
        } else if (handler == null) {
            throw rethrow(new Exception("-53008"));
        } else {
            this.context = context;
            this.handler = handler;

            // "".endsWith(x) is true only when x is empty, so this branch needs a non-empty
            // address; a null or empty one gives -53009.
            if (serverIP != null && !"".endsWith(serverIP)) {
                if (serverPort <= 0 || serverPort > 65535) {
                    errorCode = -53010;
                    sendReadFailedCode(errorCode);
                } else if (terminalCode == null || "".endsWith(terminalCode)) {
                    errorCode = -13001;
                    sendReadFailedCode(errorCode);
                } else if (terminalCode.length() != 7) {
                    errorCode = -13003;
                    sendReadFailedCode(errorCode);
                } else if (timeout <= 0) {
                    errorCode = -13011;
                    sendReadFailedCode(errorCode);
                } else {
                    errorCode = 0;
                    // A literal IP is stored directly. Anything else goes to HostResolveThread and
                    // serverIp is not assigned here, so until it is set elsewhere the
                    // TextUtils.isEmpty(serverIp) test makes the NFC start paths fail with -13010.
                    if (DeviceIdUtil.isValidIp(serverIP)) {
                        serverIp = serverIP;
                    } else {
                        new HostResolveThread(this, serverIP).start();
                    }
                    Logger.log("     mip    " + this.serverIp);
                    this.terminalCode = terminalCode;
                    this.serverPort = serverPort;
                    this.mode = 1;
                    this.typeIndex = 0;
                    this.timeout = timeout;
                }
            } else {
                errorCode = -53009;
                sendReadFailedCode(errorCode);
            }
        }
    }

    /**
     * Handles a tag that arrived in an NFC intent. The checks run in order: server address known,
     * no constructor error, no connected nfcB, intent present; the first that fails decides the
     * code. Only after all of them pass is the start message sent and the tag inspected.
     */
    public final void readCardFromIntent(final Intent intent) {
        this.intent = intent;
        this.isNfc = true;
        try {
            this.startTime = System.currentTimeMillis();
            if (TextUtils.isEmpty(this.serverIp)) {
                this.sendReadFailed(-13010);
            } else if (this.errorCode < 0) {
                if (this.handler == null) {
                    return;
                }
                this.sendReadFailed(this.errorCode);
            } else if (this.nfcB != null && this.nfcB.isConnected()) {
                Logger.log("重复读卡");
            } else if (intent == null) {
                this.sendReadFailed(-53006);
            } else {
                this.sendStartMessage();
                Logger.log("   EIDReadCardJNI   NfcReadCard 2 ");
                // A missing EXTRA_TAG leaves tag null, and the loop below then throws; the generic
                // catch turns that into -53002.
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                boolean flag = false;
                // The tag is accepted only when NfcB is its sole technology. For a tech list
                // holding NfcB alone, flag becomes true. For NfcB plus IsoDep the length test
                // fails on every entry, so the read ends with -93002.
                for (final String tech : tag.getTechList()) {
                    if (tech.equals(NfcB.class.getName()) && tag.getTechList().length == 1) {
                        flag = true;
                    }
                }
                if (flag) {
                    this.nfcB = NfcB.get(tag);
                    // If connect() fails with an IOException, the generic catch reports -53002; a
                    // SecurityException gives -13002.
                    this.nfcB.connect();
                    this.sessionId = DeviceIdUtil.getPaddedId(this.context);
                    this.mreqId = 128;
                    Logger.log("    NfcReadCard  mreqid  " + this.mreqId);
                    this.mainHandler.sendEmptyMessage(msgReadCard);
                } else {
                    // busy was set by sendStartMessage above, so it is cleared before the rejected
                    // tag is reported.
                    this.resetBusy();
                    this.sendReadFailed(-93002);
                }
            }
        } catch (SecurityException ex2) {
            Logger.log(" SecurityException : " + ex2.toString());
            this.sendReadFailed(-13002);
            return;
        } catch (Exception ex) {
            this.sendReadFailed(-53002);
            return;
        }

    }

    /**
     * Same checks and tag test as readCardFromIntent, but for a Tag handed over directly, such as
     * one from reader mode. Here startTime is taken only after the tag has been accepted.
     */
    public final void readCardFromTag(final Tag tag) {
        try {
            this.isNfc = true;
            if (TextUtils.isEmpty(this.serverIp)) {
                this.sendReadFailedCode(-13010);
            } else if (this.errorCode < 0) {
                if (this.handler == null) {
                    return;
                }
                this.sendReadFailedCode(this.errorCode);
            } else if (this.nfcB != null && this.nfcB.isConnected()) {
                Log.e("eid-reqID", "  重复读卡 ");
                Logger.log("重复读卡");
            } else if (tag == null) {
                this.sendReadFailedCode(-53006);
            } else {
                this.sendStartMessage();
                Logger.log("   EIDReadCardJNI   NfcReadCard 2 ");
                boolean flag = false;
                for (final String tech : tag.getTechList()) {
                    if (tech.equals(NfcB.class.getName()) && tag.getTechList().length == 1) {
                        flag = true;
                    }
                }
                if (flag) {
                    this.startTime = System.currentTimeMillis();
                    this.nfcB = NfcB.get(tag);
                    this.nfcB.connect();
                    this.sessionId = DeviceIdUtil.getPaddedId(this.context);
                    this.mreqId = 128;
                    Logger.log("    NfcReadCard  mreqid  " + this.mreqId);
                    this.mainHandler.sendEmptyMessage(msgReadCard);
                } else {
                    this.resetBusy();
                    this.sendReadFailedCode(-93002);
                }
            }
        } catch (SecurityException ex2) {
            Logger.log(" SecurityException : " + ex2.toString());
            this.sendReadFailed(-13002);
            return;
        } catch (Exception ex) {
            this.sendReadFailedCode(-53002);
            return;
        }

    }

    /**
     * Stores the adapter and activity for disableReaderMode, then registers NfcTagCallback so that
     * tags found while the activity is in front reach this object. A null adapter or activity is
     * reported as -53012 or -53013, and nothing is registered.
     */
    public final void enableReaderMode(final NfcAdapter nfcAdapter, final Activity activity) {
        this.nfcAdapter = nfcAdapter;
        this.activity = activity;
        this.isNfc = true;
        if (nfcAdapter == null) {
            this.sendReadFailedCode(-53012);
        } else if (activity == null) {
            this.sendReadFailedCode(-53013);
        } else {
            final Bundle bundle = new Bundle();
            // The presence-check delay is 300 ms.
            bundle.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 300);
            if (this.nfcAdapter != null) {
                this.nfcAdapter.enableReaderMode(this.activity, new NfcTagCallback(this), EIDReadCardJNI.readerModeFlags, bundle);
            }
        }
    }

    /**
     * Uses the activity stored by enableReaderMode; does nothing if reader mode was never enabled.
     */
    public final void disableReaderMode() {
        if (this.nfcAdapter != null) {
            this.nfcAdapter.disableReaderMode(this.activity);
        }
    }

    /**
     * Sends a fixed 13-byte command through the callback's type A transceive and picks the card
     * mode from the reply length. A null reply or one of 5 bytes or fewer gives 1, a longer one
     * gives 2, and an exception gives 0. Example: a 2-byte reply returns 1, and a 20-byte reply
     * returns 2.
     */
    private int detectCardType() {
        final byte[] request = new byte[13];
        request[1] = -92;
        request[2] = 4;
        request[4] = 8;
        request[5] = -96;
        request[9] = 3;
        request[10] = 69;
        request[11] = 73;
        request[12] = 68;
        try {
            final byte[] reply = this.callback.transceiveTypeA(request);
            Logger.log("isCardType     " + DeviceIdUtil.bytesToHexString(reply));
            if (reply == null || reply.length <= 5) {
                return 1;
            }
            return 2;
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * Reads through the caller's callback instead of NFC. cardMode 0 asks detectCardType to
     * choose, 1 and 2 are used as given, and any other value is reported as -13009. A call made
     * while busy returns without any message.
     */
    public final void startRead(final int cardMode, final VelteFenReadCardCallBack callback) {
        this.callback = callback;
        this.isNfc = false;
        try {
            if (callback == null) {
                this.sendReadFailedCode(-53020);
            } else if (cardMode != 0 && cardMode != 1 && cardMode != 2) {
                this.sendReadFailedCode(-13009);
            } else {
                if (this.busy) {
                    return;
                }
                // Reset first, so a detection that fails leaves 0 and the read is reported as -1
                // below. Detection runs before the start message, so a failed detection sends only
                // the failure message.
                this.cardMode = 0;
                if (cardMode == 0) {
                    this.cardMode = this.detectCardType();
                } else {
                    this.cardMode = cardMode;
                }
                if (this.cardMode != 0) {
                    this.sendStartMessage();
                    // The session id and device id are taken at start, before any card traffic.
                    this.sessionId = DeviceIdUtil.getPaddedId(this.context);
                    this.deviceImei = DeviceIdUtil.getDeviceId(this.context);
                    this.mreqId = 128;
                    Logger.log("    NfcReadCard  mreqid  " + this.mreqId);
                    this.startTime = System.currentTimeMillis();
                    this.mainHandler.sendEmptyMessage(msgReadCard);
                } else {
                    this.sendReadFailedCode(-1);
                }
            }
        } catch (SecurityException ex2) {
            Logger.log(" SecurityException : " + ex2.toString());
            this.sendReadFailed(-13002);
            return;
        } catch (Exception ex) {
            // Any other exception ends the call without a message to the handler.
            return;
        }
    }

    /**
     * Opens the TCP link used by eidSendOUT and returns 0 on success or a negative code.
     * Socket.connect waits at most 3000 ms and throws if it cannot connect, so the catch blocks
     * below decide the code.
     */
    int initTcp(final String host, final int port) {
        try {
            Logger.log(" tcpInit  serverIP " + host + "    serverPort  " + port);
            this.socket = new Socket();
            this.socket.connect(new InetSocketAddress(host, port), 3000);
            if (!this.socket.isConnected()) {
                this.socket.connect(new InetSocketAddress(host, port), 2000);
            }
            this.socket.setSoTimeout(5000);
            //设置接收数据超时时间
            this.socket.setTcpNoDelay(true);
            //true 表示禁用 Nagle 算法
            this.socketOut = this.socket.getOutputStream();
            //打开输出流
            this.socketIn = this.socket.getInputStream();
            //打开输入流
            return 0;
        } catch (ConnectException ex) {
            return -20001;
        } catch (UnknownHostException ex2) {
            return -20001;
        } catch (SocketException ex3) {
            // ConnectException is itself a SocketException and is caught above, so only other
            // socket errors reach -20002.
            return -20002;
        } catch (Exception ex4) {
            Logger.log("  tcp init Exception： " + ex4.toString());
            return -20001;
        }
    }

    /**
     * Sends one command to the card and returns the reply as hex. Any exception here yields an
     * empty string. Card failures inside transceiveApdu come back as zero bytes rather than as an
     * exception.
     */
    public String eidApdu(final byte[] apdu) {
        String replyHex = "";
        try {
            Log.e("eid-reqID", " apdu 输入 = " + DeviceIdUtil.bytesToHexString(apdu));
            Logger.log("    eidApdu  输入     " + DeviceIdUtil.bytesToHexString(apdu) + "     " + nfcB);
            final byte[] reply = this.transceiveApdu(apdu);
            Log.e("eid-reqID", " apdu 输出 = " + DeviceIdUtil.bytesToHexString(reply));
            Logger.log("    eidApdu  输出     " + DeviceIdUtil.bytesToHexString(reply));
            replyHex = DeviceIdUtil.bytesToHexString(reply);
        } catch (Exception ex) {
            Logger.log("    apdu   Exception :    " + ex.toString());
        }
        return replyHex;
    }

    /**
     * Writes one request to the server and returns the reply of a single read as hex. A null
     * request or a missing stream skips the write but still reads. Network errors are not thrown:
     * a SocketException returns the hex of the ASCII text "20002", and any other IOException,
     * including a read timeout, returns the hex of "22003". Callers decode that hex and turn these
     * into -20002 and -22003.
     */
    public String eidSendOUT(byte[] request) {
        String s = "";
        try {
            Logger.log("    eidSendOUT   in    " + DeviceIdUtil.bytesToHexString(request));
            try {
                Arrays.fill(this.responseBuffer, (byte) 0);
                long currentTimeMillis = System.currentTimeMillis();
                if (request != null && this.socketOut != null) {
                    try {
                        this.socketOut.write(request, 0, request.length);
                        this.socketOut.flush();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        throw ex;
                    }
                }
                this.socket.setSoTimeout(5000);
                // At end of stream read returns -1, so the array allocation below throws and the
                // generic catch returns an empty string.
                final int read = this.socketIn.read(this.responseBuffer);
                final byte[] reply = new byte[read];
                System.arraycopy(this.responseBuffer, 0, reply, 0, read);
                s = DeviceIdUtil.bytesToHexString(reply);
                final long n = System.currentTimeMillis() - currentTimeMillis;
                Logger.log("  eidSendOUT  st out  " + s + "   relen   " + read + "   etime  " + n);
            } catch (SocketException ex2) {
                s = DeviceIdUtil.bytesToHexString("20002".getBytes());
            } catch (IOException ex3) {
                s = DeviceIdUtil.bytesToHexString("22003".getBytes());
            } catch (Exception ex4) {
                s = "";
                Logger.log("  Send OUT Exception:  " + ex4.toString());
            }
        } catch (Exception ex5) {
        }
        Logger.log("   st value  " + s);
        return s;
    }

    /**
     * Gives every caller a non-null reply. In NFC mode nfcB.transceive answers directly; otherwise
     * the callback for cardMode 1 or 2 is used. A null callback reply or any exception becomes 10
     * zero bytes, whose last bytes never equal -112, so callers' status checks end in an error
     * code rather than a NullPointerException. If cardMode is neither 1 nor 2, the zeroed 260-byte
     * array comes back.
     */
    private byte[] transceiveApdu(final byte[] apdu) {
        byte[] transceive = new byte[260];
        try {
            Arrays.fill(transceive, (byte) 0);
            if (this.isNfc) {
                return this.nfcB.transceive(apdu);
            } else if (cardMode == 1) {
                transceive = callback.transceiveTypeB(apdu);
            } else if (cardMode == 2) {
                transceive = callback.transceiveTypeA(apdu);
            }
            if (transceive != null) {
                return transceive;
            }else {
                transceive = new byte[10];
                Arrays.fill(transceive, (byte) 0);
                return transceive;
            }
        } catch (Exception e) {
            e.printStackTrace();
            transceive = new byte[10];
            Arrays.fill(transceive, (byte) 0);
            return transceive;
        }
    }

    /**
     * Runs the whole certificate exchange. It announces the read to the server, sends four fixed
     * commands to the card, passes two card values to the server and runs the two commands the
     * server returns, then continues with readCipherData. Any exception, including an error code
     * that cannot be parsed as a number, gives -13012.
     */
    final int readElectronicCertificate(final String terminalCode, final String requestId, final String deviceImei) {
        try {
            Logger.log(" ------------------------  电子 证照 start ------------------------- ");
            final StringBuffer sb = new StringBuffer();
            // The header is the hex text of: "04", the output of encryptJNI("", 2), 33 bytes of
            // FF, the UTF-8 bytes of terminal code, request id and IMEI joined together, a
            // timestamp, and fixed tail fields. parseHexBytes turns it into the bytes that are
            // sent.
            sb.append("04");
            sb.append(this.encryptJNI("", 2));
            sb.append("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
            sb.append(DeviceIdUtil.toHexUtf8(terminalCode + requestId + deviceImei));
            sb.append(DeviceIdUtil.getTimestamp());
            sb.append("0");
            sb.append("0");
            sb.append("070000");
            sb.append("22");
            Logger.log("     busydata     sb    " + sb.toString());
            String reply = this.eidSendOUT(DeviceIdUtil.parseHexBytes(sb.toString()));
            Logger.log("     busydata     sb retu   " + reply);
            int result;
            // A raw reply of "000000" means the server accepts. Any other reply is an error code
            // written in hex with F standing for the minus sign, so "F13005" parses to -13005. The
            // two network codes from eidSendOUT arrive as encoded text and become "-22003" or
            // "-20002" first.
            if (!TextUtils.isEmpty(reply) && reply.equals("000000")) {
                result = 0;
            } else {
                final String decoded = DeviceIdUtil.hexToString(reply);
                if (decoded.equals("22003") || decoded.equals("20002")) {
                    reply = "-" + decoded;
                }
                Logger.log(" 错误码  resultStr  2 " + reply);
                result = Integer.parseInt(reply.replaceAll("F", "-"));
            }
            if (result == 0) {
                final byte[] array = new byte[13];
                array[1] = -92;
                array[2] = 4;
                array[4] = 8;
                array[5] = -96;
                array[9] = 3;
                array[10] = 69;
                array[11] = 73;
                array[12] = 68;
                final byte[] array3 = {0, -92, 0, 0, 2, 64, 0};
                final byte[] array4 = {0, -80, 0, 8, 8};
                final byte[] array5 = {0, -124, 0, 0, 16};
                // After each of the four card commands, the byte two or three from the end must
                // equal -112, or the read stops with -13012.
                final byte[] transmit = this.transceiveApdu(array);
                // This log reads the third byte from the end, so a reply shorter than 3 bytes
                // throws here and the catch returns -13012.
                Logger.log("   apdu   return       " + DeviceIdUtil.bytesToHexString(transmit) + "  out.length " + transmit.length + " out.length-1=" + transmit[transmit.length - 2] + " out.length=" + transmit[transmit.length - 2] + " out.length-3=" + transmit[transmit.length - 3]);
                if (transmit.length <= 4 || (transmit[transmit.length - 2] != -112 && transmit[transmit.length - 3] != -112)) {
                    return -13012;
                }
                final byte[] transmit2 = this.transceiveApdu(array3);
                Logger.log("      apdu1   return      " + DeviceIdUtil.bytesToHexString(transmit2));
                if (transmit2[transmit2.length - 2] != -112 && transmit2[transmit2.length - 3] != -112) {
                    return -13012;
                }
                final byte[] transmit3 = this.transceiveApdu(array4);
                Logger.log("      apdu2   return      " + DeviceIdUtil.bytesToHexString(transmit3));
                if (transmit3[transmit3.length - 2] != -112 && transmit3[transmit3.length - 3] != -112) {
                    return -13012;
                }
                // The first 8 bytes of the binary read reply are the data. NO_WRAP leaves no line
                // breaks in the hex payload.
                final byte[] array6 = new byte[8];
                System.arraycopy(transmit3, 0, array6, 0, 8);
                final String idcc = Base64.encodeToString(array6, Base64.NO_WRAP);
                Logger.log("    idcc    " + idcc);
                final byte[] transmit4 = this.transceiveApdu(array5);
                Logger.log("      apdu3   return      " + DeviceIdUtil.bytesToHexString(transmit4));
                if (transmit4[transmit4.length - 2] != -112 && transmit4[transmit4.length - 3] != -112) {
                    return -13012;
                }
                // The first 16 bytes of the fourth reply become the hex text random. idcc and
                // random go to the server as the UTF-8 hex of "idcc;random".
                final byte[] array7 = new byte[16];
                System.arraycopy(transmit4, 0, array7, 0, 16);
                final String random = DeviceIdUtil.bytesToHexString(array7);
                Logger.log("    random    " + random);
                final String cmdReply = this.eidSendOUT(DeviceIdUtil.parseHexBytes(DeviceIdUtil.toHexUtf8(idcc + ";" + random)));
                Logger.log("   result        " + cmdReply);
                final String resultStr = DeviceIdUtil.hexToString(cmdReply);
                Logger.log("   resultStr        " + resultStr);
                // A decoded reply longer than 10 characters carries two commands as "inner;outer",
                // each the Base64 of a hex string. The outer one is sent to the card first and
                // must pass its status check, or the result is -33001; then the inner one runs.
                // Shorter replies are error codes, handled below.
                if (!TextUtils.isEmpty(resultStr) && resultStr.length() > 10) {
                    final String[] split = resultStr.split(";");
                    final String inCmd = split[0];
                    final String outCmd = split[1];
                    Logger.log(" incmd " + inCmd);
                    Logger.log("outcmd  " + outCmd);
                    final byte[] decode = Base64.decode(outCmd, Base64.NO_WRAP);
                    Logger.log("外部指令    = " + DeviceIdUtil.bytesToHexString(decode));
                    final String outerCmd = new String(decode, "UTF-8");
                    Logger.log("外部指令转换为16进制 : " + outerCmd);
                    final byte[] transmit5 = this.transceiveApdu(DeviceIdUtil.hexStringToBytes(outerCmd));
                    Logger.log(" 外部指令 out   " + DeviceIdUtil.bytesToHexString(transmit5));
                    if (transmit5[transmit5.length - 2] != -112 && transmit5[transmit5.length - 3] != -112) {
                        return -33001;
                    }
                    final byte[] decode2 = Base64.decode(inCmd, Base64.NO_WRAP);
                    Logger.log("内部指令    = " + DeviceIdUtil.bytesToHexString(decode2));
                    final String innerCmd = new String(decode2, "UTF-8");
                    Logger.log("转换为16进制 : " + outerCmd);
                    final byte[] transmit6 = this.transceiveApdu(DeviceIdUtil.hexStringToBytes(innerCmd));
                    Logger.log("内部指令返回   " + DeviceIdUtil.bytesToHexString(transmit6));
                    final String bytesToHexString3 = DeviceIdUtil.bytesToHexString(transmit6);
                    final String replace;
                    // The longer patterns are tested first, so that "9000698500" or "900000" is
                    // not left partly behind by removing only "9000".
                    if (bytesToHexString3.contains("9000698500")) {
                        replace = bytesToHexString3.replace("9000698500", "");
                    } else if (bytesToHexString3.contains("900000")) {
                        replace = bytesToHexString3.replace("900000", "");
                    } else {
                        if (!bytesToHexString3.contains("9000")) {
                            return -13012;
                        }
                        replace = bytesToHexString3.replace("9000", "");
                    }
                    Logger.log("内部指令返回  s  " + replace);
                    this.cipherInfo = Base64.encodeToString(DeviceIdUtil.hexStringToBytes(replace), Base64.NO_WRAP);
                    return this.readCipherData();
                }
                // Here the decoded text itself is the code, so "F13005" gives -13005; "22003" and
                // "20002" get a leading minus.
                Logger.log(" 错误码  resultStr  2 " + resultStr);
                String code;
                if (resultStr.equals("22003") || resultStr.equals("20002")) {
                    code = "-" + resultStr;
                } else {
                    code = resultStr;
                }
                Logger.log(" 错误码  resultStr  2 " + code);
                return Integer.parseInt(code.replaceAll("F", "-"));
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -13012;
        }
    }

    /**
     * Runs one fixed command and then a second that reads 2 bytes; those two bytes, read as a
     * big-endian hex number, are the data length passed to readFileInChunks. Example: bytes 01 2C
     * give "012C", so 300 bytes are read. Either command failing its status check gives -13012.
     */
    private int readCipherData() {
        try {
            final byte[] array = {0, -92, 0, 0, 2, 64, 1};
            final byte[] transmit = this.transceiveApdu(array);
            Logger.log("CipherData返回   " + DeviceIdUtil.bytesToHexString(transmit));
            if (transmit[transmit.length - 2] != -112 && transmit[transmit.length - 3] != -112) {
                return -13012;
            }
            final byte[] array2 = {0, -80, 0, 0, 2};
            final byte[] transmit2 = this.transceiveApdu(array2);
            Logger.log("CipherData数据返回   " + DeviceIdUtil.bytesToHexString(transmit2));
            if (transmit2[transmit2.length - 2] != -112 && transmit2[transmit2.length - 3] != -112) {
                return -13012;
            }
            final byte[] array3 = new byte[2];
            System.arraycopy(transmit2, 0, array3, 0, 2);
            final int dataLength = Integer.parseInt(DeviceIdUtil.bytesToHexString(array3), 16);
            Logger.log("  输出 去90  datalenth= " + dataLength);
            return this.readFileInChunks(dataLength);
        } catch (Exception ex) {
            ex.printStackTrace();
            return -13012;
        }
    }

    // reads the file in 128-byte blocks starting at offset 2 and sends it to the server in two halves
    private int readFileInChunks(final int length) {
        // data receives the file bytes after the 2-byte length field: block n is read from file
        // offset 2 + 128*n and stored at data[128*n].
        final byte[] data = new byte[length];
        int block = 0;
        // Index of the last block. For length 300 it is 299 / 128 = 2, so blocks 0, 1 and 2 are
        // read, at offsets 2, 130 and 258.
        final int lastBlock = (length - 1) / 128;
        int result = 0;
        // The loop never runs for length <= 2. In that case data is empty and only the cipher info
        // is uploaded.
        while (2 < length) {
            final int offset = 2 + block * 128;
            String string;
            byte[] transceiveApdu;
            if (length - offset < 128) {
                // The short final read requests length - offset + 2 bytes, which reaches 2 past
                // what data can hold. For length = 300 and offset = 258 that is 44, while data has
                // 300 - 256 = 44 bytes left, so the copy fits.
                final int last = length - offset + 2;
                Logger.log("last  " + last);
                final String hexString = Integer.toHexString(offset);
                final String hexString2 = Integer.toHexString(last);
                Logger.log("sss  " + hexString);
                // The offset goes in P1P2 as four hex digits, as in the full-block branch.
                final String offsetHex = "0000".substring(hexString.length()) + hexString;
                if (hexString2.length() == 1) {
                    string = "00B0" + offsetHex + "0" + hexString2;
                } else {
                    string = "00B0" + offsetHex + hexString2;
                }
                Logger.log("apdu    " + string);
                transceiveApdu = this.transceiveApdu(DeviceIdUtil.hexStringToBytes(string));
                Logger.log("getData数据返回   " + DeviceIdUtil.bytesToHexString(transceiveApdu));
            } else {
                final String hexString3 = Integer.toHexString(offset);
                // The length field 80 is hex for 128, the block size. The offset hex is padded to
                // four digits, so "2" becomes 0002 and "82" becomes 0082.
                if (hexString3.length() == 1) {
                    string = "00B0000" + hexString3 + "80";
                } else if (hexString3.length() == 3) {
                    string = "00B00" + hexString3 + "80";
                } else {
                    string = "00B000" + hexString3 + "80";
                }
                Logger.log("apdu    " + string);
                transceiveApdu = this.transceiveApdu(DeviceIdUtil.hexStringToBytes(string));
                Logger.log("apdu  " + string + "getData数据返回   " + DeviceIdUtil.bytesToHexString(transceiveApdu));
            }
            // When the reply hex contains "900000", three trailing bytes are dropped, otherwise
            // two. For a full block of 130 bytes ending in the two-byte pattern, 128 bytes are
            // copied. A reply without "9000" stops the loop with -13012.
            if (DeviceIdUtil.bytesToHexString(transceiveApdu).contains("900000")) {
                System.arraycopy(transceiveApdu, 0, data, block * 128, transceiveApdu.length - 3);
            } else {
                if (!DeviceIdUtil.bytesToHexString(transceiveApdu).contains("9000")) {
                    result = -13012;
                    break;
                }
                System.arraycopy(transceiveApdu, 0, data, block * 128, transceiveApdu.length - 2);
            }
            block++;
            Logger.log("num " + block + "  data " + DeviceIdUtil.bytesToHexString(data));
            // The loop ends here after the last block, because its while condition never turns
            // false on its own.
            if (block > lastBlock) {
                break;
            }
        }
        // The upload is "cipherInfo;Base64(data)", split at half its character count and sent as
        // two UTF-8 hex messages. For 101 characters the halves hold 50 and 51. The second half is
        // sent only if the first is answered with a decoded "000000".
        if (result == 0) {
            final String string2 = this.cipherInfo + ";" + Base64.encodeToString(data, Base64.NO_WRAP);
            Logger.log("     getData   s " + string2);
            final String substring = string2.substring(0, string2.length() / 2);
            final String substring2 = string2.substring(string2.length() / 2);
            Logger.log("     arrStr    " + substring);
            Logger.log("     arrStr2    " + substring2);
            String eidSendOUT = this.eidSendOUT(DeviceIdUtil.parseHexBytes(DeviceIdUtil.toHexUtf8(substring)));
            final String hexToString = DeviceIdUtil.hexToString(eidSendOUT);
            Logger.log("  resultStr   " + hexToString);
            if (!TextUtils.isEmpty(hexToString) && hexToString.equals("000000")) {
                eidSendOUT = this.eidSendOUT(DeviceIdUtil.parseHexBytes(DeviceIdUtil.toHexUtf8(substring2)));
                Logger.log("     getData   retu1 " + eidSendOUT);
                Logger.log(" ------------------------  电子 证照 end ------------------------- ");
                final String hexToString2 = DeviceIdUtil.hexToString(eidSendOUT);
                Logger.log("  resultStr1   " + hexToString2);
                // This exact decoded reply marks a finished read and returns 999, which sendSdInfo
                // reports as state 0. Anything else is parsed as an error code with F for the
                // minus sign.
                if (!TextUtils.isEmpty(hexToString2) && hexToString2.equals("ffffff000c8600900021fefe")) {
                    return 999;
                }
                Logger.log(" 错误码  resultStr  datas2 " + hexToString2);
                return Integer.parseInt(hexToString2.replaceAll("F", "-"));
            } else {
                String s;
                if (hexToString.equals("22003") || hexToString.equals("20002")) {
                    s = "-" + hexToString;
                } else {
                    s = hexToString;
                }
                Logger.log(" 错误码  resultStr  datas1 " + s);
                return Integer.parseInt(s.replaceAll("F", "-"));
            }
        }
        // Reached only when a block read failed.
        return -13012;
    }

    boolean busy = false;
    static final int msgServerIp = 2001;

    /**
     * busy is set before the message and is cleared only by resetBusy, so startRead ignores new
     * calls until then.
     */
    private void sendStartMessage() {
        this.busy = true;
        final Message message = new Message();
        message.what = 10000001;
        this.handler.sendMessage(message);
    }

    /**
     * In NFC mode it closes a connected nfcB, then reports n in arg1 under what 90000009. Errors
     * while closing, including a null nfcB, are swallowed, so the message is still sent.
     */
    final void sendReadFailed(final int n) {
        try {
            Logger.log("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~读卡失败~~~~~~~~~~~~~~~~~~~~~~~~~~~~~    " + n);
            if (this.isNfc) {
                if (this.nfcB.isConnected()) {
                    this.nfcB.close();
                } else if (this.nfcB != null) {
                    this.nfcB = null;
                }
            }
        } catch (Exception ex) {
        }
        final Message message = new Message();
        message.what = 90000009;
        message.arg1 = n;
        this.handler.sendMessage(message);
    }

    /**
     * Same steps and the same message as sendReadFailed; the start paths use both.
     */
    final void sendReadFailedCode(final int n) {
        try {
            Logger.log("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~读卡失败~~~~~~~~~~~~~~~~~~~~~~~~~~~~~    " + n);
            if (this.isNfc) {
                if (this.nfcB.isConnected()) {
                    this.nfcB.close();
                } else if (this.nfcB != null) {
                    this.nfcB = null;
                }
            }
        } catch (Exception ex) {
        }
        final Message message = new Message();
        message.what = 90000009;
        message.arg1 = n;
        this.handler.sendMessage(message);
    }

    private long startTime;
    private long costTime;


    /**
     * Builds a report on the device and the read, encrypts it and sends it to the server. It
     * returns the server's hex reply, or an empty string on any exception. costTime is measured
     * from startTime, so a start path must have run first. rCardState 999, the success value from
     * readFileInChunks, is reported as 0.
     */
    String sendSdInfo(int rCardState, final String documentType) {
        String eidSendOUT = "";
        try {
            this.costTime = System.currentTimeMillis() - this.startTime;
            final String rCardState2 = String.valueOf(rCardState == 999 ? 0 : rCardState);

            final String carrierOperator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
            String carrierOperatorName;
            // Maps the SIM operator code to a display name, and any other code to "其他". A null
            // operator is joined into the report as the text "null".
            if (carrierOperator != null) {
                if (!carrierOperator.equals("46000") && !carrierOperator.equals("46002")) {
                    if (carrierOperator.equals("46001")) {
                        carrierOperatorName = "中国联通";
                    } else if (carrierOperator.equals("46003")) {
                        carrierOperatorName = "中国电信";
                    } else {
                        carrierOperatorName = "其他";
                    }
                } else {
                    carrierOperatorName = "中国移动";
                }
            } else {
                carrierOperatorName = null;
            }
            // The report is single-quoted key:value text inside braces, not strict JSON.
            final StringBuilder sb = new StringBuilder();
            final String s3 = "{carrierOperator:'" + carrierOperatorName + "'";
            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            String netWorkType = "";
            // With no active connection, or a type other than Wi-Fi or mobile, the network type
            // stays empty.
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    netWorkType = "WIFI";
                    Log.d("logger", "Network Type : " + netWorkType);
                } else {
                    if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        netWorkType = activeNetworkInfo.getSubtypeName();
                        Log.e("logger", "Network getSubtypeName : " + netWorkType);
                        final int subtype = activeNetworkInfo.getSubtype();
                        // Subtypes are grouped by generation. Other subtypes keep the subtype name
                        // unless it names one of the 3G standards.
                        switch (subtype) {
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                                netWorkType = "2G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                                netWorkType = "3G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_LTE:
                                netWorkType = "4G";
                                break;
                            default:
                                if ((netWorkType.equalsIgnoreCase("TD-SCDMA")) || (netWorkType.equalsIgnoreCase("WCDMA")) || (netWorkType.equalsIgnoreCase("CDMA2000"))) {
                                    netWorkType = "3G";
                                }
                                break;
                        }
                        Log.e("logger", "Network getSubtype : " + subtype);
                    }
                    Log.e("logger", "Network Type : " + netWorkType);
                }
            } else {
                Log.e("logger", "Network Type : " + netWorkType);
            }
            final String netWorkTypeInfo = ",netWorkType:'" + netWorkType + "'";
            final String sysVersion = ",sysVersion:'" + Build.VERSION.RELEASE + "'";
            final String tProduct = ",tProduct:'" + Build.BRAND + "'";
            final String cIdInfo = ",cIdInfo:'" + terminalCode + "'";
            final String tNum = ",tNum:'" + Build.MODEL + "'";
            final String sysInfo = ",sysInfo:'Android'";
            // getDeviceId() needs phone-state permission, and from Android 10 an ordinary app may
            // not read it at all. The report then goes with an empty tld.
            String deviceId;
            try {
                deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            } catch (SecurityException ex) {
                deviceId = "";
            }
            final String tld = ",tld:'" + deviceId + "'";
            final String reqId = ",reqId:'" + requestId + "'";
            final String documentTypeInfo = ",documentType:'" + documentType + "'";
            final String sdkVersion = ",sdkVersion:'" + VelteFenSESDK.getSDKVersion() + "'";
            // rCardTime is the start time in epoch milliseconds, and rCardTimeLong is the elapsed
            // time in milliseconds.
            final String rCardTime = ",rCardTime:'" + startTime + "'";
            final String string = sb.append(s3).append(netWorkTypeInfo).append(sysVersion).append(tProduct).append(cIdInfo).append(tNum).append(sysInfo).append(tld).append(reqId).append(documentTypeInfo).append(sdkVersion).append(rCardTime).append(",rCardState:'").append(rCardState2).append("'").append(",rCardTimeLong:'").append(costTime).append("'").append("}").toString();
            Logger.log("  sendSD  s11 = " + string);
            String str;
            // For documentType "0" the marker "DBDBDDBB" is encrypted together with the report.
            // For any other type it is placed in clear before the encrypted report.
            if ("0".equals(documentType)) {
                str = this.encryptJNI("DBDBDDBB" + DeviceIdUtil.toHexUtf8(string), 1);
            } else {
                str = "DBDBDDBB" + this.encryptJNI(DeviceIdUtil.toHexUtf8(string), 1);
            }
            Logger.log("  sendSD  str = " + str);
            eidSendOUT = this.eidSendOUT(DeviceIdUtil.parseHexBytes(str));
            Logger.log("  sendSD  sdStr = " + eidSendOUT);
            return eidSendOUT;
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return eidSendOUT;
    }

    /**
     * ReadCardTask runs on a new thread of its own, not on the thread that calls this method.
     */
    void startReadThread() {
        Logger.log("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~读卡开始~~~~~~~~~~~~~~~~~~~~~~~~~~~~~    ");
        new Thread(new ReadCardTask(this)).start();
    }

    /**
     * After this, every NFC start path reports -13010; sendHostUnresolved reports the same code at
     * once.
     */
    void setHostUnresolved() {
        this.errorCode = -13010;
    }

    void sendHostUnresolved() {
        this.sendReadFailedCode(-13010);
    }

    /**
     * Only the NFC paths use nfcB; reads through the callback leave it alone.
     */
    void closeNfc() throws IOException {
        if (this.nfcB != null && this.isNfc) {
            this.nfcB.close();
        }
    }

    /**
     * Closes the input stream, output stream and socket in that order. An IOException from one
     * propagates and skips the ones after it.
     */
    void closeTcpSocket() throws IOException {
        Logger.log("closeTcpsocket");
        if (this.socketIn != null) {
            this.socketIn.close();
        }
        if (this.socketOut != null) {
            this.socketOut.close();
        }
        if (this.socket != null) {
            this.socket.close();
        }
    }

    /**
     * The result travels as message.obj under what 30000003.
     */
    void sendReadSuccess(final String result) {
        Logger.log("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~读卡成功~~~~~~~~~~~~~~~~~~~~~~~~~~~~~    ");
        final Message message = new Message();
        message.what = 30000003;
        message.obj = result;
        this.handler.sendMessage(message);
    }

    void resetBusy() {
        this.busy = false;
    }

    /**
     * T is inferred as RuntimeException at each call, so a checked exception escapes without a
     * throws clause. The return type only lets callers write throw rethrow(...) to end the branch.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }
}
