// Stand-in for the DFN-PKI SOAP client library, written for this project.
package de.dfncert.soap;

import java.util.Date;

public class DFNCERTTypesDomain {
	private final String name;
	private final String type;
	private final boolean secret;
	private final boolean approved;
	private final Date approvedDate;

	DFNCERTTypesDomain(String name, String type, boolean secret, boolean approved, Date approvedDate) {
		this.name = name;
		this.type = type;
		this.secret = secret;
		this.approved = approved;
		this.approvedDate = approvedDate;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public boolean isSecret() {
		return secret;
	}

	public boolean isApproved() {
		return approved;
	}

	public Date getApprovedDate() {
		return approvedDate;
	}
}
