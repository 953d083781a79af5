/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.cesecore.keys.util;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

public final class KeyTools {

    private KeyTools() {
    }

    /** @return the RSA or EC public key of X.509 SubjectPublicKeyInfo bytes, or null if it is neither. */
    public static PublicKey getPublicKeyFromBytes(final byte[] subjectPublicKeyInfo) {
        for (final String algorithm : new String[] { "RSA", "EC" }) {
            try {
                return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(subjectPublicKeyInfo));
            } catch (java.security.GeneralSecurityException e) {
                // try the next algorithm
            }
        }
        return null;
    }
}
