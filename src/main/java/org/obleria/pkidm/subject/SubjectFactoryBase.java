/*
 * Finds, by reflection, a subject class's public TYPE string and its public constructor taking a
 * SubjectDTO, so that a registry can key the factory by that type and build instances from stored
 * rows.
 */
package org.obleria.pkidm.subject;

import java.lang.reflect.Constructor;

import org.obleria.pkidb.dto.SubjectDTO;

/**
 * Makes subjects of one class, keyed by the class's public static TYPE.
 */
public class SubjectFactoryBase {
	private final String type;
	private final Constructor<? extends SubjectBase> constructor;

	public SubjectFactoryBase(Class<? extends SubjectBase> cls) {
		try {
			// A class without a public TYPE field or without that constructor is rejected here
			// with an IllegalArgumentException.
			type = (String) cls.getField("TYPE").get(null);
			constructor = cls.getConstructor(SubjectDTO.class);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Not a subject class: " + cls.getName(), e);
		}
	}

	public String getType() {
		return type;
	}

	public SubjectBase create(SubjectDTO dto) {
		try {
			return constructor.newInstance(dto);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Could not create subject of type " + type, e);
		}
	}
}
