/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.cesecore.certificates.certificate;

public final class CertificateConstants {
    public static final int CERT_ACTIVE = 20;
    public static final int CERT_REVOKED = 40;

    private CertificateConstants() {
    }
}
