/*
 * Sends the outcomes of Intune revocation requests to a peer for upload. The payload holds the
 * credentials first, then a result count, then four fields for each result: request context,
 * success flag, error code and error message. The reading constructor decodes this same layout in
 * order, so both constructors must change together.
 */
package org.veldenex.intune.msg;

import java.util.ArrayList;
import java.util.Collection;

import org.cesecore.azure.IntuneRestApi;
import org.veldenex.intune.IntuneCredentials;
import org.veldenex.peerconnector.PeerMessage;

/**
 * Peer message for sending results from a revocation request to Intune.
 */
public class IntuneUpdateRevocationResultsPeerMessage extends IntunePeerMessage {
    
    private static final int VERSION = 2;
    
    private Collection<IntuneRestApi.RevocationResult> revocationResults;
    private final IntuneCredentials credentials;
    
    public IntuneUpdateRevocationResultsPeerMessage(final PeerMessage message) {
        super(IntuneMessageType.INTUNE_UPDATE_REVOCATION_STATUS.name(), message);
        credentials = readCredentials();
        // A null count is treated as zero results.
        Integer numResults = nextObjectInteger();
        revocationResults = new ArrayList<IntuneRestApi.RevocationResult>();
        for (int i = 0; numResults != null && i < numResults; i++) {
            // The arguments are evaluated left to right, matching the write order. The success
            // flag is a primitive boolean, so it can never be null.
            getRevocationResults().add(new IntuneRestApi.RevocationResult(nextObjectStringUtf8(), nextPrimitiveBoolean(), nextObjectStringUtf8(), nextObjectStringUtf8()));
        }
    }
    
    public IntuneUpdateRevocationResultsPeerMessage(final IntuneCredentials credentials, final Collection<IntuneRestApi.RevocationResult> revocationResults) {
        super(IntuneMessageType.INTUNE_UPDATE_REVOCATION_STATUS.name(), VERSION);
        this.credentials = credentials;
        this.revocationResults = revocationResults;
        writeCredentials(credentials);
        // The getter returns the collection assigned just above, so the count matches the entries
        // written after it.
        appendObjectInteger(getRevocationResults().size());
        getRevocationResults().forEach(r -> {
            appendObjectStringUtf8(r.requestContext);
            appendPrimitiveBoolean(r.succeeded);
            appendObjectStringUtf8(r.errorCode);
            appendObjectStringUtf8(r.errorMessage);
        });
        appendFinished();
    }

    public IntuneCredentials getCredentials() {
        return credentials;
    }

    public Collection<IntuneRestApi.RevocationResult> getRevocationResults() {
        return revocationResults;
    }

}
