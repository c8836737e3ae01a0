package com.veltefen.jni;

import android.util.Log;

import com.veltefen.idocr.util.DeviceIdUtil;
import com.veltefen.idocr.util.Logger;

/* 读证线程执行器 */
final class ReadCardTask implements Runnable
{
    ReadCardTask(EIDReadCardJNI jni){ this.jni = jni;}

    final EIDReadCardJNI jni;

    public final void run()
    {
      // The failure count starts from zero on each run; the loop stops once it reaches
      // jni.timeout.
      jni.attemptCount = 0;
      // 读身份证
      int readFlag = 0;
      try{
          do
          {
              Logger.log("  while 1  " + jni.serverIp);
              // A nonzero result from initTcp ends the run at once, with no retry, after reporting
              // the failure, closing the socket and ending the read.
              readFlag = jni.initTcp(jni.serverIp, jni.serverPort);
              Logger.log("   11111111111111  tcpflag " + readFlag);
              if (readFlag != 0)
              {
                  jni.sendReadFailed(readFlag);
                  jni.closeTcpSocket();
                  jni.resetBusy();
                  return;
              }
              Logger.log("tcpflag    " + readFlag);
              Logger.log("readCard   开始 " + jni.requestId + "   mimei " + jni.sessionId + "  mcid " + jni.terminalCode);
              jni.lastTime = System.currentTimeMillis();


              jni.requestId = DeviceIdUtil.getDeviceCode(jni.context);

              Log.e("eid-reqID", " 1 reqid = "+jni.requestId);

              // Without NFC and with a card mode other than 1, the electronic certificate is read;
              // otherwise the card is read through readCardJNI.
              if(!jni.isNfc&&jni.cardMode!=1) {
                readFlag = jni.readElectronicCertificate(jni.terminalCode, jni.requestId, jni.deviceImei);
                  Logger.log("  while last  "+ jni.sendSdInfo(readFlag, "2"));
              }
              else{
                  readFlag = jni.readCardJNI(jni.terminalCode, jni.sessionId, jni.requestId, jni.mreqId, jni.lastTime, jni.attemptCount, 1);
                  Logger.log("  while last  "+ jni.sendSdInfo(readFlag, "0"));
              }
              jni.closeNfc();
              // 没有读卡成 失败次数加1
              jni.attemptCount = jni.attemptCount+1;
           Log.e("eid-reqID", " 1 flag = "+readFlag);
           Logger.log("  while 2 flag  "+ readFlag+"  readnum  "+ jni.attemptCount);
          }
          // 读卡成功或达到次数上限时结束
          while (readFlag <= 0 && jni.attemptCount < jni.timeout );
      }
      catch (Exception e)
      {
          e.printStackTrace();
          // On an exception the failure is reported as -1, and the read ends after closing the
          // socket and releasing the card.
          jni.sendReadFailed(-1);
          try{
              jni.closeTcpSocket();
              jni.closeNfc();
          }
          catch (Exception ignored)
          {
          }
          jni.resetBusy();
          return;
      }


      if (readFlag >0)
      {
    	  Logger.log("readCard  1 flag "+ readFlag);
          Log.e("eid-reqID", " 2 reqid = "+jni.requestId);
          jni.sendReadSuccess(jni.requestId);// 成功 sendReadSuccess
      }
      else{
      	  jni.sendReadFailed(readFlag);// 失败 sendReadFailed
      }
      // 关闭连接 释放资源
      try{
    	  jni.closeTcpSocket();
          jni.closeNfc();
      }
      catch (Exception e)
      {
          jni.sendReadFailed(-54003);
      }
      // resetBusy runs after both success and failure.
      jni.resetBusy();
      return;
    }
}
