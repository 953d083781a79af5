/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.veldenex.peerconnector;

import java.util.ServiceLoader;

import org.cesecore.authentication.tokens.AlwaysAllowLocalAuthenticationToken;
import org.cesecore.keybind.InternalKeyBindingMgmtSessionLocal;
import org.veldenex.core.model.util.EjbLocalHelper;
import org.veldenex.core.model.util.EnterpriseEjbLocalHelper;
import org.veldenex.peerconnector.keybind.InternalKeyBindingStatusResponseMessage;
import org.veldenex.peerconnector.keybind.PeerKeyBindingMessageType;

/**
 * Sends a message to a peer and returns its answer. The message goes as bytes to the receiving node, which here
 * is this same process: it answers INTERNAL_KEY_BINDING_STATUS_REQUEST with its authentication key bindings, and the
 * PeerMessageListener registered for the message's type answers the other types.
 */
public class PeerSenderSessionLocal {

    private final PeerConnectionSessionLocal peerConnectionSession;

    public PeerSenderSessionLocal(final PeerConnectionSessionLocal peerConnectionSession) {
        this.peerConnectionSession = peerConnectionSession;
    }

    public PeerMessage sendPeerMessage(final int peerId, final PeerMessage message) throws PeerConnectionSendException {
        for (final PeerOutgoingInformation peer : peerConnectionSession.findAll()) {
            if (peer.getId() == peerId) {
                return sendPeerMessage(peer, message);
            }
        }
        throw new PeerConnectionSendException("No peer with id " + peerId);
    }

    public PeerMessage sendPeerMessage(final PeerOutgoingInformation peer, final PeerMessage message) throws PeerConnectionSendException {
        return PeerMessage.fromBytes(receive(message.toBytes()));
    }

    /** The receiving node's part: reads the message, answers it and returns the answer's bytes. */
    private static byte[] receive(final byte[] bytes) {
        final PeerMessage received = PeerMessage.fromBytes(bytes);
        received.setAuthenticationToken(new AlwaysAllowLocalAuthenticationToken("peer"));
        final EjbLocalHelper ejbs = new EjbLocalHelper();
        if (received.getMessageType().equals(PeerKeyBindingMessageType.INTERNAL_KEY_BINDING_STATUS_REQUEST.name())) {
            final InternalKeyBindingMgmtSessionLocal bindings = ejbs.getInternalKeyBindingMgmtSession();
            return new InternalKeyBindingStatusResponseMessage(bindings.getAllInternalKeyBindingInfos("AuthenticationKeyBinding")).toBytes();
        }
        for (final PeerMessageListener listener : ServiceLoader.load(PeerMessageListener.class)) {
            if (listener.getSupportedMessageTypes().contains(received.getMessageType())) {
                try {
                    return listener.receiveAndRespond(received, ejbs, new EnterpriseEjbLocalHelper()).toBytes();
                } catch (RuntimeException e) {
                    return new GenericErrorResponseMessage(e).toBytes();
                }
            }
        }
        return new PeerMessage(PeerMessageDefaultType.UNKNOWN_MESSAGE_TYPE_RESPONSE.name()).toBytes();
    }
}
