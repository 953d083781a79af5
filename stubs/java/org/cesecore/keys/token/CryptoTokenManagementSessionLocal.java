/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.cesecore.keys.token;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The crypto tokens of the CA server, by id. */
public class CryptoTokenManagementSessionLocal {

    private final Map<Integer, CryptoToken> tokens = new ConcurrentHashMap<>();

    public void addCryptoToken(final int id, final CryptoToken cryptoToken) {
        tokens.put(id, cryptoToken);
    }

    /** @return the token, or null when there is none with that id. */
    public CryptoToken getCryptoToken(final int id) {
        return tokens.get(id);
    }
}
