/*
 * Jdbi SQL-object interface for the holders table. Holders form a tree through parentId: a root
 * has no parent and is found by type and name, and a child is found by its parent plus a subject
 * or a name. Each holder can point at its current certificate.
 */
package org.obleria.pkidb.dao;

import java.util.List;

import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.GetGeneratedKeys;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.obleria.pkidb.dto.HolderDTO;

@RegisterBeanMapper(HolderDTO.class)
public interface HolderDAO {
	/**
	 * Returns null when nothing matches. When names repeat, ORDER BY id with LIMIT 1 picks the
	 * oldest.
	 */
	@SqlQuery("SELECT id FROM holders WHERE certificateType = :type AND name = :name AND parentId IS NULL ORDER BY id LIMIT 1")
	Long getRootHolderId(@Bind("type") int type, @Bind("name") String name);

	/**
	 * In SQL, "= :parentId" with a null parent never matches, so root holders can be found only
	 * through getRootHolderId.
	 */
	@SqlQuery("SELECT id FROM holders WHERE certificateType = :type AND parentId = :parentId AND subjectId = :subjectId ORDER BY id LIMIT 1")
	Long getHolderId(@Bind("type") int type, @Bind("parentId") Long parentId, @Bind("subjectId") Long subjectId);

	/**
	 * An overload of the lookup above; Java picks it by the third argument's type, String instead
	 * of Long.
	 */
	@SqlQuery("SELECT id FROM holders WHERE certificateType = :type AND parentId = :parentId AND name = :name ORDER BY id LIMIT 1")
	Long getHolderId(@Bind("type") int type, @Bind("parentId") Long parentId, @Bind("name") String name);

	/**
	 * Returns the generated id without setting it on the DTO.
	 */
	@SqlUpdate("INSERT INTO holders (name, certificateType, subjectId, parentId, certificateId) "
			+ "VALUES (:name, :certificateType, :subjectId, :parentId, :certificateId)")
	@GetGeneratedKeys("id")
	long insert(@BindBean HolderDTO dto);

	/**
	 * A null certificateId clears the holder's current certificate.
	 */
	@SqlUpdate("UPDATE holders SET certificateId = :certificateId WHERE id = :holderId")
	void updateCurrentCertificate(@Bind("certificateId") Long certificateId, @Bind("holderId") Long holderId);

	/**
	 * Returns every holder of the subject, across all certificate types and parents.
	 */
	@SqlQuery("SELECT * FROM holders WHERE subjectId = :subjectId ORDER BY id")
	List<HolderDTO> getHolderListBySubject(@Bind("subjectId") long subjectId);
}
