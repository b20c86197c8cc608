/*
 * Converts hex text to bytes two digits at a time from the start, so an odd last digit is ignored,
 * and converts bytes back to hex text.
 */
package com.melnelor.ktp;

/**
 * Converts between APDU hex strings and bytes.
 */
public class HexUtil {
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	public static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	// Upper-case hex, two digits a byte
	public static String bytesToHex(byte[] bytes) {
		char[] hex = new char[2 * bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			// Masking after the shift drops the sign bits: byte 0xA1 (-95) shifts to -6, and
			// masking gives 10, which is digit A.
			hex[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
			hex[2 * i + 1] = HEX_DIGITS[bytes[i] & 0x0F];
		}
		return new String(hex);
	}
}
