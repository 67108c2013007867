/*
 * Represents a DFNPKI subject whose parsed content and registration authorities are loaded on
 * first access and then cached. Authorities are found by listing the subject's holders and then
 * each holder's signers, all through one database handle.
 */
package org.obleria.dfn.connector.pkidm.subject;

import java.util.ArrayList;
import java.util.List;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.dfn.connector.pkidm.signer.RegistrationAuthority;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dao.SignerDAO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidb.dto.SignerDTO;
import org.obleria.pkidb.dto.SubjectDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.subject.SubjectBase;

public class DFNPKI extends SubjectBase {

	public static final String TYPE = "DFNPKI";
	private DFNPKIContent content;
	/**
	 * Null until getRAs first runs; afterwards it holds the cached result, even when that result
	 * is empty.
	 */
	private RegistrationAuthority ra[];

	public DFNPKI(SubjectDTO dto) {
		super(dto);
	}

	@Override
	public DFNPKIContent getContent() {
		if (content == null) {
			content = (DFNPKIContent) parseContent(DFNPKIContent.class);
		}
		return content;
	}

	/**
	 * Once filled, the same array is returned on every call, so signers added to the database
	 * later are not seen by this instance.
	 */
	public RegistrationAuthority[] getRAs() {
		if (ra == null) {

			Jdbi jdbi = PKIDMContext.getJDBI();
			try (Handle handle = jdbi.open()) {
				HolderDAO holderDAO = handle.attach(HolderDAO.class);
				List<HolderDTO> holder = holderDAO.getHolderListBySubject(this.getId());

				SignerDAO signerDAO = handle.attach(SignerDAO.class);
				// The signers of all holders are collected; with no holders the array is empty.
				List<RegistrationAuthority> list = new ArrayList<RegistrationAuthority>();
				for (HolderDTO h : holder) {
					List<SignerDTO> signer = signerDAO.getSignerByHolderId(h.getId());
					// Each signer row becomes one wrapper in holder order, so two holders with one
					// and two signers give a three-element array.
					for (int i = 0; i < signer.size(); i++) {
						list.add(new RegistrationAuthority(signer.get(i)));
					}
				}
				ra = list.toArray(new RegistrationAuthority[list.size()]);
			}
		}
		return ra;
	}
}
