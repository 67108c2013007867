/*
 * A plain service request generator that passes a caller-chosen process name and originator id
 * straight to the base class.
 */
package org.obleria.dfn.connector.pkidm;

import org.obleria.pkidm.servicerequest.ServiceRequestGeneratorBase;

public class SAPCertificateServiceRequestGenerator extends ServiceRequestGeneratorBase {
	public SAPCertificateServiceRequestGenerator(String process, Long originatorId) {
		super(process, originatorId);
	}
	
}
