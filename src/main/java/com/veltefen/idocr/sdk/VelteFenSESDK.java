/*
 * Reports the SDK version as one fixed string through a single static method.
 */
package com.veltefen.idocr.sdk;

public class VelteFenSESDK {
    public static String getSDKVersion() {
        return "7.1.1"; // Version: 7.1.1
    }
}
