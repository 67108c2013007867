/*
 * Bean for a holders row. A null parentId marks a root holder, which getRootHolderId finds by type
 * and name.
 */
package org.obleria.pkidb.dto;

public class HolderDTO {
	private long id;
	private String name;
	private int certificateType;
	/**
	 * The three boxed ids may be null and map to SQL NULL. updateCurrentCertificate changes
	 * certificateId later.
	 */
	private Long subjectId;
	private Long parentId;
	private Long certificateId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCertificateType() {
		return certificateType;
	}

	public void setCertificateType(int certificateType) {
		this.certificateType = certificateType;
	}

	public Long getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(Long subjectId) {
		this.subjectId = subjectId;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public Long getCertificateId() {
		return certificateId;
	}

	public void setCertificateId(Long certificateId) {
		this.certificateId = certificateId;
	}
}
