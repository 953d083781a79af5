/*
 * Acknowledges that revocation results were uploaded. It has no payload beyond the finished
 * marker, so the sender checks only its message type.
 */
package org.veldenex.intune.msg;

import org.veldenex.peerconnector.PeerMessage;

/**
 * Peer message from receiving peer acknowledging that revocation status was updated.
 */
public class IntuneUpdateRevocationResultsPeerResponse extends PeerMessage {
    
    private static final int VERSION = 1;
    
    public IntuneUpdateRevocationResultsPeerResponse() {
        super(IntuneMessageType.INTUNE_UPDATE_REVOCATION_STATUS_RESPONSE.name(), VERSION);
        appendFinished();
    }
    
    /**
     * Nothing is read from the received message.
     */
    public IntuneUpdateRevocationResultsPeerResponse(final PeerMessage message) {
        super(IntuneMessageType.INTUNE_UPDATE_REVOCATION_STATUS_RESPONSE.name(), message);
    }

}
