/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.cesecore.certificates.crl;

public final class RevokedCertInfo {
    public static final int REVOCATION_REASON_UNSPECIFIED = 0;

    private RevokedCertInfo() {
    }
}
