package org.obleria.pkidm.subject;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.SubjectDAO;
import org.obleria.pkidb.dto.SubjectDTO;
import org.obleria.pkidm.PKIDMContext;

/**
 * Makes a new subject of a type and stores it.
 */
public class SubjectGeneratorBase {
	protected SubjectDTO dto = new SubjectDTO();

	public SubjectGeneratorBase(String type) {
		dto.setType(type);
	}

	public void setContent(SubjectContent content) {
		dto.setContent(SubjectBase.toJSON(content));
	}

	/**
	 * Stores the subject and returns it typed by its type.
	 */
	public SubjectBase generate() {
		// Created before the insert, so an unknown type throws without storing a row. The id is
		// set on dto only afterwards.
		SubjectBase subject = PKIDMContext.getSubjectFactoryRegistry().create(dto);
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			dto.setId(handle.attach(SubjectDAO.class).insert(dto));
		}
		return subject;
	}
}
