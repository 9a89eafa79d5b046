/*
 * Converts bytes to and from Base64 text, optionally passing them through gzip. encodeBytes
 * compresses first when GZIP is set, then maps each group of three bytes to four alphabet
 * characters. decode reads the text six bits at a time through the reverse table DECODABET and
 * writes whole bytes for each four-character group. It then inflates the result when the result
 * starts with the gzip magic number. Both methods are static and share only the two lookup tables,
 * which the static block fills once.
 */
package com.galrerel.geeveeapp.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Standard Base64 (RFC 4648 alphabet, "=" padding, no line breaks). The GZIP option compresses
 * before encoding; decode unzips gzip data by itself unless DONT_GUNZIP is given.
 */
public class Base64 {

	public static final int GZIP = 2;
	public static final int DONT_GUNZIP = 4;

	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	/**
	 * Its 128 entries cover every ASCII character; characters outside the alphabet stay -1, so
	 * decode rejects them.
	 */
	private static final int[] DECODABET = new int[128];

	static {
		for (int i = 0; i < DECODABET.length; i++) {
			DECODABET[i] = -1;
		}
		for (int i = 0; i < ALPHABET.length; i++) {
			DECODABET[ALPHABET[i]] = i;
		}
	}

	private Base64() {
	}

	public static String encodeBytes(byte[] source, int options) throws IOException {
		if (source == null) {
			throw new NullPointerException("Source array was null.");
		}
		byte[] data = source;
		if ((options & GZIP) != 0) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream gzos = new GZIPOutputStream(baos);
			gzos.write(source);
			gzos.close();
			data = baos.toByteArray();
		}
		// Four output characters for each started group of three bytes: 5 bytes give (5+2)/3*4 = 8
		// characters.
		StringBuilder sb = new StringBuilder((data.length + 2) / 3 * 4);
		for (int i = 0; i < data.length; i += 3) {
			int n = (data[i] & 0xFF) << 16;
			// len is below 3 only in the last group. For example, "Ma" gives n = 0x4D6100, whose
			// sextets 19, 22 and 4 produce "TWE=".
			int len = Math.min(3, data.length - i);
			if (len > 1) {
				n |= (data[i + 1] & 0xFF) << 8;
			}
			if (len > 2) {
				n |= data[i + 2] & 0xFF;
			}
			sb.append(ALPHABET[(n >> 18) & 0x3F]);
			sb.append(ALPHABET[(n >> 12) & 0x3F]);
			sb.append(len > 1 ? ALPHABET[(n >> 6) & 0x3F] : '=');
			sb.append(len > 2 ? ALPHABET[n & 0x3F] : '=');
		}
		return sb.toString();
	}

	public static byte[] decode(String s) throws IOException {
		return decode(s, 0);
	}

	/**
	 * White space is skipped; any other character outside the alphabet is an error.
	 */
	public static byte[] decode(String s, int options) throws IOException {
		if (s == null) {
			throw new NullPointerException("Input string was null.");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(s.length() * 3 / 4);
		int buffer = 0;
		int count = 0;
		int padding = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
				continue;
			}
			int value;
			// A '=' adds zero bits. After the first one, any data character fails the check below.
			if (c == '=') {
				padding++;
				value = 0;
			} else if (padding > 0 || c >= DECODABET.length || (value = DECODABET[c]) < 0) {
				throw new IOException("Bad Base64 input character '" + c + "' at " + i);
			}
			buffer = (buffer << 6) | value;
			count++;
			if (count == 4) {
				out.write((buffer >> 16) & 0xFF);
				// One '=' in the group drops its last byte and two drop the last two, so "TWE="
				// yields the two bytes of "Ma".
				if (padding < 2) {
					out.write((buffer >> 8) & 0xFF);
				}
				if (padding < 1) {
					out.write(buffer & 0xFF);
				}
				buffer = 0;
				count = 0;
			}
		}
		if (count != 0 || padding > 2) {
			throw new IOException("Base64 input not properly padded.");
		}
		byte[] bytes = out.toByteArray();

		// The first two bytes, low byte first, are compared with GZIPInputStream.GZIP_MAGIC.
		// Output shorter than four bytes is never inflated.
		if ((options & DONT_GUNZIP) == 0 && bytes.length >= 4
				&& ((bytes[0] & 0xFF) | ((bytes[1] << 8) & 0xFF00)) == GZIPInputStream.GZIP_MAGIC) {
			GZIPInputStream gzis = null;
			try {
				gzis = new GZIPInputStream(new ByteArrayInputStream(bytes));
				ByteArrayOutputStream unzipped = new ByteArrayOutputStream();
				byte[] buf = new byte[2048];
				int length;
				while ((length = gzis.read(buf)) >= 0) {
					unzipped.write(buf, 0, length);
				}
				bytes = unzipped.toByteArray();
			} catch (IOException e) {
				// Not gzip after all: the bytes are returned as decoded.
			} finally {
				if (gzis != null) {
					try {
						gzis.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return bytes;
	}
}
