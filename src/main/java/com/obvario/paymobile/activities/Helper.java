package com.obvario.paymobile.activities;

/**
 * Byte conversions shared by the screens, the cards and the readers.
 **/
public class Helper {

	/** Digits used by {@link #toHexString(byte[])} **/
	private static final char[] _hexDigits = "0123456789ABCDEF".toCharArray();

	/**
	 * Only static methods; the private constructor keeps the class from being created.
	 */
	private Helper() {
	}

	/**
	 * Reads 1 to 4 bytes as one big-endian number, the first byte being the most significant.
	 * Up to 3 bytes always give a value of zero or more (an ACOS3 balance of 00 01 F4 is 500);
	 * 4 bytes are read as a signed int, as Mifare value blocks hold them (FF FF FF FF is -1).
	 * 
	 * @param data the bytes to read
	 * @return the number the bytes hold
	 **/
	public static Integer byteToInt(byte[] data) {
		// An empty array gives 0; past 4 bytes only the last 4 remain.
		int value = 0;
		
		for (byte b : data)
			value = (value << 8) | (b & 0xFF);
		
		return value;
	}

	/**
	 * Writes an int as 4 big-endian bytes, the most significant first (500 gives 00 00 01 F4).
	 * 
	 * @param value the number to write
	 * @return the 4 bytes
	 **/
	public static byte[] intToByte(int value) {
		return new byte[] {
				(byte) (value >>> 24),
				(byte) (value >>> 16),
				(byte) (value >>> 8),
				(byte) value
		};
	}

	/**
	 * Shows bytes as upper-case hex pairs separated by spaces, for the logs (FF B0 00 08 10).
	 * 
	 * @param data the bytes to show
	 * @return the hex text, empty for null or no bytes
	 **/
	public static String toHexString(byte[] data) {
		if (data == null)
			return "";
		
		// Three chars per byte: two digits and a space.
		StringBuilder builder = new StringBuilder(data.length * 3);
		
		for (int i = 0; i < data.length; i++) {
			if (i > 0)
				builder.append(' ');
			
			// The mask undoes sign extension: byte F0 >> 4 is -1, which masks to 15, shown as 'F'.
			builder.append(_hexDigits[(data[i] >> 4) & 0x0F]);
			builder.append(_hexDigits[data[i] & 0x0F]);
		}
		
		return builder.toString();
	}
}
