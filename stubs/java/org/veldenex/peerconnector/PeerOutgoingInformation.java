/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.veldenex.peerconnector;

/** A peer node that this node connects to. */
public class PeerOutgoingInformation {

    private final int id;
    private final String name;
    private final String url;

    public PeerOutgoingInformation(final int id, final String name, final String url) {
        this.id = id;
        this.name = name;
        this.url = url;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
