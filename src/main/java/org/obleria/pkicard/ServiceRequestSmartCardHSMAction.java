package org.obleria.pkicard;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.servicerequest.ServiceRequest;

/**
 * An action of a service request that needs a SmartCard-HSM. It waits in the
 * ServiceRequestCardSessionFactory until a card is connected and then runs with a provider bound to it.
 */
public abstract class ServiceRequestSmartCardHSMAction extends ServiceRequestAction {
	public ServiceRequestSmartCardHSMAction(ServiceRequest serviceRequest) {
		super(serviceRequest);
	}

	/**
	 * Runs on the thread that handles the connected card. Exceptions are caught there and written
	 * to the report, not returned to the caller.
	 */
	public abstract void execute(SmartCardHSMProvider provider);
}
