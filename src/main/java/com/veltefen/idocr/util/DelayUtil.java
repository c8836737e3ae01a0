/*
 * Measures network round-trip latency to a test host, either over a raw TCP socket or by an HTTP
 * POST. getDelayTime accepts types 1 to 5 and runs a DelayTask for them on a new thread. Any other
 * type gets an immediate READ_CARD_DELAY message. The TCP path shares one static socket and its
 * streams, so tcpInit must succeed before sendTCP, and closeTcpsocket releases them. Each probe
 * returns elapsed milliseconds, -20003 on a socket timeout, or -20004 on any other exception.
 */
package com.veltefen.idocr.util;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;

public class DelayUtil {
	public static final int READ_CARD_DELAY = 40000004;

	static String ip = "delay-test.example";
	static int port = 9999;

	/**
	 * These are static and shared by every caller, and tcpInit sets all three, so concurrent
	 * measurements would use the same connection.
	 */
	private static OutputStream socketOut = null;
	private static InputStream socketIn = null;
	private static Socket msocket;
	private Handler mhan;

	public static void getDelayTime(final Handler handler, final int type) {
		Logger.log("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~"+"时延开始"+"~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		// Types 1 to 5 are measured off the caller's thread.
		if (type > 0 && type <= 5) {
			DelayTask delayTask = new DelayTask(handler, type);
			new Thread(delayTask).start();
		} else {
			// Any other type, for example 0 or 6, is answered at once on the caller's thread with
			// arg1 set to -13011.
			Message msg = new Message();
			msg.what = READ_CARD_DELAY;
			msg.arg1 = -13011;
			handler.sendMessage(msg);
		}
	}

	static long average = 0L;
	/**
	 * Counts mismatched TCP replies across calls; sendTCP does not reset it.
	 */
	static int failedTime = 0;

	/**
	 * Times one probe over the socket opened by tcpInit. An exact 2-byte reply of hex 4F4B gives
	 * elapsed milliseconds: sent at 1000 and answered at 1042 gives 42. Any other reply gives 0
	 * and increments failedTime.
	 */
	static long sendTCP(byte[] sendByte) {
		long result = 0L;
		byte[] responseByte = new byte[2];
		try {
			long stime = System.currentTimeMillis();
			Logger.log("  "+"Delay"+" sendTCP in  "+DeviceIdUtil.bytesToHexString(sendByte));
			sendcardtran(socketOut, sendByte);
			// A read with no byte within 5 s throws SocketTimeoutException, which returns -20003.
			msocket.setSoTimeout(5000);
			
			int len = socketIn.read(responseByte);
			
			long etime = System.currentTimeMillis();
			// The length is checked too, because a short read leaves zero bytes in the buffer and
			// end of stream returns -1.
			if("4F4B".equals(DeviceIdUtil.bytesToHexString(responseByte))&&len == 0x02) {
				result = etime - stime;
			}else {
				failedTime++;
			}
			Logger.log("  "+"Delay"+" sendTCP out  "+DeviceIdUtil.bytesToHexString(responseByte)+"   length "+len+"  "+"时间"+"  "+result);

		} catch (SocketTimeoutException e) {
			Logger.log("  "+"sendTCP"+ " SocketTimeoutException   "+e.toString());

			return -20003;
		} catch (Exception e) {
			Logger.log("  "+"sendTCP"+ " Exception   "+e.toString());
			
			return -20004;
		}
		return result;

	}

	private static void sendcardtran(OutputStream out, byte[] buff)
			throws IOException {
		if ((buff != null) && (out != null)) {
			out.write(buff, 0, buff.length);
			// The flush sends the probe before the reply is awaited, so buffering is not timed.
			out.flush();
		}

	}

	/**
	 * Returns 0 on success, -20003 on a connect timeout and -20004 on other failures.
	 */
	static int tcpInit(String ip_addr, int port, Handler handler) {
		try {
			msocket = new Socket();
			msocket.connect(new InetSocketAddress(ip_addr, port), 3000);
			// A second connect, with a 2 s timeout, runs only if the first returned unconnected.
			if (!msocket.isConnected()) {
				msocket.connect(new InetSocketAddress(ip_addr, port), 2000);
			}

			msocket.setSoTimeout(5000);
			// Disabling Nagle sends the small probe at once instead of holding it to coalesce,
			// which would inflate the measured time.
			msocket.setTcpNoDelay(true);
			socketOut = msocket.getOutputStream();
			socketIn = msocket.getInputStream();
		} catch (SocketTimeoutException e) {
			Logger.log("  "+"tcpInit"+ " SocketTimeoutException   "+e.toString());

			return -20003;
		} catch (Exception e) {
			Logger.log("  "+"tcpInit"+ " Exception   "+e.toString());
			
			return  -20004;
		}
		return 0;
	}

	/**
	 * Each close is skipped when its object is null, so calling this before tcpInit throws no
	 * NullPointerException. The first IOException stops the remaining closes.
	 */
	static void closeTcpsocket() throws IOException {
		Logger.log("closeTcpsocket");
		if (socketIn != null) {
			socketIn.close();
		}
		if (socketOut != null) {
			socketOut.close();
		}
		if (msocket != null) {
			msocket.close();
		}

	}

	/**
	 * Times one POST of a fixed 20-character body. The start mark comes before getOutputStream,
	 * which opens the connection, so the connect time is included.
	 */
	static long sendHttpData() {
		String httpurl = "http://delay-test.example:9999/idocr-httptest/process/testInfo.do";
		PrintWriter out = null;
		BufferedReader in = null;
		HttpURLConnection conn = null;
		StringBuffer sb = new StringBuffer();
		try {
			
			conn = (HttpURLConnection) new URL(httpurl).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("User-Agent", "directclient");
			conn.setRequestProperty("Connection", "close");
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(5000);
			long stime = System.currentTimeMillis();
			Logger.log("~~~~~~~~~~~~    "+"Delay"+"    stime      "+stime);
			out = new PrintWriter(new OutputStreamWriter(conn.getOutputStream()));
			out.println("12345678900987654321");
			out.close();
			in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			// Reading to end of stream makes the stop time cover the whole response body.
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
			in.close();
			long etime = System.currentTimeMillis();
			long time =  etime-stime;
			Logger.log(" ~~~~~~~~~~~~~   "+"Delay"+"    etime      "+time);
			conn.disconnect();
			return time;
			

		} catch (SocketTimeoutException e) {
			Logger.log("  "+ " ConnectTimeoutException   "+e.toString());
			return -20003;
		} catch (Exception e) {
			Logger.log("  "+  " Exception   "+e.toString());
			
			return -20004;
		} finally {
			// The finally block runs on success as well, and any IOException from closing is
			// ignored.
			try {
				if (conn != null) {
					conn.disconnect();
				}
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
		
	}
}
