// Stands in for the key store (com.hikvision.keyprotect.KeyProtect): it holds no secret; the "key" is bytes derived
// from the buffer length, the same on every call.
package com.hikvision.keyprotect;

public class KeyProtect {
	private static final KeyProtect INSTANCE = new KeyProtect();

	public static KeyProtect a() {
		return INSTANCE;
	}

	/** Fills key[0..keyLen) and copies it to the start of out (at most outLen bytes); returns the bytes written to out. */
	public int ENCRYPT_GetKey(byte[] key, int keyLen, byte[] out, int outLen) {
		for (int i = 0; i < keyLen; i++) key[i] = (byte) ('A' + (i * 7 + keyLen) % 26);
		int n = Math.min(keyLen, outLen);
		System.arraycopy(key, 0, out, 0, n);
		return n;
	}
}
