/*
 * Requests a batch of Intune revocations from a peer. The sending constructor writes the
 * credentials, then the maximum download count, then the issuer DN. The receiving constructor
 * reads those fields back in the same order, so the field order must change in both constructors
 * together.
 */
package org.veldenex.intune.msg;

import java.util.Optional;

import org.veldenex.intune.IntuneCredentials;
import org.veldenex.peerconnector.PeerMessage;

/**
 * Peer message for requesting revocations.
 */
public class IntuneGetRevocationsPeerMessage extends IntunePeerMessage {
    
    private static final int VERSION = 2; 
    
    private final IntuneCredentials credentials;
    private final int maxDownloads;
    private Optional<String> issuerDn;
    
    public IntuneGetRevocationsPeerMessage(final PeerMessage peerMessage) {
        super(IntuneMessageType.INTUNE_GET_REVOCATIONS.name(), peerMessage);
        credentials = readCredentials();
        maxDownloads = nextPrimitiveInt();
        final String issuerDn = nextObjectStringUtf8();
        // An empty string on the wire means no issuer filter, so an issuer DN of "" cannot be told
        // apart from an absent one.
        if (issuerDn.length() == 0) {
            this.issuerDn = Optional.empty();
        } else {
            this.issuerDn = Optional.of(issuerDn);
        }
    }
    
    public IntuneGetRevocationsPeerMessage(final IntuneCredentials credentials, final int maxDownloads, final Optional<String> issuerDn) {
        super(IntuneMessageType.INTUNE_GET_REVOCATIONS.name(), VERSION);
        this.credentials = credentials;
        this.maxDownloads = maxDownloads;
        this.issuerDn = issuerDn;
        writeCredentials(credentials);
        appendPrimitiveInt(maxDownloads);
        if (issuerDn.isPresent()) {
            appendObjectStringUtf8(issuerDn.get());
        } else {
            // Writes the empty-string marker that the reading constructor maps back to
            // Optional.empty().
            appendObjectStringUtf8("");
        }
        // Closes the payload once every field has been appended.
        appendFinished();
    }
    
    public IntuneCredentials getCredentials() {
        return credentials;
    }

    public Optional<String> getIssuerDn() {
        return issuerDn;
    }

    public int getMaxDownloads() {
        return maxDownloads;
    }
}
