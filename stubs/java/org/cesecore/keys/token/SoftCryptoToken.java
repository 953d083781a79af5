/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.cesecore.keys.token;

import java.security.KeyStore;
import java.security.PrivateKey;

/** A crypto token over a PKCS#12 key store, kept in memory. */
public class SoftCryptoToken implements CryptoToken {

    private final KeyStore keyStore;
    private final char[] password;

    public SoftCryptoToken(final KeyStore keyStore, final char[] password) {
        this.keyStore = keyStore;
        this.password = password;
    }

    @Override
    public PrivateKey getPrivateKey(final String alias) throws CryptoTokenOfflineException {
        try {
            final PrivateKey key = (PrivateKey) keyStore.getKey(alias, password);
            if (key == null) {
                throw new CryptoTokenOfflineException("No private key with alias " + alias);
            }
            return key;
        } catch (java.security.GeneralSecurityException e) {
            throw new CryptoTokenOfflineException(e);
        }
    }
}
