/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.veldenex.peerconnector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.cesecore.authentication.tokens.AuthenticationToken;

/** The peers of this node, by id. */
public class PeerConnectionSessionLocal {

    private final Map<Integer, PeerOutgoingInformation> peers = new ConcurrentSkipListMap<>();

    public void addPeer(final PeerOutgoingInformation peer) {
        peers.put(peer.getId(), peer);
    }

    public List<PeerOutgoingInformation> findAll() {
        return new ArrayList<>(peers.values());
    }

    public List<PeerOutgoingInformation> findAllAuthorized(final AuthenticationToken authenticationToken) {
        return findAll();
    }
}
