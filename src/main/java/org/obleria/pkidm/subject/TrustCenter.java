package org.obleria.pkidm.subject;

import org.obleria.pkidb.dto.SubjectDTO;

/**
 * A trust center: the subject that service requests for certificates are addressed to. Its
 * operators hold the role that manages it.
 */
public class TrustCenter extends SubjectBase {
	/**
	 * The key under which SubjectFactoryBase registers this class. It must match subjects.type,
	 * and the tests seed the row as 'TrustCenter'.
	 */
	public static final String TYPE = "TrustCenter";

	public TrustCenter(SubjectDTO dto) {
		super(dto);
	}

	@Override
	public TrustCenterContent getContent() {
		// Returns the cached view, so changes made to it are stored by commit.
		return getContentView(TrustCenterContent.class);
	}

	public Long getOperatorRoleId() {
		return dto.getManagedByRoleId();
	}
}
