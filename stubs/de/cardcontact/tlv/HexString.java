// Stand-in for the CardContact TLV library, written for this project: hex dumps of byte arrays.
package de.cardcontact.tlv;

public class HexString {
	/**
	 * Returns the bytes as hex, 16 to a line, each line led by its offset.
	 */
	public static String dump(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i += 16) {
			sb.append(String.format("%04X ", i));
			for (int j = i; j < Math.min(i + 16, data.length); j++) {
				sb.append(String.format(" %02X", data[j] & 0xFF));
			}
			sb.append('\n');
		}
		return sb.toString();
	}
}
