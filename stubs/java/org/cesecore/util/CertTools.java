/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.cesecore.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

/**
 * Converts certificates and CRLs to PEM text, with base64 wrapped at 64 characters a line, and
 * parses an X.509 CRL from bytes.
 */
public final class CertTools {

    private CertTools() {
    }

    private static String toPem(final String label, final byte[] der) {
        final String base64 = java.util.Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der);
        return "-----BEGIN " + label + "-----\n" + base64 + "\n-----END " + label + "-----\n";
    }

    public static String getPemFromCertificate(final Certificate certificate) throws CertificateEncodingException {
        return toPem("CERTIFICATE", certificate.getEncoded());
    }

    public static byte[] getPEMFromCrl(final byte[] crl) {
        return toPem("X509 CRL", crl).getBytes(StandardCharsets.US_ASCII);
    }

    /** @param crl a CRL, DER or PEM */
    public static X509CRL getCRLfromByteArray(final byte[] crl) throws CRLException {
        try {
            return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(crl));
        } catch (CertificateException e) {
            throw new CRLException(e);
        }
    }
}
