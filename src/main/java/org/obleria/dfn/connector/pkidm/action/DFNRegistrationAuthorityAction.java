package org.obleria.dfn.connector.pkidm.action;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;
import de.dfncert.tools.DFNPKIClient;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.ProviderException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkidm.servicerequest.ServiceRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DFNRegistrationAuthorityAction class enables the upstream action classes to be initialized
 * with the needed server information. It gives the base for all registration authorities model actions.
 * 
 * The processes is as follows.
 * <ol>
 * <li>Initialize a {@link DFNPKIClient} instance for the given CA name.</li>
 * <li>Provide a method to authenticate against the DFN-PKI with the RA key and certificate
 *     contained in the smart card hsm.</li>
 * </ol>
 *
 */
public abstract class DFNRegistrationAuthorityAction extends ServiceRequestSmartCardHSMAction 
{
    final Logger logger = LoggerFactory.getLogger(DFNRegistrationAuthorityAction.class);

    protected DFNPKIClient client;

    public DFNRegistrationAuthorityAction(ServiceRequest serviceRequest, String caName)
    {
        super(serviceRequest);

        try
        {
            // A client setup failure is turned into an unchecked ProviderException, so the action
            // cannot be built without a client.
            client = new DFNPKIClient(caName);
        }
        catch (Exception e)
        {
            throw new ProviderException("DFNPKIClient setup failed", e);
        }
    }

    /**
     * Sets up the connection towards the DFNPKI using the private key and certificate chain provided
     * by a smart card HSM.
     * 
     * @param provider The {@link SmartCardHSMProvider} loaded by the smart card pool service
     */
    protected void authenticate(SmartCardHSMProvider provider)
    {
        KeyStore ksKeys;
        try 
        {
            ksKeys = KeyStore.getInstance("SmartCardHSMKeyStore", provider);
            // The HSM keystore is loaded without a stream or password; access comes from the
            // provider passed in.
            ksKeys.load(null, null);

            String alias = findRAAlias(ksKeys);
            client.loadRAFromKeystore(ksKeys, alias, null);
        } 
        catch (Exception e) 
        {
            throw new ProviderException(e.getMessage(), e);
        }  
    }
    
    /**
     * Finds the Registration Authority certificate alias. A key entry whose alias contains the
     * string 'RAID' is preferred, otherwise the first key entry is selected.
     * 
     * @param ks The SCDP KeyStore loaded by the service
     * @return Returns the RA certificate alias
     * @throws KeyStoreException in case of any KeyStore issue
     */
    protected String findRAAlias(KeyStore ks) throws KeyStoreException
    {
        Enumeration<String> aliases;
        String alias;
        String raAlias = null;
        
        aliases = ks.aliases();
        
        LinkedList<String> candidates = new LinkedList<>();
        
        while (aliases.hasMoreElements())
        {
            alias = aliases.nextElement();
            
            if (ks.isKeyEntry(alias))
            {
                // If several aliases contain "RAID", the last one enumerated wins.
                if (alias.contains("RAID"))
                {
                    raAlias = alias;
                }
                candidates.add(alias);
            }
        }
        
        if (raAlias == null)
        {
            if (candidates.isEmpty())
            {
                // A token with no key entries cannot authenticate, so this fails early.
                throw new NoSuchElementException("No RA certificate found on token for authentication");
            }
            
            // Without a "RAID" alias the first key entry in enumeration order is used, which
            // depends on the keystore.
            raAlias = candidates.getFirst();
        }
        logger.debug("Potential RA aliases are " + candidates);
        logger.debug("Select alias " + raAlias);

        return raAlias;
    }
}
