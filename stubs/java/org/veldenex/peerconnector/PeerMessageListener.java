/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.veldenex.peerconnector;

import java.util.List;

import org.veldenex.core.ejb.EjbBridgeSessionLocal;
import org.veldenex.core.ejb.EnterpriseEditionEjbBridgeSessionLocal;

/** Answers the peer messages of the types it supports. Registered with java.util.ServiceLoader. */
public interface PeerMessageListener {

    List<String> getSupportedMessageTypes();

    PeerMessage receiveAndRespond(PeerMessage peerMessage, EjbBridgeSessionLocal ejbBridgeSession,
            EnterpriseEditionEjbBridgeSessionLocal enterpriseEditionEjbBridgeSession);
}
