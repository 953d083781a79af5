/*
 * Answers a revocation download request with the requests that were found. The payload is a count
 * followed by four strings for each request: request context, serial number, issuer name and CA
 * configuration. The reading constructor rebuilds the list by consuming the fields in that exact
 * order.
 */
package org.veldenex.intune.msg;

import java.util.ArrayList;
import java.util.Collection;

import org.cesecore.azure.IntuneRestApi;
import org.veldenex.peerconnector.PeerMessage;

/**
 * Peer message for responding to the message that requests revocations.
 */
public class IntuneGetRevocationsPeerResponse extends PeerMessage {
    
    private static final int VERSION = 1;
    private final Collection<IntuneRestApi.RevocationRequest> revocationRequests;
    
    public IntuneGetRevocationsPeerResponse(PeerMessage peerMessage) {
        super(IntuneMessageType.INTUNE_GET_REVOCATIONS_RESPONSE.name(), peerMessage);
        // A null count is treated as zero, which gives an empty list rather than a failure.
        final Integer numResponses = nextObjectInteger();
        revocationRequests = new ArrayList<IntuneRestApi.RevocationRequest>();
        for (int i = 0; numResponses != null && i < numResponses; i++) {
            // Java evaluates the arguments left to right, so the four reads land in the
            // constructor in the same order the sending side wrote them.
            getRevocationRequests().add(new IntuneRestApi.RevocationRequest(nextObjectStringUtf8(), nextObjectStringUtf8(),
                    nextObjectStringUtf8(), nextObjectStringUtf8()));
        }
    }
    
    public IntuneGetRevocationsPeerResponse(Collection<IntuneRestApi.RevocationRequest> revocationRequests) {
        super(IntuneMessageType.INTUNE_GET_REVOCATIONS_RESPONSE.name(), VERSION);
        appendObjectInteger(revocationRequests.size());
        revocationRequests.forEach(r -> {
            appendObjectStringUtf8(r.requestContext);
            appendObjectStringUtf8(r.serialNumber);
            appendObjectStringUtf8(r.issuerName);
            appendObjectStringUtf8(r.caConfiguration);
        });
        appendFinished();
        // The caller's collection is kept as given after its contents have been serialized.
        this.revocationRequests = revocationRequests;
    }
    
    public Collection<IntuneRestApi.RevocationRequest> getRevocationRequests() {
        return revocationRequests;
    }
}
