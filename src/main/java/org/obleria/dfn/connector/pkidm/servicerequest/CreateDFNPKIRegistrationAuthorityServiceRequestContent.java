/*
 * Holds the JSON fields of an RA creation request: the target trust center, name, description, RA
 * number and key store bytes.
 */
package org.obleria.dfn.connector.pkidm.servicerequest;

import org.obleria.pkidm.json.JSONByteString;
import org.obleria.pkidm.servicerequest.ServiceRequestContentView;

public class CreateDFNPKIRegistrationAuthorityServiceRequestContent implements
		ServiceRequestContentView {
	public long trustCenter;
	public String name;
	public String description;
	public int raId;
	public JSONByteString keyStore;
}
