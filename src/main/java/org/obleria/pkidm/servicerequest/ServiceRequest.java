package org.obleria.pkidm.servicerequest;

import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.json.JSONAction;

/**
 * A service request: a job of the PKI, moved on by actions.
 */
public interface ServiceRequest {
	long getId();

	Long getOriginatorId();

	int getLifeCycle();

	/**
	 * The setters change only the state in memory. Nothing is stored until commit.
	 */
	void setLifeCycle(int lifeCycle);

	void setStatusInfo(String statusInfo);

	void setRoleId(Long roleId);

	/**
	 * Stores life cycle, status info, role and the content view.
	 */
	void commit(Long userId, String comment);

	/**
	 * Returns the action for the requested one, or null when the service request has none.
	 */
	ServiceRequestAction getActionFor(JSONAction action);
}
