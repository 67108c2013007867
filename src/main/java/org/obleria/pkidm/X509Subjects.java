package org.obleria.pkidm;

import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidm.subject.SubjectFactoryBase;
import org.obleria.pkidm.subject.TrustCenter;

/**
 * Registers the platform's own X.509 subject types. A connector may replace one by registering a
 * factory for the same type afterwards.
 */
public class X509Subjects {
	public static void addSubjectFactories(Jdbi jdbi) {
		// A later factory for the same type replaces this one, so connectors must register after
		// this call.
		PKIDMContext.getSubjectFactoryRegistry().addSubjectFactory(new SubjectFactoryBase(TrustCenter.class));
	}
}
