/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.veldenex.core.model.util;

import org.veldenex.core.ejb.EnterpriseEditionEjbBridgeSessionLocal;
import org.veldenex.peerconnector.PeerConnectionSessionLocal;
import org.veldenex.peerconnector.PeerSenderSessionLocal;

/** The enterprise edition's sessions (the peer connector). Their state is shared by every instance. */
public class EnterpriseEjbLocalHelper implements EnterpriseEditionEjbBridgeSessionLocal {

    private static final PeerConnectionSessionLocal peerConnectionSession = new PeerConnectionSessionLocal();
    private static final PeerSenderSessionLocal peerSenderSession = new PeerSenderSessionLocal(peerConnectionSession);

    /** @return the session of that type from the given module. */
    public <T> T getEnterpriseEditionEjbLocal(final Class<T> type, final String module) {
        if (type == PeerConnectionSessionLocal.class) {
            return type.cast(peerConnectionSession);
        }
        if (type == PeerSenderSessionLocal.class) {
            return type.cast(peerSenderSession);
        }
        throw new IllegalArgumentException("No session " + type.getName() + " in " + module);
    }
}
