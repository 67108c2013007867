/*
 * Reads one stored request row, its id and raw bytes, by id.
 */
package org.obleria.pkidb.dao;

import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.obleria.pkidb.dto.RequestDTO;

@RegisterBeanMapper(RequestDTO.class)
public interface RequestDAO {
	/**
	 * Returns null when there is no row with that id.
	 */
	@SqlQuery("SELECT * FROM requests WHERE id = :id")
	RequestDTO getRequest(@Bind("id") Long id);
}
