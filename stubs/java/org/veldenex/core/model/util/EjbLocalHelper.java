/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.veldenex.core.model.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.cesecore.certificates.ca.CaSessionLocal;
import org.cesecore.certificates.certificate.CertificateConstants;
import org.cesecore.certificates.certificate.CertificateStoreSessionLocal;
import org.cesecore.keybind.InternalKeyBinding;
import org.cesecore.keybind.InternalKeyBindingMgmtSessionLocal;
import org.cesecore.keys.token.CryptoTokenManagementSessionLocal;
import org.cesecore.keys.token.SoftCryptoToken;
import org.veldenex.core.ejb.EjbBridgeSessionLocal;
import org.veldenex.core.ejb.ra.EndEntityManagementSessionLocal;

/** The CA server's sessions. Their state is in memory and shared by every instance of this class. */
public class EjbLocalHelper implements EjbBridgeSessionLocal {

    private static final CaSessionLocal caSession = new CaSessionLocal();
    private static final CertificateStoreSessionLocal certificateStoreSession = new CertificateStoreSessionLocal();
    private static final CryptoTokenManagementSessionLocal cryptoTokenManagementSession = new CryptoTokenManagementSessionLocal();
    private static final InternalKeyBindingMgmtSessionLocal internalKeyBindingMgmtSession = new InternalKeyBindingMgmtSessionLocal();
    private static final EndEntityManagementSessionLocal endEntityManagementSession = new EndEntityManagementSessionLocal(certificateStoreSession);

    public CaSessionLocal getCaSession() {
        return caSession;
    }

    @Override
    public CertificateStoreSessionLocal getCertificateStoreSession() {
        return certificateStoreSession;
    }

    @Override
    public CryptoTokenManagementSessionLocal getCryptoTokenManagementSession() {
        return cryptoTokenManagementSession;
    }

    @Override
    public InternalKeyBindingMgmtSessionLocal getInternalKeyBindingMgmtSession() {
        return internalKeyBindingMgmtSession;
    }

    /** @return the sessions by their type, as the CA server hands them to a service worker. */
    public Map<Class<?>, Object> getServiceWorkerEjbs() {
        final Map<Class<?>, Object> ejbs = new HashMap<>();
        ejbs.put(CaSessionLocal.class, caSession);
        ejbs.put(CertificateStoreSessionLocal.class, certificateStoreSession);
        ejbs.put(CryptoTokenManagementSessionLocal.class, cryptoTokenManagementSession);
        ejbs.put(InternalKeyBindingMgmtSessionLocal.class, internalKeyBindingMgmtSession);
        ejbs.put(EndEntityManagementSessionLocal.class, endEntityManagementSession);
        return ejbs;
    }

    /**
     * Makes an authentication key binding of the first key entry of a key store: its certificate goes to the
     * certificate store (active), its key to a crypto token with the binding's id.
     */
    public void addAuthenticationKeyBinding(final int id, final String name, final KeyStore keyStore, final char[] password) throws KeyStoreException {
        String alias = null;
        for (final String entry : Collections.list(keyStore.aliases())) {
            if (keyStore.isKeyEntry(entry)) {
                alias = entry;
                break;
            }
        }
        if (alias == null) {
            throw new KeyStoreException("No key entry in key store of key binding " + name);
        }
        final Certificate certificate = keyStore.getCertificate(alias);
        certificateStoreSession.storeCertificate(certificate, CertificateConstants.CERT_ACTIVE);
        cryptoTokenManagementSession.addCryptoToken(id, new SoftCryptoToken(keyStore, password));
        internalKeyBindingMgmtSession.addInternalKeyBinding(new InternalKeyBinding(id, name, "AuthenticationKeyBinding",
                CertificateStoreSessionLocal.getFingerprint(certificate), id, alias));
    }
}
