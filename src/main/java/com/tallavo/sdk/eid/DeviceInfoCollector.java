package com.tallavo.sdk.eid;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Builds a device fingerprint hash from the IMEI, Android ID, serial and a stored random salt.
 */
public class DeviceInfoCollector {

    private final String dataFileName = ".android.os.privilege.data";
    private final String placeholder = "00000000";
    private Context context;

    public void init(Context context) {
        this.context = context;
    }

    /**
     * The salt is created once and reused, so the hash stays the same across calls while the salt
     * file exists. Deleting the file changes the hash.
     */
    private String getOrCreateSalt() {
        String value = readSalt();
        if (value == null) {
            // create and save salt
            value = CryptoUtils.randomString(32);
            writeSalt(value);
        }
        return value;
    }

    private String readSalt() {
        try {
            File file = new File(CryptoUtils.getStorageDir() + "/" + dataFileName);
            if (!file.exists()) {
                return null;
            }

            byte[] bytes = CryptoUtils.readFile(file);
            // If readFile returns null, new String throws. The catch then returns null, and a new
            // salt is created.
            return new String(bytes);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private boolean writeSalt(String value) {
        try {
            File file = new File(CryptoUtils.getStorageDir() + "/" + dataFileName);
            FileOutputStream fileOutput = new FileOutputStream(file);
            fileOutput.write(value.getBytes());
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Any unavailable value is replaced with "00000000", so computeHash never sees null. The IMEI
     * is read only when READ_PHONE_STATE is granted.
     */
    public String getDeviceFingerprint() {
        DeviceFingerprint fp = new DeviceFingerprint();

        TelephonyManager manager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        // get IMEI
        if (ActivityCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            fp.imei = placeholder;
        } else {
            fp.imei = manager.getDeviceId();
            if (fp.imei == null) {
                fp.imei = placeholder;
            }
        }
        // get android id
        fp.androidId = Settings.System.getString(context.getContentResolver(),
                Settings.System.ANDROID_ID);
        if (fp.androidId == null) {
            fp.androidId = placeholder;
        }
        // get serial
        fp.serial = Build.SERIAL;
        if (fp.serial == null) {
            fp.serial = placeholder;
        }
        // get salt
        fp.salt = getOrCreateSalt();

        return fp.computeHash();
    }

    private class DeviceFingerprint {
        public String imei;
        public String androidId;
        public String serial;
        public String salt;

        /**
         * Each value is copied into a 64-byte slot at offsets 0, 64, 128 and 192 of a zeroed
         * 256-byte buffer. Values longer than 64 are cut, and shorter ones leave zeros behind
         * them. For example, a 15-digit IMEI fills bytes 0-14 and leaves 15-63 at zero. The copy
         * length comes from String.length(), which matches getBytes only for single-byte chars.
         */
        public String computeHash() {
            byte[] buffer = new byte[256];
            System.arraycopy(imei.getBytes(), 0, buffer, 0,
                    imei.length() > 64 ? 64 : imei.length());
            System.arraycopy(androidId.getBytes(), 0, buffer, 64,
                    androidId.length() > 64 ? 64 : androidId.length());
            System.arraycopy(serial.getBytes(), 0, buffer, 128,
                    serial.length() > 64 ? 64 : serial.length());
            System.arraycopy(salt.getBytes(), 0, buffer, 192,
                    salt.length() > 64 ? 64 : salt.length());

            // sha256 hash
            return CryptoUtils.sha256Hex(buffer);
        }
    }
}
