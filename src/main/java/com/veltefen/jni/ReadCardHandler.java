/*
 * Handles messages on the given looper for one EIDReadCardJNI: msgReadCard starts its read thread,
 * msgServerIp stores msg.obj as serverIp, and any other code is ignored.
 */
package com.veltefen.jni;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.veltefen.idocr.util.Logger;

/* 读证消息处理类 */
final class ReadCardHandler  extends Handler
{	final EIDReadCardJNI jni;

	ReadCardHandler(EIDReadCardJNI parent, Looper looper){ super(looper); jni = parent;}

	public final void handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case EIDReadCardJNI.msgReadCard:// 开始读证
			Logger.log("Handler 开始readCard ");
			jni.startReadThread();
			break;
		case EIDReadCardJNI.msgServerIp:// 修改ip
			// msg.obj must be a String, or this cast throws ClassCastException.
			jni.serverIp = (String)msg.obj;
			Logger.log("  Handler mip "+ jni.serverIp);
			break;
		}// end of switch
	}
}
