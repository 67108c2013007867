/*
 * Adapts the DFN certificate request to SAP-sourced content. It reads a SAP content view with
 * separate forename and surname and forms the name from them. It uses the email as the only
 * subject alternative name and fixes the role to User. Because getContent is overridden, the
 * inherited getters read the SAP content object.
 */
package org.obleria.dfn.connector.pkidm.servicerequest;

import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAPCertificateServiceRequest extends DFNCertificateRequestBase {

	final Logger logger = LoggerFactory.getLogger(SAPCertificateServiceRequest.class);

	/**
	 * Hides the base class's content field; the base field stays null while this one caches the
	 * SAP view.
	 */
	private SAPCertificateServiceRequestContent content;

	public static final String PROCESS = "SAPCertificateServiceRequest";

	public SAPCertificateServiceRequest(ServiceRequestDTO dto) {
		super(dto);
	}

	public SAPCertificateServiceRequestContent getContent() {
		if (content == null) {
			content = getContentView(SAPCertificateServiceRequestContent.class);
		}
		return content;
	}

	@Override
	public String[] getSubjectAltNames() {
		return new String[] { "email:" + getContent().email };
	}

	@Override
	public String getRole() {
		return ROLE_USER;
	}

	@Override
	public String getName() {
		// Forename and surname are joined by one space; a missing part appears as the text null
		// through string concatenation.
		return getContent().forename + " " + getContent().surname;
	}
}
