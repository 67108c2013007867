package org.obleria.pkidm;

import org.jdbi.v3.core.Jdbi;

/**
 * Registers the platform's own X.509 service request types. None of them is used by this build, so
 * none is registered; the connector registers its own types after this call.
 */
public class X509ServiceRequests {
	/**
	 * Registers nothing. The jdbi parameter is not used.
	 */
	public static void addServiceRequestFactories(Jdbi jdbi) {
	}
}
