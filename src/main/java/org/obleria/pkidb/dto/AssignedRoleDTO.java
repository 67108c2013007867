/*
 * Bean for an assigned_roles row. Jdbi's bean mapper fills it through the setters, and BindBean
 * reads it through the getters.
 */
package org.obleria.pkidb.dto;

public class AssignedRoleDTO {
	private long id;
	private long subjectId;
	private long roleId;
	/**
	 * Boxed so it can hold SQL NULL, unlike the primitive ids above.
	 */
	private Long serviceRequestId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(long subjectId) {
		this.subjectId = subjectId;
	}

	public long getRoleId() {
		return roleId;
	}

	public void setRoleId(long roleId) {
		this.roleId = roleId;
	}

	public Long getServiceRequestId() {
		return serviceRequestId;
	}

	public void setServiceRequestId(Long serviceRequestId) {
		this.serviceRequestId = serviceRequestId;
	}
}
