package org.veldenex.intune;

import org.veldenex.peerconnector.PeerMessage;

/**
 * Intune operation failed on the peer.
 */
public class PeerIntuneClientException extends Exception {

    /**
     * The exception message is the message type of the peer's reply.
     */
    public PeerIntuneClientException(PeerMessage result) {
        super(result.getMessageType());
    }

}
