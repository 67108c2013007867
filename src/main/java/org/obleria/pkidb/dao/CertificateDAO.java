/*
 * Jdbi SQL-object interface for the certificates table. It finds certificates by key identifier or
 * by service request, inserts a certificate and gets back the generated id, and changes a
 * certificate's status. Rows map to CertificateDTO by property name.
 */
package org.obleria.pkidb.dao;

import java.util.List;

import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.GetGeneratedKeys;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.obleria.pkidb.dto.CertificateDTO;

@RegisterBeanMapper(CertificateDTO.class)
public interface CertificateDAO {
	/**
	 * Ordered by id, so older inserts come first; the list is empty when nothing matches.
	 */
	@SqlQuery("SELECT * FROM certificates WHERE keyId = :keyId ORDER BY id")
	List<CertificateDTO> getCertificateByKeyId(@Bind("keyId") byte[] keyId);

	@SqlQuery("SELECT * FROM certificates WHERE serviceRequestId = :srId ORDER BY id")
	List<CertificateDTO> getCertificateByServiceRequestId(@Bind("srId") long srId);

	/**
	 * BindBean fills each :name from the DTO getter of that name. The id is not bound; the
	 * database assigns it.
	 */
	@SqlUpdate("INSERT INTO certificates (holderId, serial, keyId, linkDir, expiry, status, serviceRequestId, bytes) "
			+ "VALUES (:holderId, :serial, :keyId, :linkDir, :expiry, :status, :serviceRequestId, :bytes)")
	@GetGeneratedKeys("id")
	long insert(@BindBean CertificateDTO dto);

	/**
	 * Inserts the certificate and writes the generated id back into the same DTO, so the caller
	 * can use dto.getId() afterwards.
	 */
	default void create(CertificateDTO dto) {
		dto.setId(insert(dto));
	}

	@SqlUpdate("UPDATE certificates SET status = :status WHERE id = :id")
	void updateStatus(@Bind("status") int status, @Bind("id") long id);
}
