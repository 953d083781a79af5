/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.veldenex.core.ejb;

import org.cesecore.certificates.certificate.CertificateStoreSessionLocal;
import org.cesecore.keybind.InternalKeyBindingMgmtSessionLocal;
import org.cesecore.keys.token.CryptoTokenManagementSessionLocal;

/** Access to the CA server's sessions, handed to peer message listeners. */
public interface EjbBridgeSessionLocal {

    InternalKeyBindingMgmtSessionLocal getInternalKeyBindingMgmtSession();

    CryptoTokenManagementSessionLocal getCryptoTokenManagementSession();

    CertificateStoreSessionLocal getCertificateStoreSession();
}
