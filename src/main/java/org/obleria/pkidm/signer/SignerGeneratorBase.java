package org.obleria.pkidm.signer;

import org.obleria.pkidb.dto.SignerDTO;

/**
 * Makes a new signer; a subclass fills the DTO and stores it in generate().
 */
public abstract class SignerGeneratorBase {
	protected SignerDTO dto = new SignerDTO();

	/**
	 * Serialises at once, with the same mapper that SignerBase reads with.
	 */
	public void setContent(SignerContent content) {
		dto.setContent(SignerBase.toJSON(content));
	}

	public abstract SignerBase generate();
}
