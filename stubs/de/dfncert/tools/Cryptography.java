// Stand-in for the DFN-PKI SOAP client library, written for this project.
package de.dfncert.tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.util.encoders.Hex;

public class Cryptography {
	/** Lowercase hex SHA-1 of data. */
	public static String sha1(byte[] data) throws NoSuchAlgorithmException {
		return Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(data));
	}
}
