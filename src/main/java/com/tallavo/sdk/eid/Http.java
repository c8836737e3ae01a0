/*
 * Posts a byte body as UTF-8 JSON to a URL and returns the whole reply as UTF-8 text. It returns
 * null for any status other than 200 and for any exception, which it logs through
 * CryptoUtils.logDebug. The nested classes are plain public-field holders for request and response
 * bodies.
 */
package com.tallavo.sdk.eid;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Http {

    /**
     * The connect timeout is 5 s and the read timeout 10 s; the finally block disconnects on every
     * path, including early returns.
     */
    public static String httpPost(String url, byte[] body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            // Other success codes such as 201 or 204 also give null, so callers get the same null
            // for an HTTP error as for a network failure.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // read returns -1 at end of stream, and the buffer is never empty, so the loop ends
            // only at end of stream.
            while ((read = in.read(buffer)) > 0) {
                reply.write(buffer, 0, read);
            }
            in.close();
            // The reply is decoded as UTF-8 whatever charset the server declares.
            return reply.toString("UTF-8");
        } catch (Exception ex) {
            CryptoUtils.logDebug("httpPost failed " + ex);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static class CertReq {
        public String encryption;
        public String rootCertID;
        public String userID;
    }

    public static class CertEncryptData {
        public String devinfo;
        public String email;
        public String openId;
        public String verifyCode;
        public String license;
        public String certRandom;
    }

    public static class CommExchangeReq {
        public String keydata;
        public String sign;
        public String userID;
    }

    public static class BaseRsp {
        public String status;
        public String data;
    }
}
