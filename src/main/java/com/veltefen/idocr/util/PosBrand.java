package com.veltefen.idocr.util;

/**
 * The device makers that DeviceIdUtil tells apart, each with the Build.MANUFACTURER value it
 * matches and the 4-bit binary code that goes into the device id.
 */
public enum PosBrand {
	/**
	 * The code becomes the first hex digit of the device code: HUAWEI's 1000 gives "8" and Other's
	 * 0000 gives "0". Codes must stay four bits and distinct.
	 */
	HZRPOS("HZR", "0001"),
	WANGPOS("wangpos", "0010"),
	SHENGTENGPOS("SHENGTENG", "0011"),
	LIANDIPOS("LANDI", "0100"),
	SUNMI("SUNMI", "0101"),
	SAMSUNG("samsung", "0110"),
	VIVO("vivo", "0111"),
	HUAWEI("HUAWEI", "1000"),
	ZTE("ZTE", "1001"),
	OPPO("OPPO", "1010"),
	LG("LGE", "1011"),
	HTC("HTC", "1100"),
	Coolpad("Coolpad", "1101"),
	CMCC("CMCC", "1110"),
	HUIYINGPOS("HUIYING", "1111"),
	// matches no device: the code of every maker not listed above
	Other("", "0000");

	private final String manufacturer;
	private final String binaryCode;

	PosBrand(String manufacturer, String binaryCode) {
		this.manufacturer = manufacturer;
		this.binaryCode = binaryCode;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getBinaryCode() {
		return binaryCode;
	}
}
