/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.cesecore.keys.token;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

/** Finds a certificate and its private key by an id. */
public interface KeyAndCertFinder {

    Optional<Pair<X509Certificate, PrivateKey>> find(int id) throws CryptoTokenOfflineException;
}
