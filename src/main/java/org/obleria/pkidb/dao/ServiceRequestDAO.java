/*
 * Jdbi SQL-object interface for service_requests rows: read one by id, insert one and return the
 * generated id, and update the columns that can change.
 */
package org.obleria.pkidb.dao;

import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.GetGeneratedKeys;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.obleria.pkidb.dto.ServiceRequestDTO;

@RegisterBeanMapper(ServiceRequestDTO.class)
public interface ServiceRequestDAO {
	/**
	 * Returns null when there is no row, which callers turn into a 404 or a null service request.
	 */
	@SqlQuery("SELECT * FROM service_requests WHERE id = :id")
	ServiceRequestDTO getServiceRequest(@Bind("id") long id);

	@SqlUpdate("INSERT INTO service_requests (process, originatorId, recipientId, roleId, lifeCycle, statusInfo, content) "
			+ "VALUES (:process, :originatorId, :recipientId, :roleId, :lifeCycle, :statusInfo, :content)")
	@GetGeneratedKeys("id")
	long insert(@BindBean ServiceRequestDTO dto);

	/**
	 * process, originatorId and recipientId are not in the SET list, so they keep the values
	 * written by the insert.
	 */
	@SqlUpdate("UPDATE service_requests SET roleId = :roleId, lifeCycle = :lifeCycle, statusInfo = :statusInfo, content = :content WHERE id = :id")
	void update(@BindBean ServiceRequestDTO dto);
}
