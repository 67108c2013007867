/*
 * Jdbi SQL-object interface for signers. Each signer belongs to a holder and is named within it,
 * and stores a key blob and content text.
 */
package org.obleria.pkidb.dao;

import java.util.List;

import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.GetGeneratedKeys;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.obleria.pkidb.dto.SignerDTO;

@RegisterBeanMapper(SignerDTO.class)
public interface SignerDAO {
	/**
	 * Returns the oldest signer with that name under the holder, or null.
	 */
	@SqlQuery("SELECT * FROM signers WHERE holderId = :holderId AND name = :name ORDER BY id LIMIT 1")
	SignerDTO getSignerByHolderAndName(@Bind("holderId") long holderId, @Bind("name") String name);

	/**
	 * Returns null for an unknown id. A null id matches no row.
	 */
	@SqlQuery("SELECT * FROM signers WHERE id = :id")
	SignerDTO getSigner(@Bind("id") Long id);

	/**
	 * All signers of the holder, oldest first; the list is empty when there are none.
	 */
	@SqlQuery("SELECT * FROM signers WHERE holderId = :holderId ORDER BY id")
	List<SignerDTO> getSignerByHolderId(@Bind("holderId") long holderId);

	@SqlUpdate("INSERT INTO signers (holderId, name, keyblob, content) VALUES (:holderId, :name, :keyblob, :content)")
	@GetGeneratedKeys("id")
	long insert(@BindBean SignerDTO dto);

	/**
	 * Inserts the signer and sets the generated id on the DTO.
	 */
	default void create(SignerDTO dto) {
		dto.setId(insert(dto));
	}

	/**
	 * holderId is not updated, so a signer stays with the holder it was created under.
	 */
	@SqlUpdate("UPDATE signers SET name = :name, keyblob = :keyblob, content = :content WHERE id = :id")
	void update(@BindBean SignerDTO dto);
}
