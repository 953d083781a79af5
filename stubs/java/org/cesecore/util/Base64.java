/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.cesecore.util;

public final class Base64 {

    private Base64() {
    }

    /** Decodes base64, skipping white space. */
    public static byte[] decode(final byte[] encoded) {
        return org.bouncycastle.util.encoders.Base64.decode(encoded);
    }
}
