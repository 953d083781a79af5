/*
 * Runs the Intune revocation worker end to end, the way the service scheduler would. Class setup
 * registers three CAs, key binding 12 and peer 1; each test then queues revocation requests for a
 * tenant, builds worker properties with config and drives init, canWorkerRun and work through run.
 * Outcomes are read from three places: the returned result, the per-tenant results the worker
 * reported to IntuneRestApi (through received) and the stored certificate status. The CA, binding
 * and peer registrations and the serial counter are shared by all tests, and each test uses tenant
 * names no other test uses, so queued requests and reported results of different tests never mix.
 */
package org.veldenex.intune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.cesecore.authentication.tokens.AlwaysAllowLocalAuthenticationToken;
import org.cesecore.azure.IntuneRestApi;
import org.cesecore.certificates.ca.CAConstants;
import org.cesecore.certificates.ca.CAInfo;
import org.cesecore.certificates.certificate.CertificateConstants;
import org.junit.BeforeClass;
import org.junit.Test;
import org.veldenex.TestCertificates;
import org.veldenex.config.InternalConfiguration;
import org.veldenex.core.ejb.ra.EndEntityManagementSessionLocal;
import org.veldenex.core.model.services.CustomServiceWorkerProperty;
import org.veldenex.core.model.services.ServiceExecutionFailedException;
import org.veldenex.core.model.services.ServiceExecutionResult;
import org.veldenex.core.model.util.EjbLocalHelper;
import org.veldenex.core.model.util.EnterpriseEjbLocalHelper;
import org.veldenex.peerconnector.PeerConnectionSessionLocal;
import org.veldenex.peerconnector.PeerOutgoingInformation;
import org.veldenex.ui.web.jsf.configuration.VeldenexJSFHelper;

/** The worker as the CA server runs it, reading what happened from the Intune and CA-server stand-ins. */
public class IntuneRevocationWorkerTest {

    /**
     * One helper for setup and every check, so all tests see the same CA, certificate-store and
     * key-binding state.
     */
    private static final EjbLocalHelper ejbs = new EjbLocalHelper();
    private static final String CA1 = "CN=Intune CA 1,O=Test";
    private static final String CA2 = "CN=Intune CA 2,O=Test";
    /**
     * Key pair of all three CAs; issue signs every device certificate with its private key
     * whatever issuer DN the certificate names, including issuers that were never registered.
     */
    private static KeyPair caKeys;
    /**
     * Serial counter for issue, starting at 0x100 (256), apart from the serial 1 each CA
     * certificate gets; it keeps counting across tests.
     */
    private static long nextSerial = 0x100;

    @BeforeClass
    public static void host() throws Exception {
        caKeys = TestCertificates.keyPair();
        // Rows of id, subject DN and status: CA 1 active, CA 2 offline, CA 3 revoked; the form
        // check expects only ids 1 and 2 among the offered CAs.
        final Object[][] cas = { { 1, CA1, CAConstants.CA_ACTIVE }, { 2, CA2, CAConstants.CA_OFFLINE }, { 3, "CN=Revoked CA", CAConstants.CA_REVOKED } };
        for (final Object[] ca : cas) {
            // Each CA certificate is self-signed: subject and issuer are the same DN, serial 1,
            // keys caKeys.
            ejbs.getCaSession().addCA(new CAInfo((int) ca[0], (String) ca[1], (int) ca[2],
                    List.of(TestCertificates.certificate((String) ca[1], (String) ca[1], 1, caKeys, caKeys.getPrivate()))));
        }
        // Binding 12 is the one the "-1;12" choice uses; binding 77 is never registered, which the
        // configuration-error check relies on.
        TestCertificates.addKeyBinding(12, "intune client", CA1, caKeys.getPrivate());
        // Peer id 1 backs the "1;-1" choice; no peer 7 is ever added.
        new EnterpriseEjbLocalHelper().getEnterpriseEditionEjbLocal(PeerConnectionSessionLocal.class, "peerconnector-ejb")
                .addPeer(new PeerOutgoingInformation(1, "node b", "https://b.example/"));
    }

    /** @return a new active certificate of the issuer, with a serial number of its own */
    private static X509Certificate issue(final String issuer) throws Exception {
        // Subject is always CN=device with a fresh key pair, so only serial and issuer DN tell
        // certificates apart; the first call gets serial 256, the next 257.
        final X509Certificate certificate = TestCertificates.certificate("CN=device", issuer, nextSerial++, TestCertificates.keyPair(), caKeys.getPrivate());
        // Stored active, so a later revoked status can only have come from the worker.
        ejbs.getCertificateStoreSession().storeCertificate(certificate, CertificateConstants.CERT_ACTIVE);
        return certificate;
    }

    private static void request(final String tenant, final String context, final X509Certificate certificate) {
        // Serial goes out as lowercase hex without leading zeros (BigInteger.toString(16)), e.g.
        // 256 becomes "100", the issuer as the RFC 2253 string of the principal, and the last
        // field is left null.
        IntuneRestApi.addRevocationRequest(tenant, new IntuneRestApi.RevocationRequest(context, certificate.getSerialNumber().toString(16),
                certificate.getIssuerX500Principal().getName(), null));
    }

    /**
     * peerAndBinding is "peerId;bindingId", where -1 stands for the current node or for using the
     * application secret; caIds is a semicolon-separated list of CA ids.
     */
    private static Properties config(final String tenant, final String peerAndBinding, final String caIds) {
        final Properties properties = new Properties();
        properties.setProperty(IntuneRevocationWorker.APP_ID_PROPERTY, "app");
        properties.setProperty(IntuneRevocationWorker.APP_KEY_PROPERTY, "secret");
        properties.setProperty(IntuneRevocationWorker.TENANT_PROPERTY, tenant);
        properties.setProperty(IntuneRevocationWorker.PROVIDER_NAME_AND_VERSION_PROPERTY, "VELDENEX 1");
        properties.setProperty(IntuneRevocationWorker.ISSUING_CA_IDS_PROPERTY, caIds);
        // Limits a download to one request; the main scenario still gets results for all three CA
        // 1 requests in one run, so work keeps fetching after each batch.
        properties.setProperty(IntuneRevocationWorker.MAX_DOWNLOADS_PROPERTY, "1");
        properties.setProperty(IntuneRevocationWorker.PEER_AND_BINDING_PROPERTY, peerAndBinding);
        return properties;
    }

    private static ServiceExecutionResult run(final Properties properties) throws ServiceExecutionFailedException {
        // A fresh worker per run, so nothing carries over between runs except what the sessions
        // and IntuneRestApi hold.
        final IntuneRevocationWorker worker = new IntuneRevocationWorker();
        worker.init(new AlwaysAllowLocalAuthenticationToken("service"), properties);
        final Map<Class<?>, Object> sessions = ejbs.getServiceWorkerEjbs();
        // Throws ServiceExecutionFailedException when a required session is missing from the map;
        // a returned value is not checked here.
        worker.canWorkerRun(sessions);
        return worker.work(sessions);
    }

    /**
     * All results reported so far for the tenant, in the order they were received, joined with ";
     * ".
     */
    private static String received(final String tenant) {
        return IntuneRestApi.getReceivedResults(tenant).stream().map(Object::toString).collect(Collectors.joining("; "));
    }

    private static int status(final X509Certificate certificate) {
        return ejbs.getCertificateStoreSession().getStatus(certificate);
    }

    @Test
    public void formShowsValuesDefaultsAndChoices() {
        final Properties current = new Properties();
        current.setProperty(IntuneRevocationWorker.TENANT_PROPERTY, "my tenant");
        // Only the tenant is preset, so every other field shows the worker's own default.
        final Map<String, CustomServiceWorkerProperty> fields = new IntuneRevocationWorker()
                .getCustomUiPropertyList(new AlwaysAllowLocalAuthenticationToken("admin"), current, VeldenexJSFHelper.getBean().getText()).stream()
                .collect(Collectors.toMap(CustomServiceWorkerProperty::getName, f -> f));
        assertEquals("my tenant", fields.get(IntuneRevocationWorker.TENANT_PROPERTY).getValue());
        assertEquals(InternalConfiguration.getAppVersion(), fields.get(IntuneRevocationWorker.PROVIDER_NAME_AND_VERSION_PROPERTY).getValue());
        // With no value set, the batch size shows 500.
        assertEquals("500", fields.get(IntuneRevocationWorker.MAX_DOWNLOADS_PROPERTY).getValue());
        final CustomServiceWorkerProperty cas = fields.get(IntuneRevocationWorker.ISSUING_CA_IDS_PROPERTY);
        // Option values are CA ids as strings and texts are subject DNs; the revoked CA 3 is not
        // offered.
        assertEquals(Arrays.asList("1", "2"), cas.getOptions());
        assertEquals(Arrays.asList(CA1, CA2), cas.getOptionTexts());
        // Default peer-and-binding value is the bare separator, with neither id filled in.
        assertEquals(";", fields.get(IntuneRevocationWorker.PEER_AND_BINDING_PROPERTY).getValue());
        assertEquals(4, fields.get(IntuneRevocationWorker.PROXY_PASS_PROPERTY).getType());
    }

    @Test
    public void revokesRequestsOfEachConfiguredCaInBatchesAndReportsEachOutcome() throws Exception {
        // Five requests for one tenant: an active CA 1 certificate, a CA 1 certificate already
        // revoked, a serial no stored certificate has, a certificate of offline CA 2 and one whose
        // issuer is not configured.
        final X509Certificate first = issue(CA1);
        final X509Certificate alreadyRevoked = issue(CA1);
        ejbs.getCertificateStoreSession().setStatus(alreadyRevoked, CertificateConstants.CERT_REVOKED);
        final X509Certificate second = issue(CA2);
        final X509Certificate otherCa = issue("CN=Other CA");
        request("local", "first", first);
        request("local", "already", alreadyRevoked);
        IntuneRestApi.addRevocationRequest("local", new IntuneRestApi.RevocationRequest("unknown", "abcdef", CA1, null));
        request("local", "second", second);
        request("local", "other", otherCa);
        // CAs 1 and 2, on the current node, with the application secret.
        final ServiceExecutionResult result = run(config("local", "-1;-1", "1;2"));
        // One failed request turns the whole run into FAILURE although three were handled: first,
        // already (counted as revoked though it was revoked before) and second.
        assertEquals(ServiceExecutionResult.Result.FAILURE, result.getResult());
        assertEquals("Errors occurred revoking Intune certificates. 3 certificates revoked, 1 failed revocation", result.getMessage());
        // Results follow request order; the CN=Other CA request gets no result at all.
        assertEquals("first succeeded; already succeeded; unknown failed CertificateNotFoundError: Certificate abcdef issued by " + CA1
                + " not found; second succeeded", received("local"));
        assertEquals(CertificateConstants.CERT_REVOKED, status(first));
        // CA 2 is offline, yet its certificate is revoked in the store.
        assertEquals(CertificateConstants.CERT_REVOKED, status(second));
        // A certificate of an issuer outside the configured ids is left untouched.
        assertEquals(CertificateConstants.CERT_ACTIVE, status(otherCa));

        // A second tenant keeps the counts and results above out of these runs.
        request("local-ok", "only", issue(CA1));
        assertEquals("SUCCESS: 1 certificates revoked", run(config("local-ok", "-1;-1", "1")).toString());
        // Listing CA 2 as well changes nothing when only CA 1 has pending requests.
        request("local-ok", "only CA 1 has requests", issue(CA1));
        assertEquals("SUCCESS: 1 certificates revoked", run(config("local-ok", "-1;-1", "1;2")).toString());
        // With the queue now empty the run reports NO_ACTION rather than a success with zero
        // revoked.
        assertEquals(ServiceExecutionResult.Result.NO_ACTION, run(config("local-ok", "-1;-1", "1;2")).getResult());
        // An empty CA list also gives NO_ACTION.
        assertEquals(ServiceExecutionResult.Result.NO_ACTION, run(config("local-ok", "-1;-1", "")).getResult());
        // An id that belongs to no CA fails the run, with both counts at zero.
        assertEquals("FAILURE: Errors occurred revoking Intune certificates. 0 certificates revoked, 0 failed revocation",
                run(config("local-ok", "-1;-1", "99")).toString());
    }

    @Test
    public void configurationErrorsStopTheRun() {
        final Properties noAppId = config("errors", "-1;-1", "1");
        // A missing application id, a peer id that was never added (7) and a binding id that was
        // never added (77) each throw from run instead of returning a FAILURE result.
        noAppId.remove(IntuneRevocationWorker.APP_ID_PROPERTY);
        assertThrows(ServiceExecutionFailedException.class, () -> run(noAppId));
        assertThrows(ServiceExecutionFailedException.class, () -> run(config("errors", "7;-1", "1")));
        assertThrows(ServiceExecutionFailedException.class, () -> run(config("errors", "-1;77", "1")));
        final Map<Class<?>, Object> withoutEndEntities = ejbs.getServiceWorkerEjbs();
        withoutEndEntities.remove(EndEntityManagementSessionLocal.class);
        // canWorkerRun on its own throws when the end-entity management session is absent from the
        // map.
        assertThrows(ServiceExecutionFailedException.class, () -> new IntuneRevocationWorker().canWorkerRun(withoutEndEntities));
    }

    @Test
    public void runsThroughAPeerAndWithAKeyBinding() throws Exception {
        // Once through peer 1 with the application secret, once on the current node with key
        // binding 12; each pass has its own tenant and certificate.
        for (final String peerAndBinding : new String[] { "1;-1", "-1;12" }) {
            final String tenant = "tenant " + peerAndBinding;
            final X509Certificate certificate = issue(CA1);
            request(tenant, "device", certificate);
            // peerAndBinding is the assertion message, so a failure names the pass.
            assertEquals(peerAndBinding, "SUCCESS: 1 certificates revoked", run(config(tenant, peerAndBinding, "1")).toString());
            assertEquals("device succeeded", received(tenant));
            assertEquals(CertificateConstants.CERT_REVOKED, status(certificate));
        }
    }

    @Test
    public void failureOnThePeerComesBackAsAnErrorInTheResult() throws Exception {
        final X509Certificate certificate = issue(CA1);
        request("peer-fails", "device", certificate);
        final Properties blankSecret = config("peer-fails", "1;-1", "1");
        // An empty application key sent through peer 1: the run fails, nothing is reported back to
        // Intune and the certificate stays active.
        blankSecret.setProperty(IntuneRevocationWorker.APP_KEY_PROPERTY, "");
        final ServiceExecutionResult result = run(blankSecret);
        assertEquals(ServiceExecutionResult.Result.FAILURE, result.getResult());
        assertTrue(IntuneRestApi.getReceivedResults("peer-fails").isEmpty());
        assertEquals(CertificateConstants.CERT_ACTIVE, status(certificate));
    }
}
