/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.veldenex.peerconnector;

/** The answer of a node that failed to handle a message: carries the exception's message. */
public class GenericErrorResponseMessage extends PeerMessage {

    private static final long serialVersionUID = 1L;

    private final String message;

    public GenericErrorResponseMessage(final Exception e) {
        super(PeerMessageDefaultType.GENERIC_ERROR_RESPONSE.name(), 1);
        message = e.getMessage();
        appendObjectStringUtf8(message);
        appendFinished();
    }

    public GenericErrorResponseMessage(final PeerMessage received) {
        super(PeerMessageDefaultType.GENERIC_ERROR_RESPONSE.name(), received);
        message = nextObjectStringUtf8();
    }

    public String getMessage() {
        return message;
    }
}
