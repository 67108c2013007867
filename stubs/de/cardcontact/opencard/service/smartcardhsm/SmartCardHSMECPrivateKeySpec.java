// Stand-in for the SmartCard-HSM card service, written for this project: the curve of an EC key to generate on the token.
package de.cardcontact.opencard.service.smartcardhsm;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;

public class SmartCardHSMECPrivateKeySpec implements AlgorithmParameterSpec {
	private final ECGenParameterSpec curve;

	public SmartCardHSMECPrivateKeySpec(ECGenParameterSpec curve) {
		this.curve = curve;
	}

	public ECGenParameterSpec getCurve() {
		return curve;
	}
}
