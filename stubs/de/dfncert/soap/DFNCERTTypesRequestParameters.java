// Stand-in for the DFN-PKI SOAP client library, written for this project.
package de.dfncert.soap;

import java.util.Date;

/** The request parameters the RA may change before approval. */
public class DFNCERTTypesRequestParameters {
	private String subject;
	private Date notAfter;

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public Date getNotAfter() {
		return notAfter;
	}

	public void setNotAfter(Date notAfter) {
		this.notAfter = notAfter;
	}
}
