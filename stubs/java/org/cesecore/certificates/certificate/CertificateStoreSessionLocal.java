/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.cesecore.certificates.certificate;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.util.encoders.Hex;

/** The certificates that the CA server knows, with their status, in memory. */
public class CertificateStoreSessionLocal {

    private final Map<String, Certificate> certificates = new ConcurrentHashMap<>();
    private final Map<String, Integer> statuses = new ConcurrentHashMap<>();

    /** @return lower case hex SHA-1 of the DER encoding. */
    public static String getFingerprint(final Certificate certificate) {
        try {
            return Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded()));
        } catch (CertificateEncodingException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void storeCertificate(final Certificate certificate, final int status) {
        final String fingerprint = getFingerprint(certificate);
        certificates.put(fingerprint, certificate);
        statuses.put(fingerprint, status);
    }

    public Certificate findCertificateByFingerprint(final String fingerprint) {
        return fingerprint == null ? null : certificates.get(fingerprint.toLowerCase());
    }

    /** @return the certificate of that issuer (compared as X.500 names) and serial number, or null. */
    public X509Certificate findCertificateByIssuerAndSerno(final String issuerDn, final BigInteger serialNumber) {
        final X500Principal issuer = new X500Principal(issuerDn);
        return certificates.values().stream().map(c -> (X509Certificate) c)
                .filter(c -> c.getSerialNumber().equals(serialNumber) && c.getIssuerX500Principal().equals(issuer))
                .findFirst().orElse(null);
    }

    /** @return the status, CertificateConstants.CERT_*, or null for an unknown certificate. */
    public Integer getStatus(final Certificate certificate) {
        return statuses.get(getFingerprint(certificate));
    }

    public void setStatus(final Certificate certificate, final int status) {
        statuses.put(getFingerprint(certificate), status);
    }
}
