// Stand-in for the DFN-PKI SOAP client library, written for this project.
package de.dfncert.soap;

public class DFNCERTTypesDomainListResult {
	private final DFNCERTTypesDomain[] result;

	DFNCERTTypesDomainListResult(DFNCERTTypesDomain[] result) {
		this.result = result;
	}

	public DFNCERTTypesDomain[] getResult() {
		return result;
	}
}
