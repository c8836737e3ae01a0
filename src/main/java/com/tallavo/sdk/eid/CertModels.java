package com.tallavo.sdk.eid;

import com.google.gson.Gson;

/**
 * Persisted record types and numeric result codes.
 */
public class CertModels {

    /**
     * seed is the 24-char random whose bytes decrypt the session key. payload is the Base64 cert
     * from the server. The record is stored as JSON and then 3DES-encrypted.
     */
    public static class CertRecord {
        public String seed;
        public String payload;

        public byte[] toBytes() {
            try {
                Gson gson = new Gson();
                String json = gson.toJson(this);
                return json.getBytes();
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        /**
         * Returns null for malformed JSON. Gson also yields null for empty input, so callers must
         * check for null.
         */
        public static CertRecord fromBytes(byte[] data) {
            try {
                Gson gson = new Gson();
                CertRecord inst = gson.fromJson(new String(data),
                        CertRecord.class);

                return inst;
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
    }

    public static class KeyRecord {
        public String token;
        /**
         * Milliseconds since the epoch at which the token was saved. refreshKey compares it
         * against 24 hours.
         */
        public long timestamp;

        public byte[] toBytes() {
            try {
                Gson gson = new Gson();
                String json = gson.toJson(this);
                return json.getBytes();
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        public static KeyRecord fromBytes(byte[] data) {
            try {
                Gson gson = new Gson();
                KeyRecord inst = gson.fromJson(new String(data),
                        KeyRecord.class);

                return inst;
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
    }

    public static class ResultCode {
        public static int success = 0;
        public static int errorNotInitialized = 100;
        public static int errorKeyMissing = 101;
        public static int errorRequestFailed = 102;
        public static int errorVerifyFailed = 103;
        public static int errorKeyExchange = 104;
        public static int errorCertExpired = 105;
        public static int errorNetwork = 106;
        public static int errorUnknown = 107;
    }
}
