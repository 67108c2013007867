package org.obleria.pkidm.action;

import org.obleria.pkidm.servicerequest.ServiceRequest;

/**
 * An action that a service request offers for a JSONAction.
 */
public abstract class ServiceRequestAction {
	/**
	 * The service request this action moves on, set at construction.
	 */
	protected ServiceRequest serviceRequest;

	public ServiceRequestAction(ServiceRequest serviceRequest) {
		this.serviceRequest = serviceRequest;
	}

	public ServiceRequest getServiceRequest() {
		return serviceRequest;
	}
}
