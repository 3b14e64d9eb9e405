package SoftKey.CD8;

import java.nio.charset.Charset;

/**
 * Puts values into D8's frames and reads them out. Numbers are little-endian, lowest byte first,
 * as in D8's WriteDword and ReadDword.
 */
public class Covert {

	/**
	 * Writes the low len bytes of value at pos.
	 */
	public static void var2Buf(byte[] buf, int pos, int value, int len) {
		for (int i = 0; i < len; i++) {
			buf[pos + i] = (byte) (value >>> (8 * i));
		}
	}

	/**
	 * Writes the text's GB2312 bytes into the len-byte field at pos; the rest of the field is zero,
	 * so an 8-character password in a 9-byte field ends with a NUL.
	 */
	public static void var2Buf(byte[] buf, int pos, String value, int len) {
		byte[] bytes = value.getBytes(Charset.forName("gb2312"));
		for (int i = 0; i < len; i++) {
			buf[pos + i] = i < bytes.length ? bytes[i] : 0;
		}
	}

	/**
	 * The signed 16-bit value at pos, so FF FF gives -1.
	 */
	public static int buf2Short(byte[] buf, int pos) {
		return (short) ((buf[pos] & 0xFF) | (buf[pos + 1] << 8));
	}
}
