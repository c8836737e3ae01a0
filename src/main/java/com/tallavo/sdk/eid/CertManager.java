package com.tallavo.sdk.eid;

import android.content.Context;
import android.util.Base64;

import com.tallavo.sdk.eid.CertModels.CertRecord;
import com.tallavo.sdk.eid.CertModels.KeyRecord;
import com.google.gson.Gson;

import java.io.File;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.concurrent.TimeUnit;

/**
 * Singleton that loads, verifies and stores the activation certificate and the session token. Both
 * are kept 3DES-encrypted in the shared storage directory.
 */
public class CertManager {

    // root public key used to verify certificates and encrypt cert requests
    private static final String rootPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAi2WVrcOMRCSoSiM5wDPtdk4SvzvQLwT+lQKztEQYNHB/kaNLFwCfHaqui3kA67DtqU5DzIGvwrPON6/QmNA/+8abXh1ahKAtqCf13qRbsQPlktpA+YOzYKqwt3G7D/rKuHZNM4ZxCoedCHzyIneAMtAsM14j66PsFxw1Vl31NLvV1FKxuN+M4CCbKRFu/hnsax4/WqNAquRyd2oGavPJ50v5G2WDTzbQ+KU5chIenoZNDfO6+m5x79WBcV/nPN2a6YgUy5JCUrNdC6lkx9D5rem11yYiXxqme48YxyRyyqaDR5fk9MQU1rnr7mJpPnkVfHI2E49avhjImD8ELGD3FwIDAQAB";
    private static final String baseUrl = "http://api.eidcore.example/eidcore/api/IDinfo";

    private static CertManager instance = null;
    // version
    private final int version = 1;
    private final String brandName = "EIDCORE";
    // cert
    private final String certFileName = ".eidcore_cert";
    private final String keyFileName = ".eidcore_key";
    private Context context;
    private CertInfo certInfo;
    private String token;

    private CertManager() {
    }

    public static synchronized CertManager getInstance() {
        if (instance == null) {
            instance = new CertManager();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;

        // periodic check
        startPeriodicCheck();
    }

    /**
     * Only valid after authorize has parsed a certificate. Before that, certInfo is null.
     */
    public String getUserId() {
        return certInfo.userId;
    }

    public String getToken() {
        synchronized (this) {
            return token;
        }
    }

    /**
     * Starts a thread that wakes every hour and refreshes the token once the saved key record is
     * older than a day. The loop never ends, and an interrupt is only logged. Each call to init
     * starts one more thread.
     */
    private void startPeriodicCheck() {

        new Thread(new Runnable() {

            public void run() {
                while (true) {
                    try {
                        // check and refresh
                        Thread.sleep(TimeUnit.HOURS.toMillis(1));

                        KeyRecord keyRecord = loadKey();
                        if (keyRecord != null && keyRecord.token != null) {
                            // Only authorize sets certInfo, so nothing is refreshed until
                            // authorize has parsed a cert.
                            if (certInfo != null) {
                                if (!refreshKey(keyRecord, certInfo)) {

                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Returns 0 on success. Returns 1 when the cert or key file is absent, the signature fails, or
     * the appId does not match. Returns 2 when the token is older than a day and the exchange
     * failed.
     */
    public int authorize(String appId) {
        CertRecord cert = loadCert();
        if (cert == null || cert.payload == null || cert.seed == null) {
            return 1;
        }

        byte[] data = Base64.decode(cert.payload, Base64.DEFAULT);
        // verify signature
        if (!verifySignature(data)) {
            return 1;
        }

        // parse cert
        certInfo = parseCertResponse(cert.seed, data);
        if (!appId.equals(certInfo.appId)) {
            return 1;
        }

        // must have token
        KeyRecord keyRecord = loadKey();
        if (keyRecord == null || keyRecord.token == null) {
            return 1;
        }
        // The stored token becomes current before the refresh, so getToken still returns it if the
        // refresh fails.
        token = keyRecord.token;

        if (!refreshKey(keyRecord, certInfo)) {
            return 2;
        }
        return CertModels.ResultCode.success;
    }

    /**
     * A token saved less than 24 hours ago is kept as it is. An older one is replaced through
     * exchangeKey, and the new token is saved with a fresh timestamp. The instance lock makes
     * getToken wait while a swap is in progress.
     */
    private boolean refreshKey(KeyRecord keyRecord, CertInfo certInfo) {
        synchronized (this) {
            // check key expire
            long day = TimeUnit.DAYS.toMillis(1);
            long timeDiff = System.currentTimeMillis() - keyRecord.timestamp;
            if (timeDiff < day) {
                return true;
            }

            // exchange key
            String newToken = exchangeKey(certInfo);
            if (newToken != null) {
                token = newToken;
                saveKey(token);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * The payload is 454 signed bytes followed by a 256-byte signature at the end, so anything of
     * 256 bytes or less is rejected. The signed length matches the fixed fields read by
     * parseCertResponse: 32 + 128 + 294 = 454.
     */
    private boolean verifySignature(byte[] data) {
        if (data.length <= 256) {
            return false;
        }

        RSAPublicKey pubKey = CryptoUtils.parsePublicKey(Base64.decode(rootPublicKey, Base64.DEFAULT));
        try {
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(pubKey);
            // the signed part is the first 454 bytes, the signature is the last 256 bytes
            sig.update(data, 0, 454);
            return sig.verify(data, data.length - 256, 256);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public int activate(String email, String license, String devfp) {
        return performActivation(email, devfp, license);
    }

    /**
     * Cert and key files are written only after the key exchange succeeds, so a failed activation
     * leaves earlier files as they were.
     */
    private int performActivation(String uid, String devfp, String license) {
        // get root public key
        RSAPublicKey pubKey = CryptoUtils.parsePublicKey(Base64.decode(rootPublicKey, Base64.DEFAULT));
        if (pubKey == null) {
            return CertModels.ResultCode.errorKeyMissing;
        }

        // random for data encryption
        String random = CryptoUtils.randomString(24);

        // request cert
        String ret = null;
        // random is sent to the server as certRandom and then saved as the cert seed. Its 24 ASCII
        // bytes are the 3DES key that decrypts the session key, both here and in authorize.
        ret = requestCert(uid, devfp, pubKey, random, license);
        if (ret == null) {
            return CertModels.ResultCode.errorRequestFailed;
        }

        // parse cert
        CertInfo certInfo = parseCertResponse(random, Base64.decode(ret, Base64.DEFAULT));

        // exchange session key
        token = exchangeKey(certInfo);
        if (token == null) {
            return CertModels.ResultCode.errorKeyMissing;
        }
        // save cert
        if (!saveCert(random, ret)) {
            return CertModels.ResultCode.errorVerifyFailed;
        }
        // save key
        if (!saveKey(token)) {
            return CertModels.ResultCode.errorVerifyFailed;
        }

        return CertModels.ResultCode.success;
    }

    /**
     * Layout: bytes 0-31 hold the user id and 32-159 the app id, both trimmed. Bytes 160-453 hold
     * a 294-byte X.509 public key. Bytes 454-455 give the session key length, low byte first, and
     * the encrypted session key follows from 456. Example: byte 454 = 0x10 and byte 455 = 0x02
     * give 0x0210 = 528 bytes.
     */
    private CertInfo parseCertResponse(String random, byte[] ret) {
        CertInfo certInfo = new CertInfo();

        certInfo.userId = new String(ret, 0, 32).trim();
        certInfo.appId = new String(ret, 32, 128).trim();
        certInfo.publicKey = new byte[294];
        System.arraycopy(ret, 160, certInfo.publicKey, 0, 294);
        // encrypted session
        int sessionKeyLen = (ret[455] & 0xff) << 8 | (ret[454] & 0xff);
        byte[] sessionKeyBytes = new byte[sessionKeyLen];
        System.arraycopy(ret, 456, sessionKeyBytes, 0, sessionKeyBytes.length);
        // decrypt session
        certInfo.sessionKey = CryptoUtils.desDecrypt(random.getBytes(), sessionKeyBytes);
        return certInfo;
    }

    /**
     * The request fields are JSON-encoded and RSA-encrypted with the root key. If rsaEncrypt
     * returns null, the request is not sent.
     */
    private String requestCert(String uid, String devfp, RSAPublicKey pubKey,
                               String raw, String license) {
        String ret = null;

        Gson gson = new Gson();
        Http.CertReq certReq = new Http.CertReq();
        Http.CertEncryptData encryptData = new Http.CertEncryptData();
        encryptData.devinfo = devfp;
        encryptData.email = "";
        encryptData.openId = "";
        encryptData.verifyCode = "0000";
        encryptData.license = license;
        encryptData.certRandom = raw;

        String data = gson.toJson(encryptData);

        byte[] encrypt = CryptoUtils.rsaEncrypt(pubKey, data.getBytes());
        if (encrypt == null) {
            return null;
        }

        // Base64.DEFAULT inserts line breaks into the encoded text, and the value is sent with
        // them.
        certReq.encryption = Base64.encodeToString(encrypt, Base64.DEFAULT);
        certReq.rootCertID = "00000001";
        certReq.userID = uid;
        String url = baseUrl + "/certRequest";
        String httpRet = Http.httpPost(url, gson.toJson(certReq).getBytes());
        if (httpRet != null) {
            Http.BaseRsp rsp = gson.fromJson(httpRet, Http.BaseRsp.class);
            if (certReq == null) {
            } else {
                // Only status "0" counts as success. In that case data holds the Base64 cert
                // payload.
                if (rsp.status.equals("0")) {
                    ret = rsp.data;
                }
            }
        }

        return ret;
    }

    /**
     * The random string plus userId is encrypted with the cert's public key and signed with the
     * session key, which is parsed as a PKCS#8 private key. When the server accepts, the random
     * string itself becomes the token; nothing is read from the response body.
     */
    private String exchangeKey(CertInfo certInfo) {
        Http.CommExchangeReq exchangeReq = new Http.CommExchangeReq();
        RSAPrivateKey priKey;
        RSAPublicKey pubKey;

        // exchange key
        String random = CryptoUtils.randomString(24);
        String text = random + certInfo.userId;
        pubKey = CryptoUtils.parsePublicKey(certInfo.publicKey);
        byte[] data = CryptoUtils.rsaEncrypt(pubKey, text.getBytes());
        priKey = CryptoUtils.parsePrivateKey(certInfo.sessionKey);
        byte[] sign = CryptoUtils.rsaSign(priKey, data);

        exchangeReq.keydata = Base64.encodeToString(data, Base64.DEFAULT);
        exchangeReq.sign = Base64.encodeToString(sign, Base64.DEFAULT);
        exchangeReq.userID = certInfo.userId;

        try {
            String url = baseUrl + "/commKeyExch";
            String httpRet = Http.httpPost(url, new Gson().toJson(exchangeReq)
                    .getBytes());
            if (httpRet != null) {
                Gson gson = new Gson();
                Http.BaseRsp rsp = gson.fromJson(httpRet, Http.BaseRsp.class);
                if (exchangeReq == null) {
                } else {
                    if (rsp.status.equals("0")) {
                        return random;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private boolean saveCert(String random, String ret) {
        CertRecord record = new CertRecord();
        record.seed = random;
        record.payload = ret;

        // The file key depends only on brandName, so changing brandName makes existing cert and
        // key files unreadable.
        String key = deriveFileKey();
        byte[] encFileData = CryptoUtils.desEncrypt(key.getBytes(),
                record.toBytes());
        File file = new File(CryptoUtils.getStorageDir(), certFileName);

        if (!CryptoUtils.writeFile(file, encFileData)) {
            return false;
        }
        return true;
    }

    private boolean saveKey(String token) {
        KeyRecord record = new KeyRecord();
        record.token = token;
        record.timestamp = System.currentTimeMillis();

        String key = deriveFileKey();
        byte[] encFileData = CryptoUtils.desEncrypt(key.getBytes(),
                record.toBytes());
        File file = new File(CryptoUtils.getStorageDir(), keyFileName);
        if (!CryptoUtils.writeFile(file, encFileData)) {
            return false;
        }
        return true;
    }

    /**
     * Returns null when the file is missing or unreadable, or when decryption or parsing fails.
     */
    private CertRecord loadCert() {
        File file = new File(CryptoUtils.getStorageDir(), certFileName);
        byte[] fileData = CryptoUtils.readFile(file);
        if (fileData == null) {
            return null;
        }

        String key = deriveFileKey();
        byte[] data = CryptoUtils.desDecrypt(key.getBytes(), fileData);
        if (data == null) {
            return null;
        }
        return CertRecord.fromBytes(data);
    }

    private KeyRecord loadKey() {
        File file = new File(CryptoUtils.getStorageDir(), keyFileName);
        byte[] fileData = CryptoUtils.readFile(file);
        if (fileData == null) {
            return null;
        }

        String key = deriveFileKey();
        byte[] data = CryptoUtils.desDecrypt(key.getBytes(), fileData);
        if (data == null) {
            return null;
        }
        return KeyRecord.fromBytes(data);
    }

    /**
     * Takes the first 24 hex chars of SHA-256(brandName). Their ASCII bytes form the 24-byte 3DES
     * key.
     */
    private String deriveFileKey() {
        String key = CryptoUtils.sha256Hex(brandName.getBytes());
        key = key.substring(0, 24);
        return key;
    }

    private class CertInfo {
        public String userId;
        public String appId;
        public byte[] publicKey;
        public byte[] sessionKey;
    }

}
