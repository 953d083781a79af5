/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.cesecore.keybind;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.cesecore.authentication.tokens.AlwaysAllowLocalAuthenticationToken;
import org.cesecore.authorization.AuthorizationDeniedException;
import org.cesecore.certificates.certificate.CertificateStoreSessionLocal;
import org.cesecore.keys.token.CryptoTokenManagementSessionLocal;
import org.cesecore.keys.token.CryptoTokenOfflineException;
import org.cesecore.keys.token.KeyAndCertFinder;

/** Finds the certificate and private key of an internal key binding. */
public class KeyBindingFinder implements KeyAndCertFinder {

    private final InternalKeyBindingMgmtSessionLocal internalKeyBindings;
    private final CertificateStoreSessionLocal certificateStore;
    private final CryptoTokenManagementSessionLocal cryptoTokens;

    public KeyBindingFinder(final InternalKeyBindingMgmtSessionLocal internalKeyBindings, final CertificateStoreSessionLocal certificateStore,
            final CryptoTokenManagementSessionLocal cryptoTokens) {
        this.internalKeyBindings = internalKeyBindings;
        this.certificateStore = certificateStore;
        this.cryptoTokens = cryptoTokens;
    }

    /** @return the binding's certificate and private key, empty when there is no such binding. */
    @Override
    public Optional<Pair<X509Certificate, PrivateKey>> find(final int id) throws CryptoTokenOfflineException {
        final InternalKeyBinding binding;
        try {
            binding = internalKeyBindings.getInternalKeyBinding(new AlwaysAllowLocalAuthenticationToken("KeyBindingFinder"), id);
        } catch (AuthorizationDeniedException e) {
            throw new IllegalStateException(e);
        }
        if (binding == null) {
            return Optional.empty();
        }
        final X509Certificate certificate = (X509Certificate) certificateStore.findCertificateByFingerprint(binding.getCertificateId());
        final PrivateKey privateKey = cryptoTokens.getCryptoToken(binding.getCryptoTokenId()).getPrivateKey(binding.getKeyPairAlias());
        return Optional.of(Pair.of(certificate, privateKey));
    }
}
