/*
 * Connects to the DFN PKI as a registration authority using a key held on a SmartCard-HSM. It
 * opens the card's keystore and picks a key entry that has a certificate. It then loads that key
 * into a DFNPKIClient and queries the CA status, printing intermediate results along the way.
 */
package org.obleria.dfn.connector.pkidm;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;
import de.dfncert.soap.DFNCERTTypesCAInfo;
import de.dfncert.soap.DFNCERTTypesCAStatus;
import de.dfncert.tools.DFNPKIClient;

import java.security.KeyStore;
import java.security.ProviderException;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.LinkedList;

import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkidm.servicerequest.ServiceRequest;

public class RACardActionBase extends ServiceRequestSmartCardHSMAction {
	public RACardActionBase(ServiceRequest serviceRequest) {
		super(serviceRequest);
	}
	
	@Override
	public void execute(SmartCardHSMProvider provider) {
		try {
			// The keystore has to be loaded before aliases() or getCertificate() can be used on
			// it; both load arguments are null here.
			KeyStore ksKeys = KeyStore.getInstance("SmartCardHSMKeyStore", provider);
			ksKeys.load(null, null);
			

			DFNPKIClient client = new DFNPKIClient("test-client1-ca");

			DFNCERTTypesCAInfo info = client.getPublic().getCAInfo(60);
			System.out.println(info.getRoles()[0]);

			// Collect aliases of key entries that have a certificate
			LinkedList<String> candidates = new LinkedList<String>();

			for (Enumeration<String> e = ksKeys.aliases(); e.hasMoreElements();) {
				String alias = e.nextElement();
				Certificate cert = ksKeys.getCertificate(alias);
				
				if(cert != null) {
					System.out.println(cert);
					if (ksKeys.isKeyEntry(alias)) {
						candidates.add(alias);
					}
				}
			}			
			System.out.println("Candidates " + candidates);
			String raAlias = null;
			// An alias containing RAID is preferred, and among several such aliases the first in
			// enumeration order wins.
			for (String alias: candidates) {
				if (alias.contains("RAID")) {
					raAlias = alias;
					break;
				}
			}

			// Otherwise the first candidate is used. If no key entry has a certificate, getFirst
			// throws NoSuchElementException, which the catch turns into a ProviderException.
			if (raAlias == null) {
				raAlias = candidates.getFirst();
			}
			
			System.out.println("Authenticate with alias " + raAlias);

			client.loadRAFromKeystore(ksKeys, raAlias, null);

			// The registration query runs only after the chosen RA key has been loaded into the
			// client.
			DFNCERTTypesCAStatus status = client.getRegistration().getCAStatus();
			System.out.println("Req : " + status.getRequestNewCount());

		}
		catch (Exception ex) {
			// Every failure, from keystore access to the remote calls, surfaces as an unchecked
			// ProviderException that keeps the original cause.
			throw new ProviderException("Connect failed", ex);
		}
	}
}
