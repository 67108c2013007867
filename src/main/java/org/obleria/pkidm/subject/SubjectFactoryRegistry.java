package org.obleria.pkidm.subject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.SubjectDAO;
import org.obleria.pkidb.dto.SubjectDTO;
import org.obleria.pkidm.PKIDMContext;

/**
 * Subject factories by type; the last one added for a type wins.
 */
public class SubjectFactoryRegistry {
	/**
	 * A concurrent map, so factories can be added while subjects are being created.
	 */
	private final Map<String, SubjectFactoryBase> factories = new ConcurrentHashMap<>();

	public void addSubjectFactory(SubjectFactoryBase factory) {
		// A later factory with the same type replaces the earlier one.
		factories.put(factory.getType(), factory);
	}

	public SubjectBase create(SubjectDTO dto) {
		SubjectFactoryBase factory = factories.get(dto.getType());
		// An unknown type fails here, before any constructor runs.
		if (factory == null) {
			throw new IllegalArgumentException("Unknown subject type " + dto.getType());
		}
		return factory.create(dto);
	}

	/**
	 * Throws a RuntimeException when there is no such subject.
	 */
	public <T> T getByName(String name, String type, Class<T> cls) {
		SubjectDTO dto;
		// The handle is closed before the subject is created.
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			dto = handle.attach(SubjectDAO.class).getSubjectByName(name, type);
		}
		if (dto == null) {
			throw new RuntimeException("No subject " + name + " of type " + type);
		}
		// Throws ClassCastException when the class registered for the stored type is not cls.
		return cls.cast(create(dto));
	}

	/**
	 * Throws a RuntimeException when there is no such subject.
	 */
	public <T> T getById(Long id, Class<T> cls) {
		SubjectDTO dto;
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			dto = handle.attach(SubjectDAO.class).getSubject(id);
		}
		if (dto == null) {
			throw new RuntimeException("No subject with id " + id);
		}
		return cls.cast(create(dto));
	}
}
