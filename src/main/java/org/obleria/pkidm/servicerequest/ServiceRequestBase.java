/*
 * Holds one service request row in memory. Getters and setters work on the DTO, and the JSON
 * content is parsed lazily into a cached view object. commit serialises that view back into the
 * content and updates the row. Nothing reaches the database until commit.
 */
package org.obleria.pkidm.servicerequest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.ServiceRequestDAO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.PKIDMContext;

public abstract class ServiceRequestBase implements ServiceRequest {
	static final ObjectMapper mapper = new ObjectMapper();

	protected ServiceRequestDTO dto;
	/**
	 * Null until the first getContentView call.
	 */
	private ServiceRequestContentView contentView;

	public ServiceRequestBase(ServiceRequestDTO dto) {
		this.dto = dto;
	}

	public long getId() {
		return dto.getId();
	}

	public Long getOriginatorId() {
		return dto.getOriginatorId();
	}

	public int getLifeCycle() {
		return dto.getLifeCycle();
	}

	public void setLifeCycle(int lifeCycle) {
		dto.setLifeCycle(lifeCycle);
	}

	public void setStatusInfo(String statusInfo) {
		dto.setStatusInfo(statusInfo);
	}

	public void setRoleId(Long roleId) {
		dto.setRoleId(roleId);
	}

	/**
	 * Parses the content into the view class and keeps the view, so that commit writes its
	 * changes back.
	 */
	public synchronized <T extends ServiceRequestContentView> T getContentView(Class<T> cls) {
		// null is no instance, so the first call parses. Asking for another class parses the
		// stored content again and replaces the cache, so edits to the earlier view are lost
		// unless commit ran first.
		if (!cls.isInstance(contentView)) {
			try {
				contentView = mapper.readValue(dto.getContent(), cls);
			} catch (JsonProcessingException e) {
				// Wrapped unchecked, with the request id in the message.
				throw new RuntimeException("Invalid content of service request " + dto.getId(), e);
			}
		}
		return cls.cast(contentView);
	}

	public synchronized void commit(Long userId, String comment) {
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			// Without a view, the content is written as it is in the DTO.
			if (contentView != null) {
				dto.setContent(mapper.writeValueAsString(contentView));
			}
			// The update writes only role, life cycle, status info and content.
			handle.attach(ServiceRequestDAO.class).update(dto);
		} catch (JsonProcessingException e) {
			throw new RuntimeException("Could not store content of service request " + dto.getId(), e);
		}
	}
}
