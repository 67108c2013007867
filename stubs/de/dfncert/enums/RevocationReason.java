// Stand-in for the DFN-PKI SOAP client library, written for this project.
package de.dfncert.enums;

public enum RevocationReason {
	UNSPECIFIED(0), KEY_COMPROMISE(1), AFFILIATION_CHANGED(3), SUPERSEDED(4), CESSATION_OF_OPERATION(5);

	private final int code;

	RevocationReason(int code) {
		this.code = code;
	}

	public static RevocationReason getByCode(int code) {
		for (RevocationReason r : values()) {
			if (r.code == code) {
				return r;
			}
		}
		throw new IllegalArgumentException("Unsupported revocation reason code: " + code);
	}
}
