/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.veldenex.core.ejb.ra;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

import org.cesecore.authentication.tokens.AuthenticationToken;
import org.cesecore.authorization.AuthorizationDeniedException;
import org.cesecore.certificates.ca.CADoesntExistsException;
import org.cesecore.certificates.certificate.CertificateConstants;
import org.cesecore.certificates.certificate.CertificateStoreSessionLocal;
import org.veldenex.core.model.approval.ApprovalException;
import org.veldenex.core.model.approval.WaitingForApprovalException;
import org.veldenex.core.model.ra.AlreadyRevokedException;
import org.veldenex.core.model.ra.RevokeBackDateNotAllowedForProfileException;

/** Revokes certificates in the certificate store. */
public class EndEntityManagementSessionLocal {

    private final CertificateStoreSessionLocal certificateStore;

    public EndEntityManagementSessionLocal(final CertificateStoreSessionLocal certificateStore) {
        this.certificateStore = certificateStore;
    }

    /**
     * In this stub the admin and reason arguments are ignored, so there is no authorization check
     * and no revocation reason is stored, whereas the CA server's session checks the admin's
     * rights and records the reason.
     */
    public void revokeCert(final AuthenticationToken admin, final BigInteger serialNumber, final String issuerDn, final int reason)
            throws AuthorizationDeniedException, NoSuchEndEntityException, ApprovalException, WaitingForApprovalException,
            AlreadyRevokedException, RevokeBackDateNotAllowedForProfileException, CADoesntExistsException {
        final X509Certificate certificate = certificateStore.findCertificateByIssuerAndSerno(issuerDn, serialNumber);
        if (certificate == null) {
            throw new NoSuchEndEntityException("No certificate with serial number " + serialNumber.toString(16) + " issued by " + issuerDn);
        }
        if (certificateStore.getStatus(certificate) == CertificateConstants.CERT_REVOKED) {
            throw new AlreadyRevokedException("Certificate " + serialNumber.toString(16) + " issued by " + issuerDn + " is already revoked");
        }
        certificateStore.setStatus(certificate, CertificateConstants.CERT_REVOKED);
    }
}
