/*
 * Lets this node download Intune revocation requests and upload their results through another peer
 * instead of calling Intune itself. Each call builds a request message that carries the stored
 * credentials and sends it to the configured peer's id through the peer sender session. The
 * reply's message type is then checked before anything else is done with it. A reply of any other
 * type becomes a PeerIntuneClientException whose message is that type, and update failures are
 * logged with the peer name first. All three fields are set once in the constructor and shared by
 * both calls.
 */
package org.veldenex.intune;

import java.util.Collection;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.cesecore.azure.IntuneRestApi;
import org.veldenex.intune.msg.IntuneGetRevocationsPeerMessage;
import org.veldenex.intune.msg.IntuneGetRevocationsPeerResponse;
import org.veldenex.intune.msg.IntuneMessageType;
import org.veldenex.intune.msg.IntuneUpdateRevocationResultsPeerMessage;
import org.veldenex.peerconnector.PeerConnectionSendException;
import org.veldenex.peerconnector.PeerMessage;
import org.veldenex.peerconnector.PeerOutgoingInformation;
import org.veldenex.peerconnector.PeerSenderSessionLocal;

/**
 * Use VELDENEX Peer protocol to send messages between nodes and communicate with the Microsoft Intune REST API.
 */
public class PeerIntuneClient implements IntuneClient {
    
    private static final Logger log = Logger.getLogger(PeerIntuneClient.class);
    /**
     * Serialized into every outgoing request message by the message classes.
     */
    private final IntuneCredentials credentials;
    private final PeerOutgoingInformation peer;
    private final PeerSenderSessionLocal peerSenderSession;
   
    /**
     * Creates a new peer client for communicating with the Intune REST API endpoints.
     * 
     * @param credentials Intune credentials as well as optional Proxy configuration data.
     * @param peer the peer that the messages are sent to.
     * @param peerSenderSession session used for sending peer messages.
     */
    public PeerIntuneClient(final IntuneCredentials credentials, final PeerOutgoingInformation peer,
            final PeerSenderSessionLocal peerSenderSession) {
        this.credentials = credentials;
        this.peer = peer;
        this.peerSenderSession = peerSenderSession;
    }
    
    @Override
    public Collection<IntuneRestApi.RevocationRequest> getRevocations(final int maxDownloads, final Optional<String> issuerDn)
            throws PeerConnectionSendException, PeerIntuneClientException {
        // An absent issuer DN is written by the message as an empty string.
        final PeerMessage request = new IntuneGetRevocationsPeerMessage(credentials, maxDownloads, issuerDn);
        final PeerMessage result = peerSenderSession.sendPeerMessage(peer.getId(), request);
        // The reply type is compared by enum name, so any other reply, such as an error message,
        // is rejected before IntuneGetRevocationsPeerResponse tries to read a payload laid out
        // differently.
        if (!result.getMessageType().equals(IntuneMessageType.INTUNE_GET_REVOCATIONS_RESPONSE.name())) {
            throw new PeerIntuneClientException(result);
        }
        // Decodes the count-prefixed list of revocation requests from the reply's payload.
        return new IntuneGetRevocationsPeerResponse(result).getRevocationRequests();
    }
    
    /**
     * Builds the log text from the peer's name and the type of the unexpected reply.
     */
    private String toString(final PeerOutgoingInformation peer, final PeerMessage msg) {
        return "Error recieved from peer: " + toString(peer) + " " + msg.getMessageType();
    }
    
    private String toString(final PeerOutgoingInformation peer) {
        return peer.getName();
    }
    
    @Override
    public void updateRevocationStatus(Collection<IntuneRestApi.RevocationResult> revocationResults)
            throws PeerIntuneClientException, PeerConnectionSendException {
        final PeerMessage updateRequest = new IntuneUpdateRevocationResultsPeerMessage(credentials, revocationResults);
        final PeerMessage updateResult = peerSenderSession.sendPeerMessage(peer.getId(), updateRequest);
        // Only the type is checked, because the acknowledgement carries no payload.
        if (!updateResult.getMessageType().equals(IntuneMessageType.INTUNE_UPDATE_REVOCATION_STATUS_RESPONSE.name())) {
            log.error(toString(peer, updateResult));
            throw new PeerIntuneClientException(updateResult);
        }
    }
}
