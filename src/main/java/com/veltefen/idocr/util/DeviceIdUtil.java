package com.veltefen.idocr.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Pattern;

public final class DeviceIdUtil {

	private static String cachedId = "";

	/**
	 * Builds the device ID from the brand code and the padded device serial.
	 * The result is cached after the first call.
	 *
	 * @param context
	 *            , Context
	 * @return Device ID
	 */
	public static String getDeviceId(Context context) {
		// The empty string marks "not yet built"; after the first call the ID never changes for
		// this process, even when it was built from the current time.
		if ("".equals(cachedId)) {
			StringBuilder sb = new StringBuilder();
			sb.append(getBrandCode());
			String serialNo = getDeviceSerial(context);
			if (serialNo != null && !"".equals(serialNo)) {
				// Pads the serial to 17 characters; a serial of 17 or more characters gets no
				// padding, since makePadding with zero or less returns "".
				sb.append(serialNo).append(makePadding(17 - serialNo.length()));
			} else {// add padding
				// The fallback ID is unique per run only, because the time changes between
				// launches.
				sb.append(System.currentTimeMillis()).append(makePadding(17));
			}
			cachedId = sb.toString();
		}
		return cachedId;
	}

	/**
	 * Returns the hex form of the binary brand code of the device manufacturer.
	 *
	 * @return brand code in hex
	 */
	private static String getBrandCode() {
		String brandCode = "";
		String brand = Build.MANUFACTURER;
		if (brand.equals(PosBrand.HZRPOS.getManufacturer())) {
			brandCode = PosBrand.HZRPOS.getBinaryCode();

		} else if (brand.equals(PosBrand.WANGPOS.getManufacturer())) {
			brandCode = PosBrand.WANGPOS.getBinaryCode();
		} else if (brand.equals(PosBrand.SHENGTENGPOS.getManufacturer())) {
			brandCode = PosBrand.SHENGTENGPOS.getBinaryCode();
		} else if (brand.equals(PosBrand.LIANDIPOS.getManufacturer())) {
			brandCode = PosBrand.LIANDIPOS.getBinaryCode();
		} else if (brand.equals(PosBrand.SUNMI.getManufacturer())) {
			brandCode = PosBrand.SUNMI.getBinaryCode();
		}  else if (brand.equals(PosBrand.SAMSUNG.getManufacturer())) {
			brandCode = PosBrand.SAMSUNG.getBinaryCode();
		} else if (brand.equals(PosBrand.VIVO.getManufacturer())) {
			brandCode = PosBrand.VIVO.getBinaryCode();
		} else if (brand.equals(PosBrand.HUAWEI.getManufacturer())) {
			brandCode = PosBrand.HUAWEI.getBinaryCode();
		} else if (brand.equals(PosBrand.ZTE.getManufacturer())) {
			brandCode = PosBrand.ZTE.getBinaryCode();
		} else if (brand.equals(PosBrand.OPPO.getManufacturer())) {
			brandCode = PosBrand.OPPO.getBinaryCode();
		} else if (brand.equals(PosBrand.LG.getManufacturer())) {
			brandCode = PosBrand.LG.getBinaryCode();
		} else if (brand.equals(PosBrand.HTC.getManufacturer())) {
			brandCode = PosBrand.HTC.getBinaryCode();
		} else if (brand.equals(PosBrand.Coolpad.getManufacturer())) {
			brandCode = PosBrand.Coolpad.getBinaryCode();
		} else if (brand.equals(PosBrand.CMCC.getManufacturer())) {
			brandCode = PosBrand.CMCC.getBinaryCode();
		} else if (brand.equals(PosBrand.HUIYINGPOS.getManufacturer())) {
			brandCode = PosBrand.HUIYINGPOS.getBinaryCode();
		} else {
			brandCode = PosBrand.Other.getBinaryCode();
		}
		// The brand code is stored as a binary string and returned as hex, for example "1011"
		// becomes "b".
		return Integer.toHexString(Integer.parseInt(brandCode, 2));
	}

	/**
	 * Returns the device code, made of the brand code, the seconds since the
	 * start of the current half year as 6 hex digits, and the padded device
	 * serial.
	 *
	 * @param context
	 * @return device code
	 */
	public static String getDeviceCode(Context context) {
		StringBuilder sb = new StringBuilder();
		sb.append(getBrandCode());
		sb.append(getDateHex());
		sb.append(getPaddedId(context));
		return sb.toString();
	}

	/**
	 * Gets the device serial padded with "fab" to 17 characters, or the
	 * current time in milliseconds with a short padding if no serial is known.
	 *
	 * @param context
	 * @return padded device id
	 */
	public static String getPaddedId(Context context) {
		StringBuilder sb = new StringBuilder();
		String serialNo = getDeviceSerial(context);
		if (serialNo != null && !"".equals(serialNo)) {
			sb.append(serialNo).append(makePadding(17 - serialNo.length()));
		} else {
			// This fallback gets only 4 padding characters, unlike the 17 in getDeviceId, so the
			// two methods differ in length here.
			sb.append(System.currentTimeMillis()).append(makePadding(4));
		}
		return sb.toString();
	}

	/**
	 * Repeats "fab" and cuts it to the length asked for, for example 5 gives "fabfa".
	 */
	private static String makePadding(int length) {
		int groups = length / 3;
		int mod = length % 3;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < groups; i++) {
			sb.append("fab");
		}
		if (mod == 1) {
			sb.append("f");
		} else if (mod == 2) {
			sb.append("fa");
		}
		return sb.toString();
	}

	/**
	 * Returns current timestamp.
	 * 
	 * @return timestamp as {@code yyyyMMddHHmmss}
	 */
	public static String getTimestamp() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		return sdf.format(new Date(System.currentTimeMillis()));
	}

	/**
	 * Gets the seconds since January 1 or July 1 of the current year, plus one
	 * day unless today is that first day, as at least 6 hex digits.
	 *
	 * @return seconds in hex, left-padded with zeros
	 */
	private static String getDateHex() {
		Calendar now = Calendar.getInstance();
		int y = now.get(Calendar.YEAR);
		int m = now.get(Calendar.MONTH) + 1;
		int d = now.get(Calendar.DATE);
		int H = now.get(Calendar.HOUR_OF_DAY);
		int M = now.get(Calendar.MINUTE);
		int s = now.get(Calendar.SECOND);
		int Hex = 0;
		Calendar cal = Calendar.getInstance();
		if (m < 7) {
			cal.set(y, Calendar.JANUARY, 1, 0, 0, 0);
			// Adds one day to the elapsed seconds, except on the first day of the half year.
			Hex = (int) ((now.getTimeInMillis() - cal.getTimeInMillis()) / 1000 + 3600 * 24);
			if (m == 1 && d == 1) {
				Hex = (int) ((now.getTimeInMillis() - cal.getTimeInMillis()) / 1000);
			}

		}else{
			cal.set(y, Calendar.JULY, 1, 0, 0, 0);
			Hex = (int) ((now.getTimeInMillis() - cal.getTimeInMillis()) / 1000 + 3600 * 24);
			if (m == 7 && d == 1) {
				Hex = (int) ((now.getTimeInMillis() - cal.getTimeInMillis()) / 1000);
			}

		}
		// A half year is at most about 184 days, or roughly 15.9 million seconds, which fits in 6
		// hex digits (up to 16,777,215), so the zero padding keeps the width fixed.
		String sb1 = Integer.toHexString(Hex);
		int length = 6 - sb1.length();

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append("0");
		}
		sb.append(sb1);

		return sb.toString();

	}

	/**
	 * Converts a Hex string to a byte array.
	 *
	 * @param hexString
	 *            the Hex coded {@link java.lang.String String} to decode
	 * @return the decoded byte array
	 */
	public static byte[] hexStringToBytes(String hexString) {
		// Expects an even length; an odd length throws on the last charAt, and non-hex characters
		// give -1 digits.
		int len = hexString.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character
					.digit(hexString.charAt(i + 1), 16));
		}
		return data;
	}

	/**
	 * Conver a byte array to a Hex-encoded String.
	 *
	 * @param data
	 *            the byte array to encode
	 * @return the encoded String
	 */
	public static String bytesToHexString(byte[] data) {
		String s = "";
		for (int i = 0; i < data.length; i++) {
			String tmp = Integer.toHexString(data[i] & 0xFF);
			if (tmp.length() == 1) {
				tmp = "0" + tmp;
			}
			s += tmp.toUpperCase();

		}
		return s;
	}

	/**
	 * Parses a hex string into bytes, appending "0" if its length is odd.
	 *
	 * @param hex
	 *            hex string
	 * @return the bytes, or {@code null} for a null or empty string
	 */
	public static byte[] parseHexBytes(String hex) {
		if (hex == null || hex.equals(""))
			return null;
		// The padding zero goes at the end, so "ABC" is read as 0xAB, 0xC0 and not 0x0A, 0xBC.
		if (hex.length() % 2 != 0)
			hex += "0";
		hex = hex.toUpperCase();
		int len = hex.length() / 2;
		char[] hexChars = hex.toCharArray();
		byte[] bytes = new byte[len];
		for (int i = 0; i < len; i++) {
			int pos = i * 2;
			// Characters that are not hex give -1 from indexOf, which corrupts the byte.
			bytes[i] = (byte) ("0123456789ABCDEF".indexOf(hexChars[pos]) << 4 | "0123456789ABCDEF"
					.indexOf(hexChars[pos + 1]));
		}
		return bytes;
	}

	/**
	 * Checks if provided IP address is valid.
	 *
	 * @param ip
	 *            IP address
	 * @return {@code true} - if provided IP address is valid; {@code false} -
	 *         otherwise
	 */
	public static boolean isValidIp(String ip) {
		// The pattern accepts only dotted decimals without leading zeros, and the first octet may
		// not be 0.
		if (ip == null || "".endsWith(ip)) {
			return false;
		}
		String pattern = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";
		return Pattern.compile(pattern).matcher(ip).matches();
	}

	/**
	 * Resolves IP address from provided domain name.
	 *
	 * @param domain
	 *            domain name
	 * @return IP address
	 * @throws UnknownHostException
	 *             if domain has no IP address
	 */
	public static String resolveHostAddress(String domain) throws UnknownHostException {
		return InetAddress.getByName(domain).getHostAddress();
	}

	/**
	 * Converts the provided string value into hex format.
	 *
	 * @param data
	 *            string value to convert
	 * @return string converted to hex format
	 */
	public static String toHexUtf8(String data) {
		try {
			char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
			StringBuilder sb = new StringBuilder("");
			byte[] bs = data.getBytes("UTF-8");
			for (int i = 0; i < bs.length; i++) {
				sb.append(HEX_CHARS[(bs[i] & 0xF0) >> 4]);
				sb.append(HEX_CHARS[bs[i] & 0x0F]);
			}
			return sb.toString();
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	   public static String hexToString(String hex) {  
	        String digital = "0123456789ABCDEF";  
	        char[] hex2char = hex.toCharArray();
	        byte[] bytes = new byte[hex.length() / 2];  
	        int temp;  
	        // Only uppercase hex is understood, and decoding uses the platform default charset.
	        for (int i = 0; i < bytes.length; i++) {  
	            temp = digital.indexOf(hex2char[2 * i]) * 16;   
	            temp += digital.indexOf(hex2char[2 * i + 1]);   
	            bytes[i] = (byte) (temp & 0xff);  
	        }  
	        return new String(bytes);  
	    }  

		/**
		 * 获取设备序列号:优先取Build.SERIAL,其次取android_id,都为空时生成以1开头的16位随机数
		 *
		 * @param mContext
		 * @return
		 */
		private static String getDeviceSerial(Context mContext) {

			String serial ="";
			try {
				
				// Tries the serial, then ANDROID_ID, then a random 16-digit value starting with
				// "1". The random value is new on each call, so it is never stable. Recent
				// versions give the placeholder "unknown" for the serial, which is no serial.
				if (TextUtils.isEmpty(Build.SERIAL) || Build.UNKNOWN.equals(Build.SERIAL)) {
					String uuid = Settings.System.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
					if (TextUtils.isEmpty(uuid)) {
						int hashcode = UUID.randomUUID().toString().hashCode();
						// For Integer.MIN_VALUE the negation stays negative, so the format then
						// gives a minus sign.
						if (hashcode < 0) {
							hashcode = -hashcode;
						}
						serial = "1" + String.format("%015d", hashcode);
					}else {
						serial = uuid;
					}
				} else {
					serial = Build.SERIAL.toString();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return serial;
		}

}
