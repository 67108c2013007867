/*
 * Prepares a new DFNPKI subject record with its name, service request id and managing role id.
 */
package org.obleria.dfn.connector.pkidm.subject;

import org.obleria.pkidm.subject.SubjectGeneratorBase;

public class DFNPKIGenerator extends SubjectGeneratorBase {

	public DFNPKIGenerator(String name, long serviceRequestId, long managedByRoleId) {
		super(DFNPKI.TYPE);
		dto.setName(name);
		dto.setServiceRequestId(serviceRequestId);
		dto.setManagedByRoleId(managedByRoleId);
	}

	@Override
	public DFNPKI generate() {
		// The cast throws ClassCastException unless the base generator returns a DFNPKI for this
		// type.
		return (DFNPKI) super.generate();
	}
}
