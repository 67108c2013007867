package org.obleria.pkidm.servicerequest;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.ServiceRequestDAO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.PKIDMContext;

/**
 * Makes a new service request of a process and stores it.
 */
public class ServiceRequestGeneratorBase {
	protected ServiceRequestDTO dto = new ServiceRequestDTO();

	public ServiceRequestGeneratorBase(String process, Long originatorId) {
		dto.setProcess(process);
		dto.setOriginatorId(originatorId);
	}

	public void setRecipientId(Long recipientId) {
		dto.setRecipientId(recipientId);
	}

	public void setContent(String content) {
		dto.setContent(content);
	}

	/**
	 * Stores the service request and returns it typed by its process.
	 */
	public ServiceRequest generate() {
		// The typed request is made from dto before the insert, so if that lookup throws, nothing
		// is stored. The id is set on dto only afterwards.
		ServiceRequest sr = PKIDMContext.getServiceRequestFactoryRegistry().getServiceRequest(dto);
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			// The insert returns the new row's key, which becomes the dto's id. The handle closes
			// at the end of the block.
			dto.setId(handle.attach(ServiceRequestDAO.class).insert(dto));
		}
		return sr;
	}
}
