// Stand-in for the DFN-PKI SOAP client library, written for this project.
package de.dfncert.soap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The domain interface; the domains come from the system property dfnpki.domains. */
public class DFNCERTDomains {
	/** Comma-separated domain names every RA owns; no domains when unset. */
	private static final String DOMAINS_PROPERTY = "dfnpki.domains";

	public DFNCERTTypesDomainListResult listDomains(int raId) {
		List<DFNCERTTypesDomain> l = new ArrayList<>();
		for (String d : System.getProperty(DOMAINS_PROPERTY, "").split(",")) {
			if (!d.isBlank()) {
				l.add(new DFNCERTTypesDomain(d.trim(), "server", false, true, new Date()));
			}
		}
		return new DFNCERTTypesDomainListResult(l.toArray(new DFNCERTTypesDomain[0]));
	}
}
