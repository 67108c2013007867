/*
 * Fills a new signer record for a registration authority, inserts it through the signer DAO and
 * returns it wrapped as a RegistrationAuthority.
 */
package org.obleria.dfn.connector.pkidm.signer;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidb.dao.SignerDAO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.signer.SignerGeneratorBase;

public class RegistrationAuthorityGenerator extends SignerGeneratorBase {

	public RegistrationAuthorityGenerator(long holderId, String caName, int raId, byte[] keyBlob) {
		dto.setHolderId(holderId);
		// Same format as RegistrationAuthority.getSignerName; getCAName depends on it when
		// splitting at the last '#'.
		dto.setName(caName + "#" + raId);
		dto.setKeyblob(keyBlob);
	}

	@Override
	public RegistrationAuthority generate() {
		Jdbi jdbi = PKIDMContext.getJDBI();
		// The handle is closed by try-with-resources before the wrapper is built, so the insert
		// runs on its own short-lived handle.
		try (Handle handle = jdbi.open()) {
			SignerDAO dao = handle.attach(SignerDAO.class);
			dao.create(this.dto);

		}
		return new RegistrationAuthority(this.dto);
	}

}
