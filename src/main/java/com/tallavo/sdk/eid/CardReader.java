package com.tallavo.sdk.eid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.veltefen.idocr.util.DelayUtil;

/**
 * Process-wide singleton that passes read events posted to its handler on to the one registered
 * callback.
 */
public class CardReader {

    private static CardReader instance = null;
    private Context context;
    private ReadCallback callback;
    /**
     * Messages are handled on the main looper, so callback methods run on the main thread. Events
     * are dropped if no callback is set. For the success code msg.obj must be a String, and for
     * the failure code arg1 holds the reason.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10000001: {
                    CryptoUtils.logDebug("handle msg READ_CARD_START");
                    if (callback != null) {
                        callback.onReadBegin();
                    }
                }
                break;
                case 30000003: {
                    String data = (String) msg.obj;
                    CryptoUtils.logDebug("handle msg READ_CARD_SUCCESS " + data);
                    if (callback != null) {
                        callback.onReadSuccess(data);
                    }
                }
                break;
                // read progress
                case DelayUtil.READ_CARD_DELAY: {
                    // The progress value arrives in arg1 but is not passed to the callback.
                    int progress = msg.arg1;
                }
                break;
                case 90000009: {
                    int reasonCode = msg.arg1;
                    CryptoUtils.logDebug("handle msg READ_CARD_FAILED "
                            + reasonCode);
                    if (callback != null) {
                        callback.onReadFailed(reasonCode);
                    }
                }
                break;
            }
        }
    };

    private CardReader() {
    }

    public static synchronized CardReader getInstance() {
        if (instance == null) {
            instance = new CardReader();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Replaces any earlier callback, because only one listener is kept.
     */
    public void setCallback(ReadCallback callback) {
        this.callback = callback;
    }

    public interface ReadCallback {
        void onReadBegin();

        void onReadSuccess(String data);

        void onReadFailed(int reasonCode);
    }

}
