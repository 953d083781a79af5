/*
 * Base for the Intune request messages that send credentials to a peer. writeCredentials appends
 * fourteen fields in a fixed order, and readCredentials consumes the same fourteen in the same
 * order. Any field added, removed or moved must therefore be changed in both methods. Otherwise
 * every later field, and the request data that follows, would be read from the wrong position.
 */
package org.veldenex.intune.msg;

import org.veldenex.intune.IntuneCredentials;
import org.veldenex.peerconnector.PeerMessage;

/**
 * Base class for Intune peer messages that carry Intune credentials.
 */
public abstract class IntunePeerMessage extends PeerMessage {

    /**
     * Wraps a received message so its payload can be read.
     */
    public IntunePeerMessage(String name, PeerMessage message) {
        super(name, message);
    }

    /**
     * Starts an empty outgoing message of the given type and version.
     */
    public IntunePeerMessage(String name, int version) {
        super(name, version);
    }

    protected IntuneCredentials readCredentials() {
        // The first five fields go straight into the constructor: app id, app key, key binding id
        // as an int, tenant, then provider and version.
        final IntuneCredentials intuneCredentials = new IntuneCredentials(
                nextObjectStringUtf8(), nextObjectStringUtf8(), nextPrimitiveInt(), nextObjectStringUtf8(), nextObjectStringUtf8());
        final String proxyHost = nextObjectStringUtf8();
        final Integer proxyPort = nextObjectInteger();
        final String proxyUser = nextObjectStringUtf8();
        final String proxyPass = nextObjectStringUtf8();
        // With both host and user present, an authenticated proxy is set. With only a host, for
        // example host "h" with port 8080 and no user, the two-argument form is used. With no
        // host, no proxy is set, even if a port or user was sent.
        if ((proxyHost != null) && (proxyUser != null)) {
            intuneCredentials.setProxy(proxyHost, proxyPort, proxyUser, proxyPass);
        } else if (proxyHost != null) {
            intuneCredentials.setProxy(proxyHost, proxyPort);
        }
        // These five fields follow the proxy block on the wire and must keep this order.
        intuneCredentials.setIntuneAppId(nextObjectStringUtf8());
        intuneCredentials.setIntuneResourceUrl(nextObjectStringUtf8());
        intuneCredentials.setGraphApiVersion(nextObjectStringUtf8());
        intuneCredentials.setGraphResourceUrl(nextObjectStringUtf8());
        intuneCredentials.setActiveDirectoryAuthUrl(nextObjectStringUtf8());
        return intuneCredentials;
    }

    protected void writeCredentials(IntuneCredentials credentials) {
        appendObjectStringUtf8(credentials.getAppId());
        appendObjectStringUtf8(credentials.getAppKey());
        // Written as a primitive, unlike the proxy port, which is written as a nullable Integer.
        appendPrimitiveInt(credentials.getAppKeyBindingId());
        appendObjectStringUtf8(credentials.getTenant());
        appendObjectStringUtf8(credentials.getProviderAndVersion());
        appendObjectStringUtf8(credentials.getProxyHost());
        appendObjectInteger(credentials.getProxyPort());
        appendObjectStringUtf8(credentials.getProxyUser());
        appendObjectStringUtf8(credentials.getProxyPassword());
        appendObjectStringUtf8(credentials.getIntuneAppId());
        appendObjectStringUtf8(credentials.getIntuneResourceUrl());
        appendObjectStringUtf8(credentials.getGraphApiVersion());
        appendObjectStringUtf8(credentials.getGraphResourceUrl());
        appendObjectStringUtf8(credentials.getActiveDirectoryAuthUrl());
    }
}
