/*
 * Adapts NfcAdapter's reader callback to EIDReadCardJNI: each discovered tag is logged with its
 * tech count and the current isNfc flag, then handed to readCardFromTag.
 */
package com.veltefen.jni;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.util.Log;

                        /* 注册的读卡回调方法，在读卡回调的时候调用jni.readCardFromTag */
final class NfcTagCallback  implements NfcAdapter.ReaderCallback
{
    NfcTagCallback(EIDReadCardJNI jni){ this.jni = jni;}

    final EIDReadCardJNI jni;


    public final void onTagDiscovered(Tag tag)
    {
        Log.e("eid-reqID", " Tag length = "+tag.getTechList().length+"   readFlag  "+jni.isNfc);
        jni.readCardFromTag(tag);
    }
}
