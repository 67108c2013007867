/*
 * Bean for a subjects row. The type string is matched together with the name in getSubjectByName.
 */
package org.obleria.pkidb.dto;

public class SubjectDTO {
	private long id;
	private String type;
	private String name;
	/**
	 * Boxed so these may be null and map to SQL NULL.
	 */
	private Long serviceRequestId;
	private Long managedByRoleId;
	private String content;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getServiceRequestId() {
		return serviceRequestId;
	}

	public void setServiceRequestId(Long serviceRequestId) {
		this.serviceRequestId = serviceRequestId;
	}

	public Long getManagedByRoleId() {
		return managedByRoleId;
	}

	public void setManagedByRoleId(Long managedByRoleId) {
		this.managedByRoleId = managedByRoleId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
