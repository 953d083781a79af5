/*
 * Checks PeerInfo's peer and key-binding choices against a fixed setup: two authentication
 * bindings (ids 3 and 4) for one CA, an OCSP binding (id 5) and two peers added in reverse id
 * order. Choices pair each source, the current node first and then each peer, with the
 * application-secret option followed by the authentication bindings, while the map groups those
 * bindings per peer.
 */
package org.veldenex.peer;

import static org.junit.Assert.assertEquals;

import java.security.KeyPair;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.cesecore.authentication.tokens.AlwaysAllowLocalAuthenticationToken;
import org.cesecore.keybind.InternalKeyBinding;
import org.junit.BeforeClass;
import org.junit.Test;
import org.veldenex.TestCertificates;
import org.veldenex.core.model.util.EjbLocalHelper;
import org.veldenex.core.model.util.EnterpriseEjbLocalHelper;
import org.veldenex.peerconnector.PeerConnectionSessionLocal;
import org.veldenex.peerconnector.PeerOutgoingInformation;

/** Peer and key binding choices. */
public class PeerInfoTest {

    private static final EnterpriseEjbLocalHelper enterprise = new EnterpriseEjbLocalHelper();

    @BeforeClass
    public static void host() throws Exception {
        final KeyPair issuer = TestCertificates.keyPair();
        TestCertificates.addKeyBinding(3, "zeta", "CN=Peer CA", issuer.getPrivate());
        TestCertificates.addKeyBinding(4, "alpha", "CN=Peer CA", issuer.getPrivate());
        // An OCSP binding, which shows up in neither the choices nor the map.
        new EjbLocalHelper().getInternalKeyBindingMgmtSession().addInternalKeyBinding(new InternalKeyBinding(5, "ocsp", "OcspKeyBinding", "00", 5, "key"));
        final PeerConnectionSessionLocal peers = enterprise.getEnterpriseEditionEjbLocal(PeerConnectionSessionLocal.class, "peerconnector-ejb");
        // Peer 2 is added before peer 1, so the order checked below does not come from insertion
        // order.
        peers.addPeer(new PeerOutgoingInformation(2, "peer-b", "https://b.example/"));
        peers.addPeer(new PeerOutgoingInformation(1, "peer-a", "https://a.example/"));
    }

    @Test
    public void choicesListLocalNodeFirstThenEachPeerWithItsAuthenticationBindings() {
        final Pair<List<String>, List<String>> choices = new PeerInfo().getPeerAndBindingIdsAndLabels(new AlwaysAllowLocalAuthenticationToken("admin"),
                "Use application secret", "Current node");
        // alpha (4) is listed before zeta (3), so bindings follow name, not id; each value is
        // "peerId;bindingId" with -1 for the current node and for the application secret.
        assertEquals(Arrays.asList("-1;-1", "-1;4", "-1;3", "1;-1", "1;4", "1;3", "2;-1", "2;4", "2;3"), choices.getLeft());
        // Each label is the peer name or the current-node text, " -- ", then the binding name or
        // the secret text.
        assertEquals(Arrays.asList("Current node -- Use application secret", "Current node -- alpha", "Current node -- zeta",
                "peer-a -- Use application secret", "peer-a -- alpha", "peer-a -- zeta", "peer-b -- Use application secret", "peer-b -- alpha",
                "peer-b -- zeta"), choices.getRight());
    }

    @Test
    public void keyBindingMapHoldsAuthenticationBindingsOfEachPeer() {
        final PeerOutgoingInformation peer = new PeerOutgoingInformation(1, "peer-a", "https://a.example/");
        final Map<Integer, ? extends Map<Integer, String>> map = new PeerInfo().getPeerInternalKeybindingIdMap(List.of(peer));
        // Peer 1 maps binding id to name for both authentication bindings; binding 5 is left out.
        assertEquals(Map.of(1, Map.of(3, "zeta", 4, "alpha")), map);
    }
}
