// Stand-in for the DFN-PKI SOAP client library, written for this project.
package de.dfncert.soap;

public class DFNCERTTypesCAInfo {
	private final String[] roles;
	private final String[] caChain;
	private final DFNCERTTypesRAInfo[] raInfos;

	DFNCERTTypesCAInfo(String[] roles, String[] caChain, DFNCERTTypesRAInfo[] raInfos) {
		this.roles = roles;
		this.caChain = caChain;
		this.raInfos = raInfos;
	}

	public String[] getRoles() {
		return roles;
	}

	/** PEM certificates, issuing CA first and root last. */
	public String[] getCAChain() {
		return caChain;
	}

	public DFNCERTTypesRAInfo[] getRAInfos() {
		return raInfos;
	}
}
