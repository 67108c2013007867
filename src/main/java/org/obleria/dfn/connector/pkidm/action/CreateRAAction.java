/*
 * Sets up one DFN-PKI registration authority setup from a service request: the public CA info for
 * the requested RA id drives everything that follows. The CA chain from that info is verified and
 * imported, and the certificate at index 0 supplies the holder id that every RA signer is looked
 * up or created under. Each RA listed in the CA info then gets a role, a content record with its
 * DN prefixes and domains, and a place in the trust center's RA list. The service request, its
 * content snapshot and the user id are fixed in the constructor and shared by all private helpers.
 * execute must authenticate before createRA runs, since createRA reuses the same client.
 */
package org.obleria.dfn.connector.pkidm.action;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;
import de.dfncert.soap.DFNCERTDomains;
import de.dfncert.soap.DFNCERTTypesCAInfo;
import de.dfncert.soap.DFNCERTTypesDomain;
import de.dfncert.soap.DFNCERTTypesDomainListResult;
import de.dfncert.soap.DFNCERTTypesRAInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMParser;
import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.dfn.connector.pkidm.Utils;
import org.obleria.dfn.connector.pkidm.servicerequest.CreateDFNPKIRegistrationAuthorityServiceRequest;
import org.obleria.dfn.connector.pkidm.servicerequest.CreateDFNPKIRegistrationAuthorityServiceRequestContent;
import org.obleria.dfn.connector.pkidm.signer.DFNDomain;
import org.obleria.dfn.connector.pkidm.signer.RegistrationAuthority;
import org.obleria.dfn.connector.pkidm.signer.RegistrationAuthorityContent;
import org.obleria.dfn.connector.pkidm.signer.RegistrationAuthorityGenerator;
import org.obleria.dfn.connector.pkidm.subject.DFNPKI;
import org.obleria.dfn.connector.pkidm.subject.DFNPKIContent;
import org.obleria.dfn.connector.pkidm.subject.DFNPKIGenerator;
import org.obleria.dfn.connector.pkidm.subject.DFNPKITrustCenter;
import org.obleria.dfn.connector.pkidm.subject.DFNPKITrustCenterContent;
import org.obleria.pkidb.dao.RoleDAO;
import org.obleria.pkidb.dao.SignerDAO;
import org.obleria.pkidb.dto.AssignedRoleDTO;
import org.obleria.pkidb.dto.CertificateDTO;
import org.obleria.pkidb.dto.RoleDTO;
import org.obleria.pkidb.dto.SignerDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.subject.SubjectFactoryRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The CreateRAAction class implements the processes to create a Regsitration Authority.
 * 
 * The processes is as follows.
 * <ol>
 * <li>Launch the {@link DFNRegistrationAuthorityAction#authenticate(SmartCardHSMProvider)} method
 *     in order to authenticate against the DFN-PKI.</li>
 * <li>Create an authorized {@link DFNPKI} Subject, if it is not already created.</li>
 * <li>Import the CA certificate chain.</li>
 * <li>For each RA, create an assigned Registration Officer role.</li>
 * <li>Create or update a {@link RegistrationAuthority} and associate it to the
 *     {@link DFNPKITrustCenter} of the service request.</li>
 * <li>In case of successful processing, change the SR life cycle to completed.</li>
 * </ol>
 *
 */
public class CreateRAAction extends DFNRegistrationAuthorityAction
{
    final Logger logger = LoggerFactory.getLogger(CreateRAAction.class);

    public static final String ACTION = "action.createra";

    /**
     * Service request and its content, read once here. A content change made after construction is
     * not seen by createRA.
     */
    private CreateDFNPKIRegistrationAuthorityServiceRequest sr;
    private CreateDFNPKIRegistrationAuthorityServiceRequestContent srContent;
    /**
     * Used both as the committing user and as the third argument of createRARole.
     */
    private Long userId;

    public CreateRAAction(CreateDFNPKIRegistrationAuthorityServiceRequest serviceRequest,
                          Long                                            userId)
    {
        // The request's name doubles as the CA name, so the inherited client is bound to it. A
        // client setup failure surfaces from the parent constructor as a ProviderException.
        super(serviceRequest, serviceRequest.getContent().name);
        sr = serviceRequest;
        srContent = sr.getContent();
        this.userId = userId;
    }

    /**
     * {@inheritDoc}
     */
    public void execute(SmartCardHSMProvider provider)
    {
        // authenticate loads the RA key from the token into the inherited client. createRA then
        // makes its CA info and domain calls through that same client.
        authenticate(provider);
        createRA();
    }

    private void createRA()
    {
        DFNCERTTypesCAInfo pubCAInfo;

        try
        {
            // raId selects which CA info is fetched. A FileNotFoundException is reported as a
            // missing URL, because the client endpoint comes from the name passed in the
            // constructor.
            pubCAInfo = client.getPublic().getCAInfo(srContent.raId);
        }
        catch (FileNotFoundException fnfe)
        {
            throw new RuntimeException("URL " + fnfe.getMessage() +
                                       " not found. Check CA Installation Name", fnfe);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.getMessage(), e);
        }
        DFNPKITrustCenter tc = sr.getTrustCenter();

        /*
         * Create an authorized subject object if there isn't one
         */
        DFNPKI subject = getSubject();
        // getSubject returns null both when no subject exists and when the lookup throws. Either
        // way a new subject is generated with the trust center's operator role and the roles from
        // the CA info.
        if (subject == null)
        {
            subject = createSubject(tc.getOperatorRoleId(), pubCAInfo.getRoles());
        }

        CertificateDTO caCert;
        try
        {
            // The returned DTO is the chain entry at index 0, imported with this subject's id. Its
            // holder id is the key for every RA signer lookup below.
            caCert = importCertificateChain(pubCAInfo.getCAChain(), subject.getId());
        }
        catch (Exception e)
        {
            throw new RuntimeException("Could not import certificate chain: " + e.getMessage(), e);
        }

        DFNCERTTypesRAInfo[] raInfos = pubCAInfo.getRAInfos();
        // Each RA entry yields one role, one signer created or updated, and possibly one trust
        // center update.
        for (DFNCERTTypesRAInfo raInfo : raInfos)
        {
            // For a request named DemoCA and an RA id 4, name is "DemoCA#4" and the role is
            // "DemoCA#4 Registration Officer".
            String name      = srContent.name + "#" + raInfo.getID();
            String raName    = name + " Registration Officer";

            // Repeated runs reuse the role found by name and its existing assignment instead of
            // inserting duplicates.
            long raRoleId = createRARole(raName, sr.getId(), userId);

            RegistrationAuthorityContent raContent = new RegistrationAuthorityContent();
            raContent.raID                   = raInfo.getID();
            raContent.raRoleId               = raRoleId;
            raContent.caInstallationName     = raInfo.getName();
            raContent.description            = srContent.description;
            raContent.dnPrefixes             = raInfo.getDNPrefixes();

            DFNCERTDomains domains = client.getDomains();

            DFNCERTTypesDomainListResult result;
            try
            {
                // Any failure while listing domains aborts the whole loop. RAs handled earlier in
                // this run stay committed.
                result = domains.listDomains(raInfo.getID());
            }
            catch (Exception e)
            {
                throw new RuntimeException("Could not list domains: " + e.getMessage(), e);
            }
            DFNCERTTypesDomain [] da = result.getResult();

            // A null domain result becomes an empty array, so the content never holds a null
            // domains field.
            if (da != null)
            {
                raContent.domains = new DFNDomain[da.length];

                for (int i = 0; i < da.length; i++)
                {
                    DFNCERTTypesDomain domain = da[i];
                    DFNDomain d = new DFNDomain();

                    d.name = domain.getName();
                    d.type = domain.getType();
                    d.secret = domain.isSecret();
                    d.approved = domain.isApproved();
                    d.approvedDate = domain.getApprovedDate();

                    raContent.domains[i] = d;
                }
            }
            else
            {
                raContent.domains = new DFNDomain[0];
            }

            Jdbi jdbi = PKIDMContext.getJDBI();
            SignerDTO dto = null;

            // The handle is closed before the RA is built, so the lookup and the later commit or
            // generate do not share a handle.
            try (Handle handle = jdbi.open())
            {
                SignerDAO dao = handle.attach(SignerDAO.class);
                // An existing signer under the CA holder with this exact name is updated.
                // Otherwise a new one is generated.
                dto = dao.getSignerByHolderAndName(caCert.getHolderId(), name);
            }
            RegistrationAuthority ra;

            if (dto != null)
            {
                ra = new RegistrationAuthority(dto);

                // The stored content is replaced as a whole by the freshly built content,
                // including the domain list.
                ra.setContent(raContent);

                ra.commit();

                sr.setStatusInfo("Registration Authority updated");
            }
            else
            {
                RegistrationAuthorityGenerator gen = new RegistrationAuthorityGenerator(caCert.getHolderId(), srContent.name, raInfo.getID(), null);
                gen.setContent(raContent);

                ra = gen.generate();

                sr.setStatusInfo("Registration Authority created");
            }

            // The RA id is appended only if absent. For example, with a list of 7 and 9 and an RA
            // id of 12, the list becomes 7, 9, 12.
            DFNPKITrustCenterContent content = tc.getContent();
            boolean isNewRAID = true;

            if (content.dfnpkiRA != null)
            {
                for (Long raId : content.dfnpkiRA)
                {
                    if (raId == ra.getId())
                    {
                        isNewRAID = false;
                        break;
                    }
                }

                if (isNewRAID)
                {
                    Long [] list = new Long[content.dfnpkiRA.length + 1];
                    System.arraycopy(content.dfnpkiRA, 0, list, 0, content.dfnpkiRA.length);
                    list[list.length - 1] = ra.getId();
                    content.dfnpkiRA = list;
                }
            }
            else
            {
                // With no list yet, isNewRAID stays true, so the one-element list is committed
                // below.
                content.dfnpkiRA = new Long [] {ra.getId()};
            }

            // The trust center is committed only when its list changed, which keeps reruns from
            // rewriting it.
            if (isNewRAID)
            {
                tc.updateContent(content);
                tc.commit();
            }
        }

        // This is reached only when every RA succeeded, because any exception above leaves the
        // life cycle unchanged.
        sr.setLifeCycle(11);
        sr.commit(userId, null);
    }

    /**
     * Looks up the subject by the request name and the DFNPKI type. A RuntimeException is logged
     * and treated as absence, so callers get null.
     */
    private DFNPKI getSubject()
    {
        SubjectFactoryRegistry subFactory = PKIDMContext.getSubjectFactoryRegistry();

        DFNPKI subject = null;

        try
        {
            subject = subFactory.getByName(srContent.name, DFNPKI.TYPE, DFNPKI.class);
        }
        catch (RuntimeException e)
        {
            logger.info("Subject not found", e);
        }

        return subject;
    }

    /**
     * Generates a subject named after the request, linked to this service request and the given
     * operator role. Its content holds only the role names taken from the CA info.
     */
    private DFNPKI createSubject(long operatorRoleId, String[] roles)
    {
        DFNPKIGenerator subjectGen = new DFNPKIGenerator(srContent.name, sr.getId(), operatorRoleId);

        DFNPKIContent c = new DFNPKIContent();
        c.roles = roles;

        subjectGen.setContent(c);

        DFNPKI subject = subjectGen.generate();

        return subject;
    }

    /**
     * Inserts the named role when it is missing, using the id the insert returns, then ensures an
     * assignment of that role to subjectId, recorded against srId. Both steps use one handle, and
     * the role id is returned.
     */
    private long createRARole(String name, long srId, long subjectId)
    {
        Long roleId;

        RoleDTO        role;
        AssignedRoleDTO assignedRole;

        Jdbi jdbi = PKIDMContext.getJDBI();
        try (Handle handle = jdbi.open())
        {
            RoleDAO roleDAO = handle.attach(RoleDAO.class);

            role = roleDAO.getRole(name);
            if (role == null)
            {
                role = new RoleDTO();
                role.setName(name);
                roleId = roleDAO.insert(role);
            }
            else
            {
                roleId = role.getId();
            }

            assignedRole = roleDAO.getAssignedRole(subjectId, roleId);
            if (assignedRole == null)
            {
                assignedRole = new AssignedRoleDTO();

                assignedRole.setRoleId(roleId);
                assignedRole.setServiceRequestId(srId);
                assignedRole.setSubjectId(subjectId);

                roleDAO.insert(assignedRole);
            }
        }

        return roleId;
    }

    /**
     * Walks the chain from its last entry to its first, so the chain must list the root last and
     * each issuer after the certificate it signed. For a chain of CA, intermediate and root, the
     * root is checked against its own key, the intermediate against the root, and the CA against
     * the intermediate. Returns the DTO for index 0, or null for an empty chain.
     */
    private CertificateDTO importCertificateChain(String[] chain, long subjectId)
    throws CertificateException,
           IOException,
           InvalidKeyException,
           NoSuchAlgorithmException,
           NoSuchProviderException,
           SignatureException
    {
        HashMap<BigInteger, X509Certificate> imported = new HashMap<>();

        CertificateDTO certDTO = null;

        for (int i = chain.length - 1; i >= 0; i--)
        {
            String pem = chain[i];

            PEMParser p = new PEMParser(new StringReader(pem));

            JcaX509CertificateConverter x509Converter = new JcaX509CertificateConverter();
            // Each PEM string must hold a certificate, because any other parsed object fails this
            // cast.
            X509Certificate certificate = x509Converter.getCertificate((X509CertificateHolder)p.readObject());

            System.out.println(certificate);
            System.out.println();

            if (Utils.isRootCertificate(certificate))
            {
                // A root is accepted only if its signature verifies with its own public key.
                certificate.verify(certificate.getPublicKey());

                certDTO = Utils.importCertificate(certificate, null, true, sr.getId());
                // Key ids are stored as unsigned BigIntegers, so the map compares them by value,
                // as plain byte arrays would not be.
                BigInteger skid = new BigInteger(1, Utils.getSubjectKeyId(certificate));
                imported.put(skid, certificate);
            }
            else
            {
                // The issuer is found by matching this certificate's authority key id against the
                // subject key ids already stored.
                BigInteger akid = new BigInteger(1, Utils.getAuthorityKeyIdentifier(certificate));
                X509Certificate issuingCert = imported.get(akid);
                if (issuingCert == null)
                {
                    throw new CertificateException("Invalid certificate chain");
                }
                certificate.verify(issuingCert.getPublicKey());

                // Only intermediates are stored for later lookups. Index 0 is the last one
                // processed and is the only entry bound to the subject.
                if (i > 0)
                {
                    BigInteger skid = new BigInteger(1, Utils.getSubjectKeyId(certificate));
                    imported.put(skid, certificate);

                    certDTO = Utils.importCertificate(certificate, null, true, sr.getId());
                }
                else
                {
                    certDTO = Utils.importCertificate(certificate, subjectId, true, sr.getId());
                }
            }
        }

        return certDTO;

    }
}
