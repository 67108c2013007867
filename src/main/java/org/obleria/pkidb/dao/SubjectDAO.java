/*
 * Jdbi SQL-object interface for subjects: read by id, look up by name and type, insert and get
 * back the generated id, and update the columns that can change.
 */
package org.obleria.pkidb.dao;

import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.GetGeneratedKeys;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.obleria.pkidb.dto.SubjectDTO;

@RegisterBeanMapper(SubjectDTO.class)
public interface SubjectDAO {
	@SqlQuery("SELECT * FROM subjects WHERE id = :id")
	SubjectDTO getSubject(@Bind("id") Long id);

	/**
	 * Name and type must both match; returns the oldest match, or null.
	 */
	@SqlQuery("SELECT * FROM subjects WHERE name = :name AND type = :type ORDER BY id LIMIT 1")
	SubjectDTO getSubjectByName(@Bind("name") String name, @Bind("type") String type);

	/**
	 * Returns the generated id without setting it on the DTO.
	 */
	@SqlUpdate("INSERT INTO subjects (type, name, serviceRequestId, managedByRoleId, content) "
			+ "VALUES (:type, :name, :serviceRequestId, :managedByRoleId, :content)")
	@GetGeneratedKeys("id")
	long insert(@BindBean SubjectDTO dto);

	/**
	 * type and serviceRequestId are not updated, so they keep the values written by the insert.
	 */
	@SqlUpdate("UPDATE subjects SET name = :name, managedByRoleId = :managedByRoleId, content = :content WHERE id = :id")
	void update(@BindBean SubjectDTO dto);
}
