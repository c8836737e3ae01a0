package com.tallavo.sdk.eid;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    /**
     * randomString draws from this uppercase alphabet, so each output char carries 4 bits.
     */
    private static String hexChars = "0123456789ABCDEF";

    public static RSAPublicKey parsePublicKey(byte[] key) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(key);
            return (RSAPublicKey) keyFactory.generatePublic(pubKeySpec);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static RSAPrivateKey parsePrivateKey(byte[] key) {
        try {
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(key);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            return (RSAPrivateKey) kf.generatePrivate(keySpec);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static byte[] rsaEncrypt(RSAPublicKey pubKey, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            return cipher.doFinal(data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static byte[] rsaSign(RSAPrivateKey priKey, byte[] data) {
        try {
            Signature sign = Signature.getInstance("SHA256withRSA");
            sign.initSign(priKey);
            sign.update(data);
            return sign.sign();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null on any failure, including a wrong key or bad padding, and does not log. DESede
     * needs a 16- or 24-byte key.
     */
    public static byte[] desDecrypt(byte[] key, byte[] data) {
        try {
            SecretKey secret = new SecretKeySpec(key, "DESede");
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secret);
            return cipher.doFinal(data);
        } catch (Exception ex) {
            return null;
        }
    }

    public static byte[] desEncrypt(byte[] key, byte[] data) {
        try {
            SecretKey secret = new SecretKeySpec(key, "DESede");
            // ECB with PKCS5 padding always adds padding up to the next multiple of 8. For
            // example, 50 bytes become 56, and 48 bytes also become 56.
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secret);
            return cipher.doFinal(data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Every char is ASCII, so getBytes gives exactly length bytes. The 24-byte 3DES keys rely on
     * this, for example randomString(24).
     */
    public static String randomString(int length) {
        StringBuffer string = new StringBuffer();
        Random r = new SecureRandom();
        for (int i = 0; i < length; i++) {
            string.append(hexChars.charAt(r.nextInt(hexChars.length())));
        }
        return string.toString();
    }

    public static String sha256Hex(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(data);
            byte[] digest = md.digest();
            // The +1 signum keeps the value non-negative. %064X zero-pads, so the result is always
            // 64 uppercase chars even when the digest starts with zero bytes.
            return String.format("%064X", new BigInteger(+1, digest));
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Reads exactly file.length() bytes. A missing file or a short read returns null.
     */
    public static byte[] readFile(File file) {
        try {
            byte[] bytes = new byte[(int) file.length()];
            InputStream iStream = new FileInputStream(file);
            int offset = 0;
            int read = 0;
            while (offset < bytes.length
                    && (read = iStream.read(bytes, offset, bytes.length
                    - offset)) > 0) {
                offset += read;
            }
            if (offset != bytes.length) {
                throw new IOException("not read data in file");
            }
            iStream.close();
            return bytes;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Replaces any existing content of the file.
     */
    public static boolean writeFile(File file, byte[] data) {
        try {
            OutputStream oStream = new FileOutputStream(file);
            oStream.write(data);
            oStream.close();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static void logDebug(String data) {
        Log.d("IdCard", data);
    }

    /**
     * mkdir creates only the last directory level, and its result is ignored, so later writes fail
     * if a parent is missing.
     */
    public static String getStorageDir() {
        // init sdcard path
        String storageDir = Environment.getExternalStorageDirectory()
                .getAbsolutePath();
        storageDir += "/Android/data/" + "android.os.privilege.data";

        File file = new File(storageDir);
        if (!file.exists()) {
            file.mkdir();
        }
        return storageDir;
    }
}
