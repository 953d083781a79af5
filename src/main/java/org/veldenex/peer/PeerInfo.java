/*
 * Builds the choices that pair peers with authentication key bindings, covering the local node and
 * each authorized remote peer, whose bindings are fetched with a status request over the peer
 * connector. getPeerAndBindingIdsAndLabels returns two parallel lists: entry i of the id list is a
 * "peerId;bindingId" string and entry i of the label list is its display text. The static parsers
 * split such strings back into their two integers. getPeerInternalKeybindingIdMap asks each given
 * peer for its bindings. In both methods a peer whose send fails is logged and skipped, and the
 * rest of the result is still built.
 */
package org.veldenex.peer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.cesecore.authentication.tokens.AuthenticationToken;
import org.cesecore.keybind.InternalKeyBindingMgmtSessionLocal;
import org.veldenex.core.model.util.EjbLocalHelper;
import org.veldenex.core.model.util.EnterpriseEjbLocalHelper;
import org.veldenex.peerconnector.PeerConnectionSendException;
import org.veldenex.peerconnector.PeerConnectionSessionLocal;
import org.veldenex.peerconnector.PeerMessage;
import org.veldenex.peerconnector.PeerOutgoingInformation;
import org.veldenex.peerconnector.PeerSenderSessionLocal;
import org.veldenex.peerconnector.keybind.InternalKeyBindingStatusResponseMessage;
import org.veldenex.peerconnector.keybind.PeerKeyBindingMessageType;

/**
 * The purpose of this class is to provide utilities related to
 * peer connections.
 */
public class PeerInfo {
    
    private static final Logger log = Logger.getLogger(PeerInfo.class);

    /** Constant used to indicate no key binding with this ID exists. */
    public static final int NO_BINDING_ID = -1;
    
    /** Constant used to indicate that the local peer node is used. */
    public static final int LOCAL_PEER_ID = -1;

    /** Fetches lists of combined peers and key binding ids. Some keybindings are local and some are present on remote peers. */
    public Pair<List<String>, List<String>> getPeerAndBindingIdsAndLabels(final AuthenticationToken authenticationToken, String applicationSecretName, final String localPeerName) {
        // The two lists are appended in lockstep so that the same index refers to the same choice
        // in both; any new add must touch both lists.
        final ArrayList<String> peerAndBindingIds = new ArrayList<String>();
        final ArrayList<String> peerAndBindingLabels = new ArrayList<String>();
        // Because both constants are -1, the first entry is always "-1;-1", meaning the local node
        // with no key binding, labeled for example "nodeA -- secretName".
        peerAndBindingIds.add(LOCAL_PEER_ID + ";" + NO_BINDING_ID);
        peerAndBindingLabels.add(localPeerName + " -- " + applicationSecretName);
        
        InternalKeyBindingMgmtSessionLocal internalKeyBindingMgmtSession = new EjbLocalHelper().getInternalKeyBindingMgmtSession();
        // Only local bindings of type "AuthenticationKeyBinding" are listed, sorted by name, each
        // tagged with the local peer id, for example "-1;7".
        internalKeyBindingMgmtSession.getAllInternalKeyBindingInfos("AuthenticationKeyBinding").stream()
        .sorted((b1, b2) -> b1.getName().compareTo(b2.getName())).forEach((b) -> {
            peerAndBindingIds.add(LOCAL_PEER_ID + ";" + b.getId());
            peerAndBindingLabels.add(localPeerName + " -- " + b.getName());
        });
        
        final PeerConnectionSessionLocal peerConnectionSessionLocal = new EnterpriseEjbLocalHelper()
                .getEnterpriseEditionEjbLocal(PeerConnectionSessionLocal.class, "peerconnector-ejb");
        final PeerSenderSessionLocal peerSenderSession = new EnterpriseEjbLocalHelper()
                .getEnterpriseEditionEjbLocal(PeerSenderSessionLocal.class, "peerconnector-ejb");

        // Peers are sorted by name, and each one contributes its no-binding entry followed by its
        // own name-sorted bindings, so each peer's choices stay grouped.
        peerConnectionSessionLocal.findAllAuthorized(authenticationToken).stream()
            .sorted((p1, p2) -> p1.getName().compareTo(p2.getName())).forEach((peer) -> {
                peerAndBindingIds.add(peer.getId() + ";" + NO_BINDING_ID);
                peerAndBindingLabels.add(peer.getName() + " -- " + applicationSecretName);
                
                PeerMessage keyBindingStatusMessage = new PeerMessage(
                        PeerKeyBindingMessageType.INTERNAL_KEY_BINDING_STATUS_REQUEST.name());
                try {
                    // One blocking request per peer runs inside the loop. If it fails, the peer
                    // keeps the no-binding entry added above but lists none of its bindings.
                    PeerMessage peerResponse = peerSenderSession.sendPeerMessage(peer, keyBindingStatusMessage);
                    InternalKeyBindingStatusResponseMessage keyBindingStatusResponse = new InternalKeyBindingStatusResponseMessage(peerResponse);
                    keyBindingStatusResponse.getIkbStatusReports().stream()
                        .sorted((b1, b2) ->b1.getName().compareTo(b2.getName())).forEach((binding) -> {
                            // The remote status report can include other binding types, so only
                            // authentication key bindings are kept, as for the local ones.
                            if(binding.getType().equals("AuthenticationKeyBinding")) {
                                peerAndBindingIds.add(peer.getId() + ";" + binding.getId());
                                peerAndBindingLabels.add(peer.getName() + " -- " + binding.getName());
                            }
                        });
                } catch (PeerConnectionSendException e) {
                    log.error(String.format("Unable to retrieve key bindings from peer name=[%s], id=[%d], url=[%s]", 
                            peer.getName(), peer.getId(), peer.getUrl()));
                }
            });
        // The left list holds the ids and the right list holds the labels.
        return Pair.of(peerAndBindingIds, peerAndBindingLabels);
    }
    
    /** Maps each peer id to the authentication key bindings (id to name) reported by that peer. */
    public Map<Integer, DualHashBidiMap<Integer, String>> getPeerInternalKeybindingIdMap(List<PeerOutgoingInformation> peers) {
        final PeerSenderSessionLocal peerSenderSession = new EnterpriseEjbLocalHelper()
                .getEnterpriseEditionEjbLocal(PeerSenderSessionLocal.class, "peerconnector-ejb");
        // Keyed by peer id, with each value mapping binding id to name both ways. A bidi map keeps
        // names unique, so if two bindings share a name, only the last one put remains.
        Map<Integer, DualHashBidiMap<Integer, String>> peerInternalKeybindingIdMap = new HashMap<Integer, DualHashBidiMap<Integer, String>>();
        for(PeerOutgoingInformation peer: peers) {
            PeerMessage keyBindingStatusMessage = new PeerMessage(
                    PeerKeyBindingMessageType.INTERNAL_KEY_BINDING_STATUS_REQUEST.name());
            try {
                PeerMessage peerResponse = peerSenderSession.sendPeerMessage(peer, keyBindingStatusMessage);
                InternalKeyBindingStatusResponseMessage keyBindingStatusResponse = new InternalKeyBindingStatusResponseMessage(peerResponse);                
                final DualHashBidiMap<Integer, String> keyBindings = new DualHashBidiMap<Integer, String>();
                keyBindingStatusResponse.getIkbStatusReports().stream()
                    .forEach((binding) -> {
                        if(binding.getType().equals("AuthenticationKeyBinding")) {
                            keyBindings.put(binding.getId(), binding.getName());
                        }
                    });
                // Peers that report no authentication key bindings, and peers that could not be
                // reached, get no key at all, so callers must allow for a missing entry.
                if (!keyBindings.isEmpty()) {
                    peerInternalKeybindingIdMap.put(peer.getId(), keyBindings);
                }
                } catch (PeerConnectionSendException e) {
                    log.error(String.format("Unable to retrieve key bindings from peer name=[%s], id=[%d], url=[%s]", 
                        peer.getName(), peer.getId(), peer.getUrl()));
                }
        }
        return peerInternalKeybindingIdMap;
    }

    /**
     * Method that can be used to extract a peerId from the string presentation
     * of a peerId;keybindingId pair.
     * 
     * @param peerAndKeyBindingIdsString string representation of peerId;keybindingId
     * @return peerId
     */
    public static int parsePeerIdFromString(final String peerAndKeyBindingIdsString) {
        // Takes the part before the first ';', for example "12;7" gives 12 and "-1;-1" gives -1. A
        // non-numeric part throws NumberFormatException.
        return Integer.parseInt(peerAndKeyBindingIdsString.split(";")[0]);
    }
    
    /**
     * Method that can be used to extract a keybindingId from the string presentation
     * of a peerId;keybindingId pair.
     * 
     * @param peerAndKeyBindingIdsString string representation of peerId;keybindingId
     * @return keybindingId
     */
    public static int bindingFromString(final String peerAndKeyBindingIdsString) {
        // Takes the part after the first ';', for example "12;7" gives 7. A string without ';'
        // throws ArrayIndexOutOfBoundsException.
        return Integer.parseInt(peerAndKeyBindingIdsString.split(";")[1]);
    }
}
