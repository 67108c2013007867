/*
 * Builds service requests for creating a registration authority. The constructor binds the base
 * generator to that request type's PROCESS constant, and generate casts the base result to
 * CreateDFNPKIRegistrationAuthorityServiceRequest.
 */
package org.obleria.dfn.connector.pkidm;

import org.obleria.dfn.connector.pkidm.servicerequest.CreateDFNPKIRegistrationAuthorityServiceRequest;
import org.obleria.pkidm.servicerequest.ServiceRequestGeneratorBase;

public class CreateDFNPKIRegistrationAuthorityServiceRequestGenerator extends ServiceRequestGeneratorBase {
	public CreateDFNPKIRegistrationAuthorityServiceRequestGenerator(Long originatorId) {
		super(CreateDFNPKIRegistrationAuthorityServiceRequest.PROCESS, originatorId);
	}

	@Override
	public CreateDFNPKIRegistrationAuthorityServiceRequest generate() {
		return (CreateDFNPKIRegistrationAuthorityServiceRequest) super.generate();
	}

}
