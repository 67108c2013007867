/*
 * Plain data holder describing one domain listed in registration-authority content.
 */
package org.obleria.dfn.connector.pkidm.signer;

import java.util.Date;

public class DFNDomain {
	public String name;
	public String type;
	public boolean secret;
	public boolean approved;
	public Date approvedDate;
}
