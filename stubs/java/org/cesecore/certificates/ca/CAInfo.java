/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.cesecore.certificates.ca;

import java.security.cert.Certificate;
import java.util.List;

/** What the CA server tells about one CA. Every CA here is an X.509 CA. */
public class CAInfo {

    public static final int CATYPE_X509 = 1;

    private final int caId;
    private final String name;
    private final int status;
    private final List<Certificate> certificateChain;

    public CAInfo(final int caId, final String name, final int status, final List<Certificate> certificateChain) {
        this.caId = caId;
        this.name = name;
        this.status = status;
        this.certificateChain = certificateChain;
    }

    public int getCAId() {
        return caId;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    public int getCAType() {
        return CATYPE_X509;
    }

    /** The CA's own certificate first. */
    public List<Certificate> getCertificateChain() {
        return certificateChain;
    }
}
