package com.tortarex.http;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1Helper {
	/** Joined to a stored value, so that its key can't be made from the value alone. */
	static final String RECORD_SECRET = "#gameutil.record";

	/** Lower-case hex SHA-1 of the text. */
	public static String getHash(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The key that guards a value the game stores locally. */
	public static String getRecordKey(String value) {
		return getHash(value + RECORD_SECRET);
	}
}
