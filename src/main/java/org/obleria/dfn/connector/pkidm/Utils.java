package org.obleria.dfn.connector.pkidm;

import de.dfncert.soap.DFNCERTTypesRequestInfo;

import java.io.IOException;
import java.io.StringReader;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMParser;
import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidb.dao.CertificateDAO;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dto.CertificateDTO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidm.PKIDMContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {
	static final Logger logger = LoggerFactory.getLogger(Utils.class);

	/**
	 * Utility method to check wether a certificate is a root certificate.
	 * 
	 * @param certificate the certificate to be checked
	 * @return true if the certificate is a root certificate, false otherwise..
	 */
	public static boolean isRootCertificate(X509Certificate certificate) {
		// Root here means self-issued: issuer and subject are equal. The signature is not checked.
		return certificate.getIssuerX500Principal().equals(certificate.getSubjectX500Principal());
	}
	
	/**
	 * Returns null when the extension is absent. getExtensionValue returns the value wrapped in a
	 * DER OCTET STRING, so one layer is stripped before parsing.
	 */
	public static byte[] getSubjectKeyId(X509Certificate certificate) {
		byte[] skid = null;
		
		byte[] ext = certificate.getExtensionValue(Extension.subjectKeyIdentifier.getId());
		if (ext == null) {
			return skid;
		}
		byte[] octets = DEROctetString.getInstance(ext).getOctets();
		SubjectKeyIdentifier skis = SubjectKeyIdentifier.getInstance(octets);
		skid = skis.getKeyIdentifier();
	
		return skid;
	}

	/**
	 * Returns null when the extension is absent or carries no key identifier field. One OCTET
	 * STRING layer is stripped, as for the SKID.
	 */
	public static byte[] getAuthorityKeyIdentifier(X509Certificate certificate) {
		byte[] akid = null;
		
		byte[] ext = certificate.getExtensionValue(Extension.authorityKeyIdentifier.getId());
		if (ext == null) {
			return akid;
		}
		byte[] octets = DEROctetString.getInstance(ext).getOctets();
		AuthorityKeyIdentifier akis = AuthorityKeyIdentifier.getInstance(octets);
		akid = akis.getKeyIdentifier();
	
		return akid;
	}

	public static CertificateDTO toCertificateDTO(X509Certificate cert, byte[] skid, long holderId, long srId) throws CertificateEncodingException {
		CertificateDTO certDTO = new CertificateDTO(); 
		certDTO.setBytes(cert.getEncoded());
		certDTO.setKeyId(skid);
		certDTO.setHolderId(holderId);
		// Expiry is stored as epoch milliseconds. importCertificate compares these values to
		// detect renewals.
		certDTO.setExpiry(cert.getNotAfter().getTime());

		if(Utils.isRootCertificate(cert)) {
			// linkDir is 1 for self-issued certificates and 0 for all others.
			certDTO.setLinkDir(1);
		} else {
			certDTO.setLinkDir(0);
		}
		
		certDTO.setSerial(cert.getSerialNumber().toString());
		certDTO.setServiceRequestId(srId);

		return certDTO;
	}

	public static X509Certificate toX509Certificate(String pem) throws CertificateException, IOException {
		PEMParser p = new PEMParser(new StringReader(pem));
		JcaX509CertificateConverter x509Converter =  new JcaX509CertificateConverter();		
		// The first PEM object must be a certificate. Any other object type fails the cast.
		X509Certificate certificate = x509Converter.getCertificate((X509CertificateHolder) p.readObject());
		
		return certificate;
	}
	
	/**
	 * Utility method to store an imported certificate in the database. The Subject Key ID (SKID) and the
	 * Authority Key ID (AKID) are extracted from the extensions of this certificate. The SKID is used to
	 * lookup the certificate in the database to check if this certificate is already inserted or not.
	 *  
	 * @param cert the certificate to import
	 * @param subjectId the key id of the subject, may be <code>null</code> a key id is not known.
	 * @param updateCurrentCertificate indicates wether the current certificate has to be updated or not.
	 * @param srId the id of the associated service request
	 * 
	 * @return the resulting Certificate DTO.
	 * 
	 * @throws CertificateException
	 */
	public static CertificateDTO importCertificate(X509Certificate cert, Long subjectId, boolean updateCurrentCertificate, long srId) throws CertificateException {
		CertificateDTO certDTO;
		Long holderId = null;
		
		Jdbi jdbi = PKIDMContext.getJDBI();		
		try (Handle handle = jdbi.open()) {
			CertificateDAO certDAO = handle.attach(CertificateDAO.class);
			byte[] akid = Utils.getAuthorityKeyIdentifier(cert);
			byte[] skid = Utils.getSubjectKeyId(cert);
			// Whether certificates are already stored under this SKID decides between creating a
			// holder and reusing one.
			List<CertificateDTO> certs = certDAO.getCertificateByKeyId(skid);

			if (certs.isEmpty()) {
				HolderDAO holderDAO = handle.attach(HolderDAO.class);

				String subjectDN = cert.getSubjectX500Principal().getName();
				

				// The holder name is the subject DN cut to 100 characters. The cut value is also
				// used for lookups, so stored names and lookups match.
				if (subjectDN.length() > 100) {
					subjectDN = subjectDN.substring(0, 100);
				}

				if (Utils.isRootCertificate(cert)) {
					// for root certificates the AKID is not set so the uniqueness of the certificate
					// is only determined by the subject name
					holderId = holderDAO.getRootHolderId(2, subjectDN);

					if (holderId == null) {
						HolderDTO holder = new HolderDTO();

						holder.setName(subjectDN);
						holder.setCertificateType(2);
						if (subjectId != null) {
							holder.setSubjectId(subjectId);
						}
						holderId = holderDAO.insert(holder);
					}
				} else {
					// Find the compatible CA Certificate
					List<CertificateDTO> issuerCerts = certDAO.getCertificateByKeyId(akid);

					// A non-root certificate needs its issuer, found by AKID, to be imported
					// first. Otherwise the path is rejected.
					if (issuerCerts.isEmpty()) {
						throw new CertificateException("Invalid certificate path for " + cert);
					}
					// When several issuer certificates share the key id, the holder of the first
					// match becomes the parent.
					long parentId = issuerCerts.get(0).getHolderId();

					// With a subjectId the holder is found by parent and subject id. Without one
					// it is found by parent and truncated DN.
					if (subjectId != null) {
						try {
							holderId = holderDAO.getHolderId(2, Long.valueOf(parentId), subjectId);
						} catch (Exception ex) {
							throw new CertificateException(ex);
						}
					} else {
						holderId = holderDAO.getHolderId(2, Long.valueOf(parentId), subjectDN);
					}

					if (holderId == null) {
						HolderDTO holder = new HolderDTO();
						holder.setName(subjectDN);
						holder.setCertificateType(2);
						holder.setParentId(parentId);
						if (subjectId != null) {
							holder.setSubjectId(subjectId);
						}
						holderId = holderDAO.insert(holder);
					}
				}
			} else {
				// For a known SKID, the holder of the first stored certificate is reused.
				holderId = certs.get(0).getHolderId();
			}

			certDTO = Utils.toCertificateDTO(cert, skid, holderId.longValue(), srId);

			// check if this certificate is newer than any certificate already stored
			// for the same key id
			boolean isRenewed = false;
			// A certificate counts as renewed when its expiry is strictly later than that of at
			// least one stored certificate with the same SKID. Equal expiry counts as a duplicate.
			for (CertificateDTO c : certs) {
				if (certDTO.getExpiry() > c.getExpiry()) {
					isRenewed = true;
					break;
				}
			}

			// if this certificate is a new one, import it into the certificate table
			if (isRenewed || certs.isEmpty()) {
				logger.info("Import certificate " + certDTO);
				certDAO.create(certDTO);

				// set this certificate as current certificate for the holder
				if (updateCurrentCertificate) {
					HolderDAO holderDAO = handle.attach(HolderDAO.class);
					holderDAO.updateCurrentCertificate(certDTO.getId(), holderId);
				}
			}

			return certDTO;
		}
	}
	
	/**
	 * Utility method to set the revocation status of he certificate with the 
	 * provided service request id.
	 * 
	 * @param srId the service request id of the associated certificate
	 * @param status the status code that has to be persisted.
	 */
	public static void setCertificateRevocationStatus(long srId, int status) {
		Jdbi jdbi = PKIDMContext.getJDBI();		
		try (Handle handle = jdbi.open()) {
			CertificateDAO certDAO = handle.attach(CertificateDAO.class);
			
			List<CertificateDTO> certs = certDAO.getCertificateByServiceRequestId(srId);
			// Anything other than exactly one match throws, including no match at all.
			if (certs.size() != 1) {
				throw new RuntimeException("Too many certificates found for service request id " + srId);
			}
			
			certDAO.updateStatus(status, certs.get(0).getId());
		}
	}
	
	/**
	 * Utility method to determine if the certificate request was approved or not.
	 * 
	 * @param info the certificate request information
	 * @return true if the certifcate request was approved, false otherwise.
	 * @throws Exception
	 */
	public static boolean isApproved(DFNCERTTypesRequestInfo info) throws Exception {
		boolean isApproved = false;

		/**
		 * Check if the certificate has been approved or not.
		 */
		String status = info.getStatus();
		logger.debug("Status of the certificate request " + info.getStatus());
		// Only APPROVED and ARCHIVED count as approved. Every other status, listed or not, yields
		// false. A null status throws NullPointerException at the switch.
		switch (status) {
		case "REJECTED":
			break;
		case "WAITING_FOR_APPROVAL":
			break;
		case "WAITING_FOR_CONFIRMATION":
			break;
		case "WAITING_FOR_PRINT":
			break;
		case "WAITING_FOR_COMPROMISE":
			break;
		case "WAITING_FOR_REVOCATION":
			break;
		case "APPROVED":
			isApproved = true;
			break;
		case "WAITING_FOR_WITHDRAWAL":
			break;
		case "WAITING_FOR_HOLD":
			break;
		case "REVOKED":
			break;
		case "EXPIRED":
			break;
		case "ARCHIVED":
			isApproved = true;
			break;
		case "TECH_REVOKED":
			break;
		case "UNCONFIRMED":
			break;
		}

		return isApproved;
	}
}
