/*
 * Bean for a certificates row. Jdbi maps columns to properties by name, and CertificateDAO.create
 * writes the generated id into it.
 */
package org.obleria.pkidb.dto;

public class CertificateDTO {
	private long id;
	private long holderId;
	private String serial;
	/**
	 * Raw bytes; CertificateDAO binds this array to look certificates up by key.
	 */
	private byte[] keyId;
	private int linkDir;
	private long expiry;
	private int status;
	/**
	 * Boxed, so it can be null when no service request is linked.
	 */
	private Long serviceRequestId;
	private byte[] bytes;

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

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public byte[] getKeyId() {
		return keyId;
	}

	public void setKeyId(byte[] keyId) {
		this.keyId = keyId;
	}

	public int getLinkDir() {
		return linkDir;
	}

	public void setLinkDir(int linkDir) {
		this.linkDir = linkDir;
	}

	public long getExpiry() {
		return expiry;
	}

	public void setExpiry(long expiry) {
		this.expiry = expiry;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Long getServiceRequestId() {
		return serviceRequestId;
	}

	public void setServiceRequestId(Long serviceRequestId) {
		this.serviceRequestId = serviceRequestId;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	@Override
	public String toString() {
		// Leaves out keyId, bytes, linkDir and serviceRequestId, so log lines carry no binary
		// data.
		return "Certificate [id=" + id + ", holderId=" + holderId + ", serial=" + serial + ", expiry=" + expiry + ", status=" + status + "]";
	}
}
