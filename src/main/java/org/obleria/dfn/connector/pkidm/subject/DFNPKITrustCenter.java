/*
 * Trust-center subject whose typed content view is fetched once and cached in the content field.
 */
package org.obleria.dfn.connector.pkidm.subject;

import org.obleria.pkidb.dto.SubjectDTO;
import org.obleria.pkidm.subject.TrustCenter;

public class DFNPKITrustCenter extends TrustCenter {

	/**
	 * Package-private and null until getContent first runs.
	 */
	DFNPKITrustCenterContent content;

	public DFNPKITrustCenter(SubjectDTO dto) {
		super(dto);
	}

	@Override
	public DFNPKITrustCenterContent getContent() {
		if (content == null) {
			content = getContentView(DFNPKITrustCenterContent.class);
		}
		return content;
	}
}
