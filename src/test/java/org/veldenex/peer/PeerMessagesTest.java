/*
 * Sends the two Intune peer messages through toBytes and fromBytes, rebuilds each from the
 * received PeerMessage and compares every credential field and the message payload. Three
 * credential shapes are covered: application secret with a proxy user and password, key binding 12
 * with no secret and a proxy without user, and no proxy at all.
 */
package org.veldenex.peer;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.cesecore.azure.IntuneRestApi;
import org.junit.Test;
import org.veldenex.intune.IntuneCredentials;
import org.veldenex.intune.msg.IntuneGetRevocationsPeerMessage;
import org.veldenex.intune.msg.IntuneUpdateRevocationResultsPeerMessage;
import org.veldenex.peerconnector.PeerMessage;

/** Intune credentials, with and without a proxy, read back field for field from the bytes a peer message sends. */
public class PeerMessagesTest {

    /**
     * Round trip through the byte form a peer receives.
     */
    private static PeerMessage sent(final PeerMessage message) {
        return PeerMessage.fromBytes(message.toBytes());
    }

    /**
     * Compares the fourteen getters as one list, so a failure shows every field side by side and a
     * null field must come back null.
     */
    private static void assertSameCredentials(final IntuneCredentials expected, final IntuneCredentials actual) {
        final List<Object> fields = Arrays.asList(expected.getAppId(), expected.getAppKey(), expected.getAppKeyBindingId(), expected.getTenant(),
                expected.getProviderAndVersion(), expected.getProxyHost(), expected.getProxyPort(), expected.getProxyUser(),
                expected.getProxyPassword(), expected.getIntuneAppId(), expected.getIntuneResourceUrl(), expected.getGraphApiVersion(),
                expected.getGraphResourceUrl(), expected.getActiveDirectoryAuthUrl());
        assertEquals(fields, Arrays.asList(actual.getAppId(), actual.getAppKey(), actual.getAppKeyBindingId(), actual.getTenant(),
                actual.getProviderAndVersion(), actual.getProxyHost(), actual.getProxyPort(), actual.getProxyUser(), actual.getProxyPassword(),
                actual.getIntuneAppId(), actual.getIntuneResourceUrl(), actual.getGraphApiVersion(), actual.getGraphResourceUrl(),
                actual.getActiveDirectoryAuthUrl()));
    }

    @Test
    public void intuneRequestsCarryCredentialsWithAndWithoutProxy() {
        final IntuneCredentials withProxy = new IntuneCredentials("app", "secret", -1, "tenant", "VELDENEX 1");
        // Proxy with host, port, user and password, plus Intune app id and Graph version set
        // explicitly.
        withProxy.setProxy("proxy.example", 3128, "user", "pass");
        withProxy.setIntuneAppId("intune-app");
        withProxy.setGraphApiVersion("v2");
        // The payload must survive as well: max downloads 7 and the issuer DN.
        final IntuneGetRevocationsPeerMessage get = new IntuneGetRevocationsPeerMessage(sent(
                new IntuneGetRevocationsPeerMessage(withProxy, 7, Optional.of("CN=Issuing CA"))));
        assertSameCredentials(withProxy, get.getCredentials());
        assertEquals(7, get.getMaxDownloads());
        assertEquals(Optional.of("CN=Issuing CA"), get.getIssuerDn());

        // Null application key with key binding 12, and a proxy with host and port only.
        final IntuneCredentials bindingNoUser = new IntuneCredentials("app", null, 12, "tenant", "VELDENEX 1");
        bindingNoUser.setProxy("proxy.example", 8080);
        bindingNoUser.setActiveDirectoryAuthUrl("https://login.example/");
        // An empty Optional issuer DN must come back as Optional.empty.
        final IntuneGetRevocationsPeerMessage allIssuers = new IntuneGetRevocationsPeerMessage(sent(
                new IntuneGetRevocationsPeerMessage(bindingNoUser, 1, Optional.empty())));
        assertSameCredentials(bindingNoUser, allIssuers.getCredentials());
        assertEquals(Optional.empty(), allIssuers.getIssuerDn());

        final IntuneCredentials noProxy = new IntuneCredentials("app", "secret", -1, "tenant", "VELDENEX 1");
        // One succeeded result and one failed result with error code and message.
        final IntuneUpdateRevocationResultsPeerMessage update = new IntuneUpdateRevocationResultsPeerMessage(sent(
                new IntuneUpdateRevocationResultsPeerMessage(noProxy, Arrays.asList(new IntuneRestApi.RevocationResult("ok"),
                        new IntuneRestApi.RevocationResult("bad", false, IntuneRestApi.CARequestErrorCodes.CertificateNotFoundError, "not found")))));
        assertSameCredentials(noProxy, update.getCredentials());
        // Results keep their order, and a failed one prints as context, "failed", code, then the
        // message after a colon.
        assertEquals("[ok succeeded, bad failed CertificateNotFoundError: not found]", update.getRevocationResults().toString());
    }
}
