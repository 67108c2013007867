package org.obleria.pkidm.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Base64;

/**
 * Bytes that stand in JSON as a base64 string.
 */
public class JSONByteString {
	private final byte[] bytes;

	public JSONByteString(byte[] bytes) {
		this.bytes = bytes;
	}

	/**
	 * Jackson builds the object from a JSON string. Invalid base64 makes the decoder throw
	 * IllegalArgumentException.
	 */
	@JsonCreator
	public static JSONByteString fromString(String base64) {
		return new JSONByteString(Base64.getDecoder().decode(base64));
	}

	/**
	 * Jackson writes the object as this base64 string.
	 */
	@JsonValue
	public String toString() {
		return Base64.getEncoder().encodeToString(bytes);
	}
}
