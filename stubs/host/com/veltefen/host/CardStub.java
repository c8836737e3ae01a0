/*
 * Stand-in for an ID card: an APDU responder holding file 4000 (16 bytes) and file 4001 (a
 * 2-byte big-endian length, then the data it is given). It answers through the caller's card
 * link (VelteFenReadCardCallBack) and, as an INfcTag, through Android's NFC classes.
 */
package com.veltefen.host;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.veltefen.idocr.sdk.VelteFenReadCardCallBack;

import java.security.SecureRandom;
import java.util.Arrays;

public class CardStub extends INfcTag.Default implements VelteFenReadCardCallBack {
    static final byte[] AID = {(byte) 0xA0, 0, 0, 0, 3, 0x45, 0x49, 0x44};
    private static final byte[] OK = {(byte) 0x90, 0};

    private final byte[] file4000 = new byte[16];
    private final byte[] file4001;
    private byte[] selected;
    private byte[] challenge;

    public CardStub(byte[] data) {
        for (int i = 0; i < file4000.length; i++) {
            file4000[i] = (byte) (0x11 * i);
        }
        file4001 = new byte[data.length + 2];
        file4001[0] = (byte) (data.length >> 8);
        file4001[1] = (byte) data.length;
        System.arraycopy(data, 0, file4001, 2, data.length);
    }

    /** A tag for the NFC paths, listing the given technologies (TagTechnology.NFC_A, NFC_B). */
    public Tag tag(int... technologies) {
        Bundle[] extras = new Bundle[technologies.length];
        for (int i = 0; i < technologies.length; i++) {
            extras[i] = new Bundle();
            extras[i].putByteArray(NfcB.EXTRA_APPDATA, new byte[4]);
            extras[i].putByteArray(NfcB.EXTRA_PROTINFO, new byte[3]);
            extras[i].putShort(NfcA.EXTRA_SAK, (short) 0);
            extras[i].putByteArray(NfcA.EXTRA_ATQA, new byte[2]);
        }
        Tag tag = new Tag(new byte[] {1, 2, 3, 4}, technologies, extras, 1, 1L, this);
        // Robolectric's connect() does not mark the tag, and transceive() checks it.
        tag.setConnectedTechnology(TagTechnology.NFC_B);
        return tag;
    }

    public synchronized byte[] respond(byte[] apdu) {
        if (apdu.length < 4 || apdu[0] != 0) {
            return status(0x6D, 0);
        }
        int lc = apdu.length > 5 ? apdu[4] & 0xFF : 0;
        byte[] body = Arrays.copyOfRange(apdu, Math.min(5, apdu.length), Math.min(5 + lc, apdu.length));
        int le = apdu.length == 5 ? apdu[4] & 0xFF : 0;
        switch (apdu[1] & 0xFF) {
            case 0xA4: // SELECT
                if ((apdu[2] & 0xFF) == 4 && Arrays.equals(body, AID)) {
                    return join(new byte[] {0x6F, 2, (byte) 0x84, 0}, OK);
                }
                if (Arrays.equals(body, new byte[] {0x40, 0})) {
                    selected = file4000;
                } else if (Arrays.equals(body, new byte[] {0x40, 1})) {
                    selected = file4001;
                } else {
                    return status(0x6A, 0x82);
                }
                return OK.clone();
            case 0xB0: // READ BINARY
                if (selected == null) {
                    return status(0x6A, 0x82);
                }
                int offset = (apdu[2] & 0x7F) << 8 | apdu[3] & 0xFF;
                if (offset >= selected.length) {
                    return status(0x6B, 0); // offset outside the file
                }
                // With Le 00 in a 5-byte APDU, this returns no data at all, whereas on an ISO 7816
                // card Le 00 asks for up to 256 bytes.
                return join(Arrays.copyOfRange(selected, offset, Math.min(offset + le, selected.length)), OK);
            case 0x84: // GET CHALLENGE
                challenge = new byte[le];
                new SecureRandom().nextBytes(challenge);
                return join(challenge, OK);
            case 0x82: // EXTERNAL AUTHENTICATE
                // The card accepts the raw challenge echoed back, whereas a real card checks a
                // cryptogram computed from the challenge with a key.
                return challenge != null && Arrays.equals(body, challenge) ? OK.clone() : status(0x63, 0);
            case 0x88: // INTERNAL AUTHENTICATE
                byte[] answer = new byte[8];
                for (int i = 0; i < answer.length && body.length > 0; i++) {
                    // The 8-byte answer comes from a fixed arithmetic rule on the body, not from a
                    // keyed cryptogram as on a real card.
                    answer[i] = (byte) (body[i % body.length] * 7 + i + 1);
                }
                return join(answer, OK);
            default:
                return status(0x6D, 0);
        }
    }

    public byte[] transceiveTypeA(byte[] apdu) {
        return respond(apdu);
    }

    public byte[] transceiveTypeB(byte[] apdu) {
        return respond(apdu);
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }

    @Override
    public int connect(int nativeHandle, int technology) {
        return 0;
    }

    @Override
    public boolean isPresent(int nativeHandle) {
        return true;
    }

    @Override
    public TransceiveResult transceive(int nativeHandle, byte[] data, boolean raw) {
        // Ignores the handle and the raw flag and reports success for every command, even when the
        // card answers with an error status.
        return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, respond(data));
    }

    private static byte[] status(int sw1, int sw2) {
        return new byte[] {(byte) sw1, (byte) sw2};
    }

    static byte[] join(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
