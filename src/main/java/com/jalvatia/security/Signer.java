/*
 * Signs a request as the lowercase hex MD5 of chosen bundle values, joined in a fixed order and
 * followed by a salt.
 */
package com.jalvatia.security;

import android.os.Bundle;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Signer {

	static String signingSalt = "<signing-salt>";
	
	public static String buildSignature(Bundle request) {
		if (request == null)
			return "";

		// Keys are appended without separators in a fixed order, and a missing key appends the
		// text "null", so changing the order or the key set changes the signature.
		StringBuilder s = new StringBuilder();		
		s.append("adtype=").append(request.get("adtype"));
		s.append("uniqid=").append(request.get("uniqid"));
		s.append("os=").append(request.get("os"));
		s.append("pid=").append(request.get("pid"));
		s.append("sdkv=").append(request.get("sdkv"));
		s.append("time=").append(request.get("time"));
		s.append("rnd=").append(request.get("rnd"));
		s.append(signingSalt);

		return md5Hex(s.toString());
	}

	public static String md5Hex(String msg) {
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII values are hashed in that
			// encoding.
			m.update(msg.getBytes());
			byte[] digest = m.digest();

			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				// Pads single-digit bytes: byte 0x0A gives "a", which becomes "0a", so the 16
				// digest bytes always yield 32 characters.
				if (Integer.toHexString(0xFF & digest[i]).length() == 1) {
					hexString.append("0").append(Integer.toHexString(0xFF & digest[i]));
				} else {
					hexString.append(Integer.toHexString(0xFF & digest[i]));
				}
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// An empty string is returned when MD5 is unavailable.
		return "";
	}
}
