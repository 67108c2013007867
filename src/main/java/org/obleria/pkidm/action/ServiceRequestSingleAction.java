package org.obleria.pkidm.action;

import org.obleria.pkidm.servicerequest.ServiceRequest;

/**
 * An action that runs at once, without a card.
 */
public abstract class ServiceRequestSingleAction extends ServiceRequestAction {
	public ServiceRequestSingleAction(ServiceRequest serviceRequest) {
		super(serviceRequest);
	}

	/**
	 * Public entry point. Subclasses put their work in executeImpl.
	 */
	public void execute() {
		executeImpl();
	}

	protected abstract void executeImpl();
}
