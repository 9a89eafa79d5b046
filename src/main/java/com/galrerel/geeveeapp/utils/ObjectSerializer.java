/*
 * serialize writes the object with ObjectOutputStream and encodes the bytes; deserialize decodes
 * them and reads the object back. A null object becomes the empty string, and an empty or null
 * string comes back as null, so null round-trips.
 */
package com.galrerel.geeveeapp.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns a Serializable into a string that SharedPreferences can keep (Java serialization, each
 * byte as two letters 'a'..'p'), and back.
 */
public class ObjectSerializer {

	public static String serialize(Serializable obj) throws IOException {
		if (obj == null) {
			return "";
		}
		ByteArrayOutputStream serialObj = new ByteArrayOutputStream();
		ObjectOutputStream objStream = new ObjectOutputStream(serialObj);
		objStream.writeObject(obj);
		objStream.close();
		return encodeBytes(serialObj.toByteArray());
	}

	public static Object deserialize(String str) throws IOException {
		if (str == null || str.length() == 0) {
			return null;
		}
		ObjectInputStream objStream = new ObjectInputStream(new ByteArrayInputStream(decodeBytes(str)));
		try {
			return objStream.readObject();
		} catch (ClassNotFoundException e) {
			// A missing class is reported as IOException, so callers handle one checked exception.
			throw new IOException(e.toString());
		} finally {
			objStream.close();
		}
	}

	private static String encodeBytes(byte[] bytes) {
		StringBuilder strBuf = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// The mask matters because shifting a byte sign-extends: 0xFF (-1) >> 4 is -1, and &
			// 0xF makes it 15, i.e. 'p'; 0x3C gives "dm".
			strBuf.append((char) (((b >> 4) & 0xF) + 'a'));
			strBuf.append((char) ((b & 0xF) + 'a'));
		}
		return strBuf.toString();
	}

	private static byte[] decodeBytes(String str) throws IOException {
		if (str.length() % 2 != 0) {
			throw new IOException("Bad serialized length: " + str.length());
		}
		byte[] bytes = new byte[str.length() / 2];
		for (int i = 0; i < str.length(); i += 2) {
			int hi = str.charAt(i) - 'a';
			int lo = str.charAt(i + 1) - 'a';
			// Any character outside 'a'..'p' puts the nibble outside 0..15, e.g. 'q' gives 16.
			if (hi < 0 || hi > 15 || lo < 0 || lo > 15) {
				throw new IOException("Bad serialized character at " + i);
			}
			bytes[i / 2] = (byte) ((hi << 4) | lo);
		}
		return bytes;
	}
}
