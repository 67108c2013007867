// Stand-in for the DFN-PKI SOAP client library, written for this project.
package de.dfncert.soap;

public class DFNCERTTypesCAStatus {
	private final int requestNewCount;

	DFNCERTTypesCAStatus(int requestNewCount) {
		this.requestNewCount = requestNewCount;
	}

	/** Number of requests waiting for approval. */
	public int getRequestNewCount() {
		return requestNewCount;
	}
}
