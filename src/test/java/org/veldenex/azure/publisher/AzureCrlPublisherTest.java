/*
 * Drives AzureCrlPublisher against blob storage on localhost:10000 and checks what it wrote by
 * reading the blobs back. The @BeforeClass method registers CA 1, key binding 11 and peer 1 with
 * the session helpers and creates a container that is new for each run. publisher() builds a
 * configuration from fixed defaults plus optional name and value overrides. call() sends
 * authenticated requests and encodes the outcome, so tests compare blob bytes or check that a blob
 * is absent.
 */
package org.veldenex.azure.publisher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.HttpClientBuilder;
import org.cesecore.authentication.tokens.AlwaysAllowLocalAuthenticationToken;
import org.cesecore.authentication.tokens.AuthenticationToken;
import org.cesecore.azure.AzureClientAndSecretAuthenticator;
import org.cesecore.azure.HttpClientWithProxySupport;
import org.cesecore.certificates.ca.CAConstants;
import org.cesecore.certificates.ca.CAInfo;
import org.cesecore.certificates.certificate.CertificateConstants;
import org.cesecore.certificates.certificate.CertificateStoreSessionLocal;
import org.cesecore.util.CertTools;
import org.cesecore.util.StringTools;
import org.junit.BeforeClass;
import org.junit.Test;
import org.veldenex.TestCertificates;
import org.veldenex.core.model.ca.publisher.CustomPublisherProperty;
import org.veldenex.core.model.ca.publisher.PublisherConnectionException;
import org.veldenex.core.model.ca.publisher.PublisherException;
import org.veldenex.core.model.util.EjbLocalHelper;
import org.veldenex.core.model.util.EnterpriseEjbLocalHelper;
import org.veldenex.peerconnector.PeerConnectionSessionLocal;
import org.veldenex.peerconnector.PeerOutgoingInformation;

/** The publisher as the CA server calls it, reading back from Azurite (started by stubs/services.sh) what it wrote. */
public class AzureCrlPublisherTest {

    private static final AuthenticationToken admin = new AlwaysAllowLocalAuthenticationToken("admin");
    /**
     * The nanoTime suffix gives each run its own container, so blobs from earlier runs do not make
     * the absence checks pass or fail.
     */
    private static final String CONTAINER = "test" + System.nanoTime();
    /**
     * The storage account is the subdomain, and every blob URL is the container root plus the blob
     * name.
     */
    private static final String ROOT = "https://devstoreaccount1.localhost:10000/" + CONTAINER + "/";
    private static KeyPair caKeys;
    private static X509Certificate caCertificate;
    /**
     * Passed as the CA fingerprint argument of storeCRL and storeCertificate; it matches the CA
     * added below.
     */
    private static String caFingerprint;

    @BeforeClass
    public static void host() throws Exception {
        caKeys = TestCertificates.keyPair();
        // Self-signed with serial 1: subject and issuer are the same DN and the certificate is
        // signed with its own key.
        caCertificate = TestCertificates.certificate("CN=Azure CA,OU=PKI,O=Test", "CN=Azure CA,OU=PKI,O=Test", 1, caKeys, caKeys.getPrivate());
        caFingerprint = CertificateStoreSessionLocal.getFingerprint(caCertificate);
        // CA id 1 with name Test CA 1; the default CRL blob name TestCA1.crl checked below is this
        // name without its spaces.
        new EjbLocalHelper().getCaSession().addCA(new CAInfo(1, "Test CA 1", CAConstants.CA_ACTIVE, List.of(caCertificate)));
        // Key binding 11 is issued by this CA and is used by writesThroughAPeerAndWithAKeyBinding.
        TestCertificates.addKeyBinding(11, "azure client", "CN=Azure CA,OU=PKI,O=Test", caKeys.getPrivate());
        // Peer 1 is the one that the peer-and-key-binding settings 1;-1 and 1;11 refer to.
        new EnterpriseEjbLocalHelper().getEnterpriseEditionEjbLocal(PeerConnectionSessionLocal.class, "peerconnector-ejb")
                .addPeer(new PeerOutgoingInformation(1, "node b", "https://b.example/"));
        // replaceAll strips the trailing slash, so the request is PUT
        // .../testNNN?restype=container, which creates the container; call returns new byte[201]
        // for the expected 201.
        assertEquals(201, call(new HttpPut(ROOT.replaceAll("/$", "?restype=container"))).length);
    }

    /** @return status code as length of an empty array for a write, else the body, or null for 404 */
    private static byte[] call(final HttpRequestBase request) throws Exception {
        // A new bearer token is fetched for the storage resource on every call, using the owner
        // client credentials.
        request.setHeader("Authorization", "Bearer " + new AzureClientAndSecretAuthenticator("", "owner", "owner", "owner secret",
                HttpClientWithProxySupport.noProxy()).getBearerTokenForResource("https://storage.azure.com/.default").getToken());
        request.setHeader("x-ms-version", "2019-12-12");
        try (CloseableHttpResponse response = HttpClientBuilder.create().build().execute(request)) {
            final int status = response.getStatusLine().getStatusCode();
            // The outcome is encoded as follows: 404 gives null; a GET gives the response body;
            // any other request gives an empty array whose length is the status, so a PUT that
            // returns 201 gives byte[201].
            return status == 404 ? null : request instanceof HttpGet ? IOUtils.toByteArray(response.getEntity().getContent()) : new byte[status];
        }
    }

    private static byte[] blob(final String name) throws Exception {
        return call(new HttpGet(ROOT + name));
    }

    private static AzureCrlPublisher publisher(final String... settings) throws Exception {
        final Properties properties = new Properties();
        properties.setProperty(AzureCrlPublisher.PROPERTY_TENANT_ID, "tenant");
        properties.setProperty(AzureCrlPublisher.PROPERTY_APPLICATION_ID, "app");
        // The application secret is stored encrypted with StringTools, as the publisher reads it
        // from its properties.
        properties.setProperty(AzureCrlPublisher.PROPERTY_APPLICATION_SECRET, StringTools.pbeEncryptStringWithSha256Aes192("app secret"));
        properties.setProperty(AzureCrlPublisher.PROPERTY_STORAGE_ACCOUNT_NAME, "devstoreaccount1");
        properties.setProperty(AzureCrlPublisher.PROPERTY_BLOB_STORAGE_HOST, "localhost:10000");
        properties.setProperty(AzureCrlPublisher.PROPERTY_CONTAINER_NAME, CONTAINER);
        // Overrides come as name and value pairs; a null value removes the default, and an odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i + 1] == null) {
                properties.remove(settings[i]);
            } else {
                properties.setProperty(settings[i], settings[i + 1]);
            }
        }
        final AzureCrlPublisher publisher = new AzureCrlPublisher();
        publisher.init(properties);
        return publisher;
    }

    private static boolean publish(final AzureCrlPublisher publisher, final X509Certificate certificate, final int status) throws Exception {
        // Only the certificate and the status vary; every other argument is fixed, and both
        // arguments that Example sets from the revocation state are -1 here.
        return publisher.storeCertificate(admin, certificate, "user", null, "CN=device", caFingerprint, status, 1, -1, -1, null, 0, 0, null);
    }

    @Test
    public void formHasTextsFromTheLanguageFileAndATypeForEachField() throws Exception {
        // CRL format is set to PEM so the test can check that the form shows the configured value
        // rather than a default.
        final AzureCrlPublisher publisher = publisher(AzureCrlPublisher.PROPERTY_CRL_FORMAT, "PEM");
        final Map<String, CustomPublisherProperty> fields = publisher.getCustomUiPropertyList(admin).stream()
                .collect(Collectors.toMap(CustomPublisherProperty::getName, f -> f));
        assertEquals("PEM", fields.get(AzureCrlPublisher.PROPERTY_CRL_FORMAT).getValue());
        assertEquals(Arrays.asList("CA name", "CN or OU of the CRL issuer", "CA certificate fingerprint"),
                fields.get(AzureCrlPublisher.PROPERTY_CRL_NAME_FORMAT).getOptionTexts());
        assertEquals(Arrays.asList("Certificate CN and serial number", "Certificate SHA-1 fingerprint", "Certificate SHA-256 fingerprint"),
                fields.get(AzureCrlPublisher.PROPERTY_CERTIFICATE_NAME_FORMAT).getOptionTexts());
        // The form's field names and getCustomUiPropertyNames must be the same set, and each
        // field's type must agree with getPropertyType.
        assertEquals(fields.keySet(), Set.copyOf(publisher.getCustomUiPropertyNames()));
        for (final CustomPublisherProperty field : fields.values()) {
            assertEquals(field.getName(), field.getType(), publisher.getPropertyType(field.getName()));
        }
    }

    @Test
    public void storesCrlNamedPerFormatAsDerOrPem() throws Exception {
        final X509CRL crl = TestCertificates.crl(caCertificate, caKeys.getPrivate());
        // With the default settings, the CRL is stored as DER and named after the CA, so Test CA 1
        // gives TestCA1.crl.
        assertTrue(publisher().storeCRL(admin, crl.getEncoded(), caFingerprint, 1, "CN=Azure CA"));
        assertArrayEquals(crl.getEncoded(), blob("TestCA1.crl"));
        // CA_CN_OU takes the name from the issuer CN Azure CA, which gives AzureCA.crl, and the
        // PEM setting stores the PEM text.
        publisher(AzureCrlPublisher.PROPERTY_CRL_NAME_FORMAT, "CA_CN_OU", AzureCrlPublisher.PROPERTY_CRL_FORMAT, "PEM")
                .storeCRL(admin, crl.getEncoded(), caFingerprint, 1, "CN=Azure CA");
        assertArrayEquals(CertTools.getPEMFromCrl(crl.getEncoded()), blob("AzureCA.crl"));
        // CA_FINGERPRINT names the blob by the fingerprint argument followed by .crl.
        publisher(AzureCrlPublisher.PROPERTY_CRL_NAME_FORMAT, "CA_FINGERPRINT").storeCRL(admin, crl.getEncoded(), caFingerprint, 1, "CN=Azure CA");
        assertArrayEquals(crl.getEncoded(), blob(caFingerprint + ".crl"));
    }

    @Test
    public void crlThatCanNotBeNamedOrAMissingSettingFails() throws Exception {
        final X509CRL crl = TestCertificates.crl(caCertificate, caKeys.getPrivate());
        // The fingerprint 00ff matches no CA, so default naming by CA name cannot resolve and
        // storeCRL throws.
        assertThrows(PublisherException.class, () -> publisher().storeCRL(admin, crl.getEncoded(), "00ff", 1, "CN=Azure CA"));
        final KeyPair keys = TestCertificates.keyPair();
        // The issuer DN has only an O attribute, so CA_CN_OU naming finds neither CN nor OU and
        // fails.
        final X509CRL noCnNoOu = TestCertificates.crl(TestCertificates.certificate("O=Nameless", "O=Nameless", 1, keys, keys.getPrivate()), keys.getPrivate());
        assertThrows(PublisherException.class, () -> publisher(AzureCrlPublisher.PROPERTY_CRL_NAME_FORMAT, "CA_CN_OU")
                .storeCRL(admin, noCnNoOu.getEncoded(), caFingerprint, 1, "O=Nameless"));
        // With the application id removed, storeCRL fails with this exact message even though
        // fingerprint naming could name the blob feed.crl.
        final PublisherException e = assertThrows(PublisherException.class, () -> publisher(AzureCrlPublisher.PROPERTY_APPLICATION_ID, null,
                AzureCrlPublisher.PROPERTY_CRL_NAME_FORMAT, "CA_FINGERPRINT").storeCRL(admin, crl.getEncoded(), "feed", 1, "CN=Azure CA"));
        assertEquals("application id not set", e.getMessage());
        // No blob named feed.crl exists afterwards, so the missing setting is detected before
        // anything is uploaded.
        assertNull(blob("feed.crl"));
    }

    @Test
    public void storesCertificateUnderItsStatusAndRemovesTheOtherCopy() throws Exception {
        // Serial 0x1234 and CN web server give the default blob name webserver-1234.cer, in a
        // folder named AzureCA after the issuer CN.
        final X509Certificate certificate = TestCertificates.certificate("CN=web server", "CN=Azure CA,OU=PKI,O=Test", 0x1234, TestCertificates.keyPair(),
                caKeys.getPrivate());
        final AzureCrlPublisher der = publisher();
        assertTrue(publish(der, certificate, CertificateConstants.CERT_ACTIVE));
        assertArrayEquals(certificate.getEncoded(), blob("AzureCA/active/webserver-1234.cer"));
        // Publishing the same certificate as revoked writes it under revoked and deletes the copy
        // under active.
        assertTrue(publish(der, certificate, CertificateConstants.CERT_REVOKED));
        assertArrayEquals(certificate.getEncoded(), blob("AzureCA/revoked/webserver-1234.cer"));
        assertNull(blob("AzureCA/active/webserver-1234.cer"));

        // SHA-256 fingerprint naming with PEM output; the blob must hold the PEM text of the
        // certificate.
        final AzureCrlPublisher pem = publisher(AzureCrlPublisher.PROPERTY_CERTIFICATE_NAME_FORMAT, "CERTIFICATE_FINGERPRINT_SHA256",
                AzureCrlPublisher.PROPERTY_CERTIFICATE_FORMAT, "PEM");
        publish(pem, certificate, CertificateConstants.CERT_ACTIVE);
        assertEquals(CertTools.getPemFromCertificate(certificate), new String(blob("AzureCA/active/" + AzureCrlPublisher.sha256Fingerprint(certificate) + ".cer")));
        final X509Certificate notYet = TestCertificates.certificate("CN=other", "CN=Azure CA,OU=PKI,O=Test", 0x99, TestCertificates.keyPair(), caKeys.getPrivate());
        // With status 30 the publisher still reports success but writes the certificate to neither
        // the active nor the revoked folder.
        assertTrue(publish(der, notYet, 30));
        assertNull(blob("AzureCA/active/other-99.cer"));
        assertNull(blob("AzureCA/revoked/other-99.cer"));
    }

    @Test
    public void connectionTestWritesAndDeletesItsBlob() throws Exception {
        // testConnection must leave no test blob behind in the container.
        publisher().testConnection();
        assertNull(blob("connection-test-data.crl"));
        // A container that does not exist makes testConnection throw PublisherConnectionException.
        assertThrows(PublisherConnectionException.class, () -> publisher(AzureCrlPublisher.PROPERTY_CONTAINER_NAME, "nosuchcontainer").testConnection());
    }

    @Test
    public void writesThroughAPeerAndWithAKeyBinding() throws Exception {
        long serial = 0x500;
        // Each setting is peer;binding, with -1 for none: 1;-1 uses the peer only, -1;11 uses the
        // binding only, and 1;11 uses both. The serial grows for each case, so the first case
        // writes device-501.cer and no case reads another case's blob.
        for (final String peerAndBinding : new String[] { "1;-1", "-1;11", "1;11" }) {
            final AzureCrlPublisher publisher = publisher(AzureCrlPublisher.PROPERTY_PEER_AND_KEY_BINDING, peerAndBinding,
                    AzureCrlPublisher.PROPERTY_APPLICATION_SECRET, peerAndBinding.endsWith(";-1") ? StringTools.pbeEncryptStringWithSha256Aes192("s") : null);
            final X509Certificate certificate = TestCertificates.certificate("CN=device", "CN=Azure CA,OU=PKI,O=Test", ++serial, TestCertificates.keyPair(),
                    caKeys.getPrivate());
            final String name = "device-" + Long.toHexString(serial) + ".cer";
            publish(publisher, certificate, CertificateConstants.CERT_REVOKED);
            assertArrayEquals(peerAndBinding, certificate.getEncoded(), blob("AzureCA/revoked/" + name));
        }
    }

    @Test
    public void failureOnThePeerComesBackWithThePeersMessage() throws Exception {
        final X509CRL crl = TestCertificates.crl(caCertificate, caKeys.getPrivate());
        final PublisherException e = assertThrows(PublisherException.class, () -> publisher(AzureCrlPublisher.PROPERTY_PEER_AND_KEY_BINDING, "1;-1",
                AzureCrlPublisher.PROPERTY_CONTAINER_NAME, "nosuchcontainer").storeCRL(admin, crl.getEncoded(), caFingerprint, 1, "CN=Azure CA"));
        // Through peer 1, the peer's error text must come back inside the PublisherException,
        // naming the blob path and the 404 status.
        assertTrue(e.getMessage(), e.getMessage().contains("nosuchcontainer/TestCA1.crl.  Http error code = 404"));
    }
}
