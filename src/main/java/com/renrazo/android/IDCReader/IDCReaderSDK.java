/*
 * Thin static wrappers that forward to the native wltdecode functions and return their int results
 * unchanged.
 */
package com.renrazo.android.IDCReader;

public class IDCReaderSDK {
	private static final String TAG = "unpack";
	
	static {
		// Runs once at class load, before any native method can be called.
		System.loadLibrary("wltdecode");
	}
	
	
	public static int init(String lib) {
		return wltInit(lib);
	}
	
	public static int unpack(byte[] wlt, byte[] bmp) {
		return wltGetBMP(wlt, bmp);
	}
	
	public static native int wltInit(String lib);
	public static native int wltGetBMP(byte[] wlt, byte[] bmp);

}
