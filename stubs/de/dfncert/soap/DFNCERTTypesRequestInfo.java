// Stand-in for the DFN-PKI SOAP client library, written for this project.
package de.dfncert.soap;

public class DFNCERTTypesRequestInfo {
	private final String status;
	private final DFNCERTTypesRequestParameters parameters;

	DFNCERTTypesRequestInfo(String status, DFNCERTTypesRequestParameters parameters) {
		this.status = status;
		this.parameters = parameters;
	}

	/** e.g. WAITING_FOR_APPROVAL, APPROVED, REVOKED. */
	public String getStatus() {
		return status;
	}

	/** A copy; changes take effect through setRequestParameters. */
	public DFNCERTTypesRequestParameters getParameters() {
		return parameters;
	}
}
