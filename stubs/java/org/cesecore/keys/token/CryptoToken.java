/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.cesecore.keys.token;

import java.security.PrivateKey;

/** A store of key pairs, each under an alias. */
public interface CryptoToken {

    PrivateKey getPrivateKey(String alias) throws CryptoTokenOfflineException;
}
