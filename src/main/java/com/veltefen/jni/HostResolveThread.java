/*
 * Runs the name lookup on its own thread so the blocking lookup stays off the main looper. On
 * UnknownHostException it logs the host, then calls setHostUnresolved and sendHostUnresolved on
 * the reader, in that order; EIDReadCardJNITest expects this to reach CardReader's callback as
 * -13010.
 */
package com.veltefen.jni;

import android.os.Message;

import com.veltefen.idocr.util.DeviceIdUtil;
import com.veltefen.idocr.util.Logger;

import java.net.UnknownHostException;

/* 解析服务器域名的线程，结果以消息 msgServerIp 交给 mainHandler */
final class HostResolveThread extends Thread
{
    HostResolveThread(EIDReadCardJNI jni, String host){ this.jni = jni; this.host = host;}

    final EIDReadCardJNI jni;
    final String host;

    public final void run()
    {
        try {
            // Only UnknownHostException is caught; any other exception ends the thread without a
            // message.
            Message msg = jni.mainHandler.obtainMessage(EIDReadCardJNI.msgServerIp, DeviceIdUtil.resolveHostAddress(host));
            jni.mainHandler.sendMessage(msg);
        } catch (UnknownHostException e) {
            Logger.log("  resolve host failed " + host);
            jni.setHostUnresolved();
            jni.sendHostUnresolved();
        }
    }
}
