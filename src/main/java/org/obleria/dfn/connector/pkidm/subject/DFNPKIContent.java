/*
 * Holds the parsed content of a DFNPKI subject, a list of role strings.
 */
package org.obleria.dfn.connector.pkidm.subject;

import org.obleria.pkidm.subject.SubjectContent;

public class DFNPKIContent implements SubjectContent {
	public String[] roles;
}
