/*
 * Bean for a service_requests row. ServiceRequestBase wraps one, and its setters change it in
 * memory until commit writes it with ServiceRequestDAO.update.
 */
package org.obleria.pkidb.dto;

public class ServiceRequestDTO {
	private long id;
	private String process;
	/**
	 * These boxed ids may be null. The create endpoint sets the originator and recipient to null
	 * when the JSON value is not a number.
	 */
	private Long originatorId;
	private Long recipientId;
	private Long roleId;
	private int lifeCycle;
	private String statusInfo;
	/**
	 * JSON text. It is read into content views and shown by the resource as a parsed JSON tree
	 * when it parses.
	 */
	private String content;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getProcess() {
		return process;
	}

	public void setProcess(String process) {
		this.process = process;
	}

	public Long getOriginatorId() {
		return originatorId;
	}

	public void setOriginatorId(Long originatorId) {
		this.originatorId = originatorId;
	}

	public Long getRecipientId() {
		return recipientId;
	}

	public void setRecipientId(Long recipientId) {
		this.recipientId = recipientId;
	}

	public Long getRoleId() {
		return roleId;
	}

	public void setRoleId(Long roleId) {
		this.roleId = roleId;
	}

	public int getLifeCycle() {
		return lifeCycle;
	}

	public void setLifeCycle(int lifeCycle) {
		this.lifeCycle = lifeCycle;
	}

	public String getStatusInfo() {
		return statusInfo;
	}

	public void setStatusInfo(String statusInfo) {
		this.statusInfo = statusInfo;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
