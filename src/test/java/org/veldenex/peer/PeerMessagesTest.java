package org.veldenex.peer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.cesecore.azure.IntuneRestApi;
import org.junit.Test;
import org.veldenex.azure.publisher.msg.AzureWriteBlobMessage;
import org.veldenex.intune.IntuneCredentials;
import org.veldenex.intune.msg.IntuneGetRevocationsPeerMessage;
import org.veldenex.intune.msg.IntuneGetRevocationsPeerResponse;
import org.veldenex.intune.msg.IntuneUpdateRevocationResultsPeerMessage;
import org.veldenex.peerconnector.PeerMessage;

/** Each message, written by its sending constructor, reads back field for field from the bytes sent. */
public class PeerMessagesTest {

    private static PeerMessage sent(final PeerMessage message) {
        return PeerMessage.fromBytes(message.toBytes());
    }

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
        withProxy.setProxy("proxy.example", 3128, "user", "pass");
        withProxy.setIntuneAppId("intune-app");
        withProxy.setGraphApiVersion("v2");
        final IntuneGetRevocationsPeerMessage get = new IntuneGetRevocationsPeerMessage(sent(
                new IntuneGetRevocationsPeerMessage(withProxy, 7, Optional.of("CN=Issuing CA"))));
        assertSameCredentials(withProxy, get.getCredentials());
        assertEquals(7, get.getMaxDownloads());
        assertEquals(Optional.of("CN=Issuing CA"), get.getIssuerDn());

        final IntuneCredentials bindingNoUser = new IntuneCredentials("app", null, 12, "tenant", "VELDENEX 1");
        bindingNoUser.setProxy("proxy.example", 8080);
        bindingNoUser.setActiveDirectoryAuthUrl("https://login.example/");
        final IntuneGetRevocationsPeerMessage allIssuers = new IntuneGetRevocationsPeerMessage(sent(
                new IntuneGetRevocationsPeerMessage(bindingNoUser, 1, Optional.empty())));
        assertSameCredentials(bindingNoUser, allIssuers.getCredentials());
        assertEquals(Optional.empty(), allIssuers.getIssuerDn());

        final IntuneCredentials noProxy = new IntuneCredentials("app", "secret", -1, "tenant", "VELDENEX 1");
        final IntuneUpdateRevocationResultsPeerMessage update = new IntuneUpdateRevocationResultsPeerMessage(sent(
                new IntuneUpdateRevocationResultsPeerMessage(noProxy, Arrays.asList(new IntuneRestApi.RevocationResult("ok"),
                        new IntuneRestApi.RevocationResult("bad", false, IntuneRestApi.CARequestErrorCodes.CertificateNotFoundError, "not found")))));
        assertSameCredentials(noProxy, update.getCredentials());
        assertEquals("[ok succeeded, bad failed CertificateNotFoundError: not found]", update.getRevocationResults().toString());
    }

    @Test
    public void intuneRevocationRequestsReadBackInOrder() {
        final IntuneGetRevocationsPeerResponse response = new IntuneGetRevocationsPeerResponse(sent(new IntuneGetRevocationsPeerResponse(
                Arrays.asList(new IntuneRestApi.RevocationRequest("ctx1", "1a", "CN=A", null), new IntuneRestApi.RevocationRequest("ctx2", "2b", "CN=B", "cfg")))));
        final List<IntuneRestApi.RevocationRequest> requests = List.copyOf(response.getRevocationRequests());
        assertEquals(2, requests.size());
        assertEquals(Arrays.asList("ctx1", "1a", "CN=A", null), Arrays.asList(requests.get(0).requestContext, requests.get(0).serialNumber,
                requests.get(0).issuerName, requests.get(0).caConfiguration));
        assertEquals(Arrays.asList("ctx2", "2b", "CN=B", "cfg"), Arrays.asList(requests.get(1).requestContext, requests.get(1).serialNumber,
                requests.get(1).issuerName, requests.get(1).caConfiguration));
    }

    @Test
    public void azureWriteBlobWithSecretOrKeyBinding() throws Exception {
        final byte[] contents = { 0, 1, 2, (byte) 0xff };
        final URI url = new URI("https://account.host/container/a.crl");
        final AzureWriteBlobMessage withSecret = new AzureWriteBlobMessage(sent(new AzureWriteBlobMessage("tenant", "client", "secret", url, contents,
                "a.crl", "application/pkix-crl", Optional.of(new URI("https://account.host/container/b.crl")), "https://storage.azure.com/")));
        assertFalse(withSecret.useKeyBinding());
        assertEquals(Arrays.asList("tenant", "client", "secret", -1, url, "a.crl", "application/pkix-crl", Optional.of(new URI("https://account.host/container/b.crl")),
                "https://storage.azure.com/"), Arrays.asList(withSecret.getTenant(), withSecret.getClientId(), withSecret.getClientSecret(),
                withSecret.getKeyBindingId(), withSecret.getUrl(), withSecret.getFilename(), withSecret.getContentsType(), withSecret.getDeleteUri(),
                withSecret.getBlobStorageResource()));
        assertArrayEquals(contents, withSecret.getContents());

        final AzureWriteBlobMessage withBinding = new AzureWriteBlobMessage(sent(new AzureWriteBlobMessage("tenant", null, 5, url, new byte[0], "a.crl",
                "application/pkix-crl", Optional.empty(), "https://storage.azure.com/")));
        assertTrue(withBinding.useKeyBinding());
        assertEquals(5, withBinding.getKeyBindingId());
        assertNull(withBinding.getClientSecret());
        assertNull(withBinding.getClientId());
        assertEquals(Optional.empty(), withBinding.getDeleteUri());
        assertEquals(0, withBinding.getContents().length);
    }
}
