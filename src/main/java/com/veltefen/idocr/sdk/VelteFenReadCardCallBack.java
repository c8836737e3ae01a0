package com.veltefen.idocr.sdk;

/**
 * The caller's link to the card: EIDReadCardJNI.startRead sends each APDU through it and reads
 * the card's reply, status bytes included.
 */
public interface VelteFenReadCardCallBack {
    byte[] transceiveTypeA(byte[] apdu);

    /**
     * Used for type B cards, with the same contract as transceiveTypeA.
     */
    byte[] transceiveTypeB(byte[] apdu);
}
