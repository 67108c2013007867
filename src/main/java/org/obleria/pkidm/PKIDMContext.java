/*
 * Process-wide holder. One eagerly built instance owns the two registries, while the Jdbi is a
 * separate static set through setJDBI. Every handle in the data model is opened from getJDBI, so
 * setJDBI has to run before any database access.
 */
package org.obleria.pkidm;

import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidm.servicerequest.ServiceRequestFactoryRegistry;
import org.obleria.pkidm.subject.SubjectFactoryRegistry;

/**
 * Holds what the PKI data model shares in a process: the database and the factory registries.
 */
public class PKIDMContext {
	private static final PKIDMContext instance = new PKIDMContext();
	/**
	 * Assigned only by setJDBI; null until then.
	 */
	private static Jdbi jdbi;

	private final ServiceRequestFactoryRegistry serviceRequestFactoryRegistry = new ServiceRequestFactoryRegistry();
	private final SubjectFactoryRegistry subjectFactoryRegistry = new SubjectFactoryRegistry();

	/**
	 * Private, so the static instance is the only one.
	 */
	private PKIDMContext() {
	}

	public static PKIDMContext getInstance() {
		return instance;
	}

	public static void setJDBI(Jdbi jdbi) {
		PKIDMContext.jdbi = jdbi;
	}

	public static Jdbi getJDBI() {
		return jdbi;
	}

	public static ServiceRequestFactoryRegistry getServiceRequestFactoryRegistry() {
		return instance.serviceRequestFactoryRegistry;
	}

	public static SubjectFactoryRegistry getSubjectFactoryRegistry() {
		return instance.subjectFactoryRegistry;
	}
}
