// Stand-in for the SmartCard-HSM JCE provider, written for this project: the label and key parameters of a key
// to generate on the token.
package de.cardcontact.smartcardhsmprovider;

import java.security.spec.AlgorithmParameterSpec;

public class SmartCardHSMParameterSpec implements AlgorithmParameterSpec {
	private final String label;
	private final AlgorithmParameterSpec keySpec;

	public SmartCardHSMParameterSpec(String label, AlgorithmParameterSpec keySpec) {
		this.label = label;
		this.keySpec = keySpec;
	}

	public String getLabel() {
		return label;
	}

	public AlgorithmParameterSpec getKeySpec() {
		return keySpec;
	}
}
