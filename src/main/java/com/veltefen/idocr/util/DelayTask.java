package com.veltefen.idocr.util;

import android.os.Handler;
import android.os.Message;

/**
 * Measures the delay to the delay-test server with type probes over TCP, or times one HTTP round
 * trip when the TCP server can't be reached, and answers on the handler with READ_CARD_DELAY.
 */
class DelayTask implements Runnable {
	private final Handler handler;
	private final int type;

	DelayTask(Handler handler, int type) {
		this.handler = handler;
		this.type = type;
	}

	public void run() {
		// These statics are shared, so a previous run's average and failure count must not leak
		// in.
		DelayUtil.average = 0L;
		DelayUtil.failedTime = 0;
		long result;
		if (DelayUtil.tcpInit(DelayUtil.ip, DelayUtil.port, handler) == 0) {
			long sum = 0L;
			result = 0L;
			// Stops at the first negative result, an error code, which is then sent unchanged.
			for (int i = 0; i < type && result >= 0; i++) {
				result = DelayUtil.sendTCP("OK".getBytes());
				sum += result;
			}
			if (result >= 0) {
				// Probes counted in failedTime drop out of the divisor. Type 3 with one failure
				// and sum 40 gives 40 / 2 = 20. With no answered probe the average is 0.
				int answered = type - DelayUtil.failedTime;
				DelayUtil.average = answered > 0 ? sum / answered : 0L;
				result = DelayUtil.average;
			}
			try {
				DelayUtil.closeTcpsocket();
			} catch (Exception e) {
				Logger.log("  Delay closeTcpsocket Exception   " + e.toString());
			}
		} else {
			result = DelayUtil.sendHttpData();
		}
		Message msg = new Message();
		msg.what = DelayUtil.READ_CARD_DELAY;
		// Holds the average, the HTTP time or a negative error code.
		msg.arg1 = (int) result;
		handler.sendMessage(msg);
	}
}
