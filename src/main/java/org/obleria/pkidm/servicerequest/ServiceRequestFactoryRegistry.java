package org.obleria.pkidm.servicerequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.ServiceRequestDAO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.PKIDMContext;

/**
 * Service request factories by process; the last one added for a process wins.
 */
public class ServiceRequestFactoryRegistry {
	private final Map<String, ServiceRequestFactoryBase> factories = new ConcurrentHashMap<>();

	public void addServiceRequestFactory(ServiceRequestFactoryBase factory) {
		// put replaces any factory already registered for the same process.
		factories.put(factory.getProcess(), factory);
	}

	public ServiceRequest getServiceRequest(ServiceRequestDTO dto) {
		ServiceRequestFactoryBase factory = factories.get(dto.getProcess());
		if (factory == null) {
			// ServiceRequestResource.create turns this exception into 400.
			throw new IllegalArgumentException("Unknown process " + dto.getProcess());
		}
		return factory.create(dto);
	}

	/**
	 * Returns null when there is no service request with this id.
	 */
	public ServiceRequest getServiceRequest(long id) {
		ServiceRequestDTO dto;
		// The handle is closed before the factory runs. The service request opens its own handle
		// on commit.
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			dto = handle.attach(ServiceRequestDAO.class).getServiceRequest(id);
		}
		return dto == null ? null : getServiceRequest(dto);
	}
}
