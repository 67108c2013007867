/*
 * Bean for a requests row, filled by RequestDAO with the row's id and raw bytes.
 */
package org.obleria.pkidb.dto;

public class RequestDTO {
	private long id;
	private byte[] bytes;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}
}
