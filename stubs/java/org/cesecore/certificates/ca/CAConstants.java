/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.cesecore.certificates.ca;

public final class CAConstants {
    public static final int CA_ACTIVE = 1;
    public static final int CA_EXPIRED = 3;
    public static final int CA_REVOKED = 4;
    public static final int CA_OFFLINE = 5;
    public static final int CA_EXTERNAL = 6;

    private CAConstants() {
    }
}
