/*
 * Data holder for a registration authority's parsed content, holding its ids, DN prefixes and
 * allowed domain lists.
 */
package org.obleria.dfn.connector.pkidm.signer;

import org.obleria.pkidm.signer.SignerContent;

public class RegistrationAuthorityContent implements SignerContent {
	public int raID;
	public long raRoleId;
	public String caInstallationName;
	public String description;
	public String[] dnPrefixes;
	public String[] validServerDomains;
	public String[] validEmailDomains;
	public DFNDomain[] domains;
}
