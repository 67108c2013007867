/*
 * Jdbi SQL-object interface for roles and for the assignment of roles to subjects. Each insert
 * returns the id the database generated.
 */
package org.obleria.pkidb.dao;

import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.GetGeneratedKeys;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.obleria.pkidb.dto.AssignedRoleDTO;
import org.obleria.pkidb.dto.RoleDTO;

/**
 * Both mappers are registered so each query can map to its own result type.
 */
@RegisterBeanMapper(RoleDTO.class)
@RegisterBeanMapper(AssignedRoleDTO.class)
public interface RoleDAO {
	/**
	 * Returns the oldest role with that name, or null.
	 */
	@SqlQuery("SELECT * FROM roles WHERE name = :name ORDER BY id LIMIT 1")
	RoleDTO getRole(@Bind("name") String name);

	@SqlUpdate("INSERT INTO roles (name) VALUES (:name)")
	@GetGeneratedKeys("id")
	long insert(@BindBean RoleDTO dto);

	/**
	 * Returns null when the subject does not hold the role. A null roleId never matches in SQL.
	 */
	@SqlQuery("SELECT * FROM assigned_roles WHERE subjectId = :subjectId AND roleId = :roleId ORDER BY id LIMIT 1")
	AssignedRoleDTO getAssignedRole(@Bind("subjectId") long subjectId, @Bind("roleId") Long roleId);

	/**
	 * Overloads the roles insert; Java picks between them by the type of the argument.
	 */
	@SqlUpdate("INSERT INTO assigned_roles (subjectId, roleId, serviceRequestId) VALUES (:subjectId, :roleId, :serviceRequestId)")
	@GetGeneratedKeys("id")
	long insert(@BindBean AssignedRoleDTO dto);
}
