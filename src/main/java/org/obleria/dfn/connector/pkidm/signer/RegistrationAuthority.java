/*
 * Wraps a stored signer record as a registration authority whose name joins the CA name and a
 * numeric id with '#'. Its content is parsed on first request and then cached.
 */
package org.obleria.dfn.connector.pkidm.signer;

import org.obleria.pkidb.dto.SignerDTO;
import org.obleria.pkidm.signer.SignerBase;

public class RegistrationAuthority extends SignerBase {

	private RegistrationAuthorityContent content;

	public static String getSignerName(String caName, int raId) {
		return caName + "#" + raId;
	}

	public RegistrationAuthority(SignerDTO dto) {
		super(dto);
	}

	public RegistrationAuthorityContent getContent() {
		if (content == null) {
			content = (RegistrationAuthorityContent) parseContent(RegistrationAuthorityContent.class);
		}
		return content;
	}
	
	/**
	 * Splits at the last '#', so "a#b#7" yields "a#b"; a name without '#' makes substring(0, -1)
	 * throw StringIndexOutOfBoundsException.
	 */
	public String getCAName() {
		// split name to get caName
		int index = dto.getName().lastIndexOf("#");
		return dto.getName().substring(0, index);
	}

}
