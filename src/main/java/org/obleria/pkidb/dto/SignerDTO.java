/*
 * Bean for a signers row; SignerDAO.create writes the generated id into it.
 */
package org.obleria.pkidb.dto;

public class SignerDTO {
	private long id;
	private long holderId;
	private String name;
	/**
	 * Opaque bytes, stored and returned as they are.
	 */
	private byte[] keyblob;
	private String content;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getHolderId() {
		return holderId;
	}

	public void setHolderId(long holderId) {
		this.holderId = holderId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte[] getKeyblob() {
		return keyblob;
	}

	public void setKeyblob(byte[] keyblob) {
		this.keyblob = keyblob;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
