/*
 * Publishes CRLs and certificates as blobs in Azure blob storage. init reads the publisher's
 * Properties into fields, the UI-support methods expose the same settings for editing, and
 * storeCRL, storeCertificate and testConnection build the blob URI from the account, host and
 * container. One combined setting, parsed by PeerInfo, picks the route and the credentials. Its
 * peer id chooses between writing through an AzureBlobWriter on this node and sending an
 * AzureWriteBlobMessage to another peer. Its key-binding id chooses between the application secret
 * and a key binding's certificate and private key. validateConfig runs before every store.
 */
package org.veldenex.azure.publisher;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.cesecore.authentication.tokens.AlwaysAllowLocalAuthenticationToken;
import org.cesecore.authentication.tokens.AuthenticationToken;
import org.cesecore.authorization.AuthorizationDeniedException;
import org.cesecore.certificates.ca.CAInfo;
import org.cesecore.certificates.ca.CaSessionLocal;
import org.cesecore.certificates.certificate.CertificateConstants;
import org.cesecore.certificates.endentity.ExtendedInformation;
import org.cesecore.keybind.InternalKeyBinding;
import org.cesecore.keys.token.CryptoTokenOfflineException;
import org.cesecore.oscp.OcspResponseData;
import org.cesecore.util.CertTools;
import org.cesecore.util.ExternalScriptsAllowlist;
import org.cesecore.util.StringTools;
import org.veldenex.azure.publisher.msg.AzurePublisherMessageType;
import org.veldenex.azure.publisher.msg.AzureWriteBlobMessage;
import org.veldenex.core.model.ca.publisher.CustomPublisherContainer;
import org.veldenex.core.model.ca.publisher.CustomPublisherProperty;
import org.veldenex.core.model.ca.publisher.CustomPublisherUiSupport;
import org.veldenex.core.model.ca.publisher.FatalPublisherConnectionException;
import org.veldenex.core.model.ca.publisher.ICustomPublisher;
import org.veldenex.core.model.ca.publisher.PublisherConnectionException;
import org.veldenex.core.model.ca.publisher.PublisherException;
import org.veldenex.core.model.util.EjbLocalHelper;
import org.veldenex.core.model.util.EnterpriseEjbLocalHelper;
import org.veldenex.peer.PeerInfo;
import org.veldenex.peerconnector.GenericErrorResponseMessage;
import org.veldenex.peerconnector.PeerConnectionSendException;
import org.veldenex.peerconnector.PeerMessage;
import org.veldenex.peerconnector.PeerMessageDefaultType;
import org.veldenex.peerconnector.PeerSenderSessionLocal;
import org.veldenex.ui.web.jsf.configuration.VeldenexJSFHelper;
import org.veldenex.ui.web.jsf.configuration.VeldenexJSFLanguageResource;

public class AzureCrlPublisher extends CustomPublisherContainer implements Serializable, ICustomPublisher, CustomPublisherUiSupport {

    private static final long serialVersionUID = 1L;

    private final static Logger log = Logger.getLogger(AzureCrlPublisher.class);

    /**
     * These keys are shared by init, getCustomUiPropertyList and the nameAndType map, so a key
     * added or renamed here must be changed in all three places.
     */
    public static final String PROPERTY_APPLICATION_SECRET = "applicationSecret";
    public static final String PROPERTY_APPLICATION_ID = "applicationId";
    public static final String PROPERTY_TENANT_ID = "tenantId";
    public static final String PROPERTY_CONTAINER_NAME = "containerName";
    public static final String PROPERTY_STORAGE_ACCOUNT_NAME = "storageAccountName";
    public static final String PROPERTY_CRL_NAME_FORMAT = "crlNameFormat";
    public static final String PROPERTY_CRL_FORMAT = "crlFormat";
    public static final String PROPERTY_CERTIFICATE_NAME_FORMAT = "certificateNameFormat";
    public static final String PROPERTY_CERTIFICATE_FORMAT = "certificateFormat";
    public static final String PROPERTY_PEER_AND_KEY_BINDING = "keyBinding";
    public static final String PROPERTY_BLOB_STORAGE_RESOURCE = "blobStorageResource";
    public static final String PROPERTY_BLOB_STORAGE_HOST = "blobStorageHost";

    /**
     * Used only to build the peer and key-binding choices offered in the UI list.
     */
    private PeerInfo peerInfo = new PeerInfo();

    /**
     * The names of these constants are what gets stored in the properties. init turns them back
     * with valueOf, so renaming a constant makes an existing stored configuration throw
     * IllegalArgumentException from init.
     */
    public enum BlobFormats {PEM, DER}
    public enum CrlNameFormats {CA_NAME, CA_CN_OU, CA_FINGERPRINT}
    public enum CertificateNameFormats {CERTIFICATE_CN_AND_SERIAL_NUMBER, CERTIFICATE_FINGERPRINT, CERTIFICATE_FINGERPRINT_SHA256}


    /**
     * Added to every certificate blob name, in both the write URI and the delete URI.
     */
    private static final String EXTENSION = ".cer";

    private String tenantId = null;
    private String applicationId = null;
    /**
     * After init this holds the plaintext produced by decrypting the stored property.
     */
    private String applicationSecret = null;
    private String blobStorageResource = null;
    private String blobStorageHost = null;
    /**
     * Holds a peer id and a key-binding id in one string that PeerInfo parses. init defaults it to
     * "-1;-1". It stays null until init runs.
     */
    private String peerAndKeyBindingIdsString = null;
    private String storageAccountName = null;
    private String containerName = null;
    /**
     * These four defaults match the fallbacks init uses when a property is absent.
     */
    private CrlNameFormats crlNameFormat = CrlNameFormats.CA_NAME;
    private CertificateNameFormats certificateNameFormat = CertificateNameFormats.CERTIFICATE_CN_AND_SERIAL_NUMBER;
    private BlobFormats certificateFormat = BlobFormats.DER;
    private BlobFormats crlFormat = BlobFormats.DER;

    /**
     * Filled lazily by getLanguageResource and reused afterwards.
     */
    private VeldenexJSFLanguageResource languageResource = null;

    /* (non-Javadoc)
     * @see org.veldenex.core.model.ca.publisher.CustomPublisherUiSupport#getCustomUiPropertyList(org.cesecore.authentication.tokens.AuthenticationToken)
     */
    @Override
    public List<CustomPublisherProperty> getCustomUiPropertyList(AuthenticationToken authenticationToken) {
        // Uses getClass(), so a subclass gets its own prefix. For this class the prefix is
        // "AZURECRLPUBLISHER_", and a label key becomes for example "AZURECRLPUBLISHER_CA_NAME".
        String prefix = this.getClass().getSimpleName().toUpperCase() + "_";
        VeldenexJSFLanguageResource languageResource = getLanguageResource();
        
        // Each value list and its text list are built from the same enum order, so they stay
        // paired by index.
        List<String> crlNameFormats = Arrays.stream(CrlNameFormats.values()).map(n -> n.toString()).collect(Collectors.toList());
        List<String> crlNameTexts = crlNameFormats.stream().map(n -> (String) languageResource.get(prefix + n.toUpperCase())).collect(Collectors.toList());

        List<String> certificateNameFormats = Arrays.stream(CertificateNameFormats.values()).map(n -> n.toString()).collect(Collectors.toList());
        List<String> certificateNameTexts = certificateNameFormats.stream().map(n -> (String) languageResource.get(prefix + n.toUpperCase())).collect(Collectors.toList());

        List<String> formats = Arrays.stream(BlobFormats.values()).map(n -> n.toString()).collect(Collectors.toList());
        List<String> formatTexts = formats.stream().map(n -> (String) languageResource.get(prefix + n.toUpperCase())).collect(Collectors.toList());

        // The left list holds the selectable id strings and the right list their labels. The two
        // texts passed in label the application-secret choice and the current-node choice.
        Pair<List<String>, List<String>> peerAndKeyBindingIds = peerInfo.getPeerAndBindingIdsAndLabels(authenticationToken,
                (String) languageResource.get("AZURECRLPUBLISHER_USE_APPLICATION_SECRET"),
                (String) languageResource.get("AZURECRLPUBLISHER_CURRENT_NODE"));
        // The order here is the order of the returned list. The type number given for each
        // property must equal its entry in nameAndType, because getPropertyType answers from that
        // map rather than from this list.
        return Arrays.asList(
                new CustomPublisherProperty(PROPERTY_CRL_NAME_FORMAT, 1, crlNameFormats, crlNameTexts, crlNameFormat.toString()),
                new CustomPublisherProperty(PROPERTY_CRL_FORMAT, 1, formats, formatTexts, crlFormat.toString()),
                new CustomPublisherProperty(PROPERTY_CERTIFICATE_NAME_FORMAT, 1, certificateNameFormats, certificateNameTexts, certificateNameFormat.toString()),
                new CustomPublisherProperty(PROPERTY_CERTIFICATE_FORMAT, 1, formats, formatTexts, certificateFormat.toString()),
                new CustomPublisherProperty(PROPERTY_STORAGE_ACCOUNT_NAME, 0, storageAccountName),
                new CustomPublisherProperty(PROPERTY_CONTAINER_NAME, 0, containerName),
                new CustomPublisherProperty(PROPERTY_TENANT_ID, 0, tenantId),
                new CustomPublisherProperty(PROPERTY_APPLICATION_ID, 0, applicationId),
                new CustomPublisherProperty(PROPERTY_PEER_AND_KEY_BINDING, 1, peerAndKeyBindingIds.getLeft(),
                        peerAndKeyBindingIds.getRight(), peerAndKeyBindingIdsString),
                new CustomPublisherProperty(PROPERTY_APPLICATION_SECRET, 4, applicationSecret),
                new CustomPublisherProperty(PROPERTY_BLOB_STORAGE_RESOURCE, 0, blobStorageResource),
                new CustomPublisherProperty(PROPERTY_BLOB_STORAGE_HOST, 0, blobStorageHost)
        );
    }

    /**
     * This is the single source for getCustomUiPropertyNames and getPropertyType. It is static and
     * shared by every instance.
     */
    static HashMap<String, Integer> nameAndType = new HashMap<>();
    static {
        nameAndType.put(PROPERTY_CRL_NAME_FORMAT, 1);
        nameAndType.put(PROPERTY_CRL_FORMAT, 1);
        nameAndType.put(PROPERTY_CERTIFICATE_NAME_FORMAT, 1);
        nameAndType.put(PROPERTY_CERTIFICATE_FORMAT, 1);
        nameAndType.put(PROPERTY_STORAGE_ACCOUNT_NAME, 0);
        nameAndType.put(PROPERTY_CONTAINER_NAME, 0);
        nameAndType.put(PROPERTY_TENANT_ID, 0);
        nameAndType.put(PROPERTY_APPLICATION_ID, 0);
        nameAndType.put(PROPERTY_PEER_AND_KEY_BINDING, 1);
        nameAndType.put(PROPERTY_APPLICATION_SECRET, 4);
        nameAndType.put(PROPERTY_BLOB_STORAGE_RESOURCE, 0);
        nameAndType.put(PROPERTY_BLOB_STORAGE_HOST, 0);
    }
    
    /**
     * The bean is looked up once per instance; later calls return the cached field.
     */
    private VeldenexJSFLanguageResource getLanguageResource() {
        if (languageResource == null) {
            languageResource = VeldenexJSFHelper.getBean().getText();
        }
        return languageResource;
    }

    @Override
    public List<String> getCustomUiPropertyNames() {
        // HashMap iteration order is not the insertion order of the static block, so this list has
        // no defined ordering.
        return new ArrayList<>(nameAndType.keySet()); // ArrayList is Serializable, keySet isn't
    }

    @Override
    public int getPropertyType(String label) {
      // A label missing from the map yields null, and unboxing it to int throws
      // NullPointerException.
      return nameAndType.get(label);
    }

    @Override
    public void init(final Properties properties) {
        // Settings that are absent are left null here and rejected later by validateConfig when
        // something is stored.
        tenantId = properties.getProperty(PROPERTY_TENANT_ID);
        applicationId = properties.getProperty(PROPERTY_APPLICATION_ID);
        storageAccountName = properties.getProperty(PROPERTY_STORAGE_ACCOUNT_NAME);
        // An empty value passes through here as "". getBlobStorageHost still falls back to the
        // default host when it builds URIs.
        blobStorageHost = properties.getProperty(PROPERTY_BLOB_STORAGE_HOST, AzureBlobWriter.DEFAULT_BLOB_STORAGE_HOST);
        blobStorageResource = properties.getProperty(PROPERTY_BLOB_STORAGE_RESOURCE, AzureBlobWriter.DEFAULT_BLOB_STORAGE_RESOURCE);
        containerName = properties.getProperty(PROPERTY_CONTAINER_NAME);
        // An unknown format name makes valueOf throw IllegalArgumentException, and init does not
        // catch it.
        crlNameFormat = CrlNameFormats.valueOf(properties.getProperty(PROPERTY_CRL_NAME_FORMAT, CrlNameFormats.CA_NAME.toString()));
        certificateNameFormat = CertificateNameFormats.valueOf(properties.getProperty(PROPERTY_CERTIFICATE_NAME_FORMAT,
                CertificateNameFormats.CERTIFICATE_CN_AND_SERIAL_NUMBER.toString()));
        certificateFormat = BlobFormats.valueOf(properties.getProperty(PROPERTY_CERTIFICATE_FORMAT, BlobFormats.DER.toString()));
        crlFormat = BlobFormats.valueOf(properties.getProperty(PROPERTY_CRL_FORMAT, BlobFormats.DER.toString()));
        peerAndKeyBindingIdsString = properties.getProperty(PROPERTY_PEER_AND_KEY_BINDING, "-1;-1");
        String encryptedSecret = properties.getProperty(PROPERTY_APPLICATION_SECRET);
        // When the property is absent, applicationSecret keeps whatever value it had before; it is
        // not reset to null.
        if (encryptedSecret != null) {
            try {
                applicationSecret = StringTools.pbeDecryptStringWithSha256Aes192(encryptedSecret);
            } catch (InvalidKeyException | IllegalBlockSizeException | BadPaddingException | InvalidKeySpecException e) {
                // A stored secret that cannot be decrypted makes the whole init fail.
                throw new IllegalStateException("Could not decrypt encoded application secret.", e);
            }
        }
    }

    /**
     * Resolves the key binding in three steps. The binding gives a certificate id that is looked
     * up as a fingerprint in the certificate store, and a crypto token id plus key alias used to
     * fetch the private key. The certificate is cast to X509Certificate. An offline token or a
     * denied authorization becomes a PublisherException.
     */
    private Pair<X509Certificate,PrivateKey> getKeyBinding(AuthenticationToken authenticationToken, int keyBindingId) throws PublisherException {
        try {
            InternalKeyBinding internalKeyBinding = new EjbLocalHelper().getInternalKeyBindingMgmtSession().getInternalKeyBinding(authenticationToken, keyBindingId);
            Certificate cert = new EjbLocalHelper()
                    .getCertificateStoreSession().findCertificateByFingerprint(internalKeyBinding.getCertificateId());
            PrivateKey privateKey = new EjbLocalHelper().getCryptoTokenManagementSession()
                    .getCryptoToken(internalKeyBinding.getCryptoTokenId())
                    .getPrivateKey(internalKeyBinding.getKeyPairAlias());
            return Pair.of((X509Certificate) cert, privateKey);
        } catch (CryptoTokenOfflineException | AuthorizationDeniedException e) {
            throw new PublisherException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public boolean isReadOnly() {
        // Always false, so the publisher's configuration can be edited.
        return false;
    }


    @Override
    public boolean storeCRL(AuthenticationToken admin, byte[] encodedCrl, String caFingerprint, int number, String userDN) throws PublisherException {
        // Runs before any name or URI is built, so missing settings fail fast with a
        // PublisherException.
        validateConfig();
        log.info("Writing CRL to Azure blob storage");
        String baseFileName = getCrlBaseFileName(caFingerprint, encodedCrl);

        URI blobUri;
        try {
            blobUri = new URI("https://" + storageAccountName + "." + getBlobStorageHost() + "/" + containerName + "/" + baseFileName + ".crl");
        } catch (URISyntaxException e) {
            throw new PublisherException(String.format("Unable to construct valid Azure URL from storage account name [%s], container name [%s] and blob name [%s]", storageAccountName, containerName, baseFileName));
        }
        try {
            // The raw encoded CRL is used as-is for DER; for PEM it is converted first.
            byte[] blobContents = crlFormat == BlobFormats.PEM ? CertTools.getPEMFromCrl(encodedCrl) : encodedCrl;
            // A peer id equal to LOCAL_PEER_ID writes directly from this node; any other peer id
            // forwards the write.
            if (PeerInfo.parsePeerIdFromString(this.peerAndKeyBindingIdsString) == PeerInfo.LOCAL_PEER_ID) {
                log.debug("Creating blob:" + blobUri);
                AzureBlobWriter blobWriter = getBlobWriter(admin);
                blobWriter.write(blobUri, blobContents, "application/pkix-crl", baseFileName + ".crl");
            } else {
                log.debug("Creating blob:" + blobUri + " via peer:" + this.peerAndKeyBindingIdsString);
                // CRLs are simply overwritten, so no blob is named for deletion.
                sendWriteToPeer(blobUri, blobContents, baseFileName + ".crl", "application/pkix-crl", Optional.empty());
            }
            // The method returns true in every case that reaches this line; failures surface as
            // exceptions.
            return true;
        } catch (AzureException | PeerConnectionSendException e) {
            throw new PublisherException("Unable to publish CRL to Azure", e);
        }
    }

    /**
     * Picks the blob base name according to crlNameFormat. CA_NAME looks up the CA and strips all
     * whitespace, so "Issuing CA 1" becomes "IssuingCA1". CA_CN_OU parses the CRL's issuer and
     * prefers CN over OU. CA_FINGERPRINT returns the fingerprint string unchanged, in whatever
     * case the caller supplied.
     */
    private String getCrlBaseFileName(String caFingerprint, byte[] encodedCrl) throws PublisherException {
        switch (crlNameFormat) {
        case CA_NAME:
            return getCaName(caFingerprint).replaceAll("\\s", "");
        case CA_CN_OU:
            try {
                String issuerName = CertTools.getCRLfromByteArray(encodedCrl).getIssuerX500Principal().toString();
                // The "cn" argument is checked before "ou", so when both are present the CN always
                // wins.
                String baseNameWithSpaces = findFirstRdnOf(issuerName, "cn", "ou").orElseThrow(() -> new PublisherException(
                        "Configured to publish to CRL file named with CN or OU, but those attributes are not present in issuer name " + issuerName));
                return baseNameWithSpaces.replaceAll("\\s*", "");
            } catch (InvalidNameException | CRLException e) {
                throw new PublisherException("Couldn't parse CRL", e);
            }
        case CA_FINGERPRINT:
            return caFingerprint;
        default:
            throw new PublisherException("Unknown base file name format:" + crlNameFormat);
        }
    }

    /**
     * A new writer is built on every call. A binding id equal to NO_BINDING_ID authenticates with
     * the application secret; any other id uses the certificate and private key of that key
     * binding.
     */
    protected AzureBlobWriter getBlobWriter(final AuthenticationToken authenticationToken) throws PublisherException {
        int keyBindingId = PeerInfo.bindingFromString(this.peerAndKeyBindingIdsString);
        if (keyBindingId == PeerInfo.NO_BINDING_ID) { // -1 represents using application secret, parsed from PeerInfo class
            return new AzureBlobWriter(tenantId, applicationId, applicationSecret, blobStorageResource);
        } else {
            Pair<X509Certificate,PrivateKey> keyBinding = getKeyBinding(authenticationToken, keyBindingId);
            return new AzureBlobWriter(tenantId, applicationId, keyBinding.getLeft(), keyBinding.getRight(), blobStorageResource);
        }
    }


    /**
     * Scans every CA id and loads its CAInfo. CAs with an empty chain are skipped. The SHA-1 of
     * the first chain certificate is compared case-insensitively, and the first match supplies the
     * name. If nothing matches, a PublisherException is thrown.
     */
    protected String getCaName(String caFingerprint) throws PublisherException {
        final CaSessionLocal caSession = new EjbLocalHelper().getCaSession();
        // Find the CA whose first chain certificate matches the SHA-1 fingerprint
        return caSession.getAllCaIds().stream()
            .map(caId -> caSession.getCAInfoInternal(caId))
            .filter(caInfo -> caInfo.getCertificateChain().size() > 0)
            .filter(caInfo -> fingerprintEqual(caInfo.getCertificateChain().get(0), caFingerprint))
            .findFirst()
            .orElseThrow(() -> new PublisherException("No CA found in configuration with fingerprint = " + caFingerprint))
            .getName();
    }

    private static boolean fingerprintEqual(final Certificate certificate, final String caFingerprint) {
        final String certificateFingerprint = sha1Fingerprint(certificate);
        return caFingerprint.equalsIgnoreCase(certificateFingerprint);
    }

    /**
     * Hashes the certificate's encoded form and returns 40 lowercase hex characters. An encoding
     * or algorithm failure is logged and rethrown as IllegalStateException.
     */
    public static String sha1Fingerprint(final Certificate certificate) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
            return toHex(digest);
        } catch (CertificateEncodingException | NoSuchAlgorithmException e) {
            log.error("Unexpected error", e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Same as sha1Fingerprint but with SHA-256, giving 64 hex characters.
     */
    public static String sha256Fingerprint(final Certificate certificate) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
            return toHex(digest);
        } catch (CertificateEncodingException | NoSuchAlgorithmException e) {
            log.error("Unexpected error", e);
            throw new IllegalStateException(e);
        }
    }

    /** Lowercase hex encoding, two digits per byte */
    public static String toHex(final byte[] bytes) {
        // For a Byte argument, the formatter prints a negative value as its unsigned form, so the
        // bytes {0x0a, (byte) 0xff} give "0aff".
        final StringBuilder out = new StringBuilder();
        for (final byte b : bytes) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    /**
     * blobStorageHost is not checked here because getBlobStorageHost supplies a default for it.
     */
    private void validateConfig() throws PublisherException {
        validateSetting(applicationId, "application id");
        validateSetting(tenantId, "tenant id");
        // The application secret is required only when no key binding is configured.
        if (PeerInfo.bindingFromString(this.peerAndKeyBindingIdsString) == PeerInfo.NO_BINDING_ID) {
            validateSetting(applicationSecret, "application secret");
        }
        validateSetting(containerName, "container name");
        validateSetting(storageAccountName, "storage account name");
        validateSetting(blobStorageResource, "blob storage resource");
        if (crlNameFormat == null) {
            throw new PublisherException("storage account name not set");
        }
    }

    private void validateSetting(final String setting, final String settingName) throws PublisherException {
        // A value made only of whitespace counts as not set.
        if (setting == null || setting.trim().equals("")) {
            throw new PublisherException(settingName + " not set");
        }
    }


    @Override
    public void testConnection() throws PublisherConnectionException, FatalPublisherConnectionException {
        String blobUriString = "https://" + storageAccountName + "." + getBlobStorageHost() + "/" + containerName + "/connection-test-data.crl";
        log.debug("testing Azure connection by writing test data to: " + blobUriString);
        try {
            // Runs under a locally created always-allow token, since no caller token is available
            // to this method.
            AlwaysAllowLocalAuthenticationToken authenticationToken = new AlwaysAllowLocalAuthenticationToken("Azure Connection Test");
            // The timestamp makes each test payload different.
            final byte[] testBlob = ("Test data " + Instant.now().toString() + "\n").getBytes();
            URI blobUrl = new URI(blobUriString);
            if (PeerInfo.parsePeerIdFromString(this.peerAndKeyBindingIdsString) == PeerInfo.LOCAL_PEER_ID) {
                log.debug("Testing connection to Azure blob storage");
                AzureBlobWriter blobWriter = getBlobWriter(authenticationToken);
                blobWriter.write(blobUrl, testBlob, "plain/text", "connection-test-data.crl");
                // The local test removes its blob right after writing it.
                blobWriter.delete(blobUrl);
                log.debug("Azure test blob write successful");
            } else {
                log.debug("Sending to peer to test connection to Azure blob storage");
                // The same URI is passed as the delete target, mirroring the local
                // write-then-delete.
                sendWriteToPeer(blobUrl, testBlob, "connection-test-data.crl", "plain/text", Optional.of(blobUrl));
                log.debug("Peer Azure blob storage test successful");
            }
        } catch (AzureException | URISyntaxException | PublisherException | PeerConnectionSendException  e) {
            log.debug("Azure test blob write failed");
            throw new PublisherConnectionException("Unable to test write to " + blobUriString + ". " + e.getLocalizedMessage(), e); 
        } catch (IllegalArgumentException e) {
            throw new PublisherConnectionException("Unable to test write to " + blobUriString + ". Invalid Azure CRL Publisher configuration", e);
        }
    }

    @Override
    public boolean storeCertificate(AuthenticationToken admin, Certificate certificate, String username, String password, String userDN, String caFingerprint, int status,
            int type, long revocationDate, int revocationReason, String tag, int certificateProfileId, long lastUpdate, ExtendedInformation extendedinformation) throws PublisherException {
        validateConfig();
        // Any status other than revoked or active is skipped and still reported as success. This
        // matches willPublishCertificate.
        if (status != CertificateConstants.CERT_REVOKED && status != CertificateConstants.CERT_ACTIVE) {
            return true;
        }
        log.info("Writing certificate to Azure blob storage");
        // A certificate that is not X.509 throws ClassCastException here, and the method does not
        // catch it.
        final X509Certificate x509Certificate = (X509Certificate) certificate;
        String baseFileName = getCertificateBaseFileName(x509Certificate);
        try {
            // The folder is taken from the issuer's CN, then OU, then O, with whitespace removed.
            // For issuer "CN=Issuing CA,O=Org" the folder is "IssuingCA". If none of these is
            // present, the certificate's own serial in hex is used.
            String caFolder = findFirstRdnOf(x509Certificate.getIssuerX500Principal(),"cn","ou","o")
                .orElse(x509Certificate.getSerialNumber().toString(16))
                .replaceAll("\\s", "");
            String urlRoot = "https://" + storageAccountName + "." + getBlobStorageHost() + "/" + containerName + "/" + caFolder;
            // An active certificate is written under /active/ and a revoked one under /revoked/.
            URI writeUri = (status == CertificateConstants.CERT_ACTIVE)
                    ? new URI(urlRoot + "/active/" + baseFileName + EXTENSION)
                    : new URI(urlRoot + "/revoked/" + baseFileName + EXTENSION);
            // The blob in the opposite folder is removed, so a certificate whose status changes
            // ends up in only one of the two.
            URI deleteUri = (status == CertificateConstants.CERT_ACTIVE)
                    ? new URI(urlRoot + "/revoked/" + baseFileName + EXTENSION)
                    : new URI(urlRoot + "/active/" + baseFileName + EXTENSION);
            byte[] certBlob = (certificateFormat == BlobFormats.DER) ? certificate.getEncoded() : CertTools.getPemFromCertificate(certificate).getBytes();

            if (PeerInfo.parsePeerIdFromString(this.peerAndKeyBindingIdsString) == PeerInfo.LOCAL_PEER_ID) {
                log.debug("Creating blob:" + writeUri);
                AzureBlobWriter blobWriter = getBlobWriter(admin);
                blobWriter.write(writeUri, certBlob, "application/pkix-cert", baseFileName + EXTENSION);
                log.debug("Deleting blob:" + deleteUri);
                // On a first publish the opposite blob does not exist yet, so a not-found result
                // is ignored rather than failing the call.
                blobWriter.deleteIgnoreNotFoundError(deleteUri);
            } else {
                // Builds the same bytes as certBlob and hands them to the peer together with the
                // delete URI.
                if (certificateFormat == BlobFormats.DER) {
                    sendWriteToPeer(writeUri, certificate.getEncoded(), baseFileName + EXTENSION, "application/pkix-cert", Optional.of(deleteUri));
                } else {
                    sendWriteToPeer(writeUri, CertTools.getPemFromCertificate(certificate).getBytes(), baseFileName + EXTENSION, "application/pkix-cert", Optional.of(deleteUri));
                }
            }
        } catch (AzureException | CertificateEncodingException e) {
            throw new PublisherException("Unable to publish certificate to Azure", e);
        } catch (URISyntaxException | InvalidNameException e) {
            // An issuer name that cannot be parsed is reported with the same URL-construction
            // message.
            throw new PublisherException(String.format("Unable to construct valid Azure URL from storage account name [%s], container name [%s] and blob name [%s]", storageAccountName, containerName, baseFileName));
        } catch (PeerConnectionSendException e) {
            throw new PublisherException("Unable to communicate with peer", e);
        } catch (IllegalArgumentException e) {
            throw new PublisherException("Invalid Azure CRL Publisher configuration", e);
        }
        return true;
    }

    /**
     * The message carries either the application secret or the key-binding id, depending on the
     * binding id in the combined setting. The peer answers, and the reply type decides the
     * outcome. A write response, or an unrecognised reply type (which is only logged), returns
     * normally, so the caller counts it as published. A generic error or an unknown-message-type
     * reply throws a PublisherException.
     */
    private void sendWriteToPeer(URI writeUri, byte[] certBlob, String fileName, String fileType, Optional<URI> deleteUri) throws PeerConnectionSendException, PublisherException {
        AzureWriteBlobMessage peerMessage;
        int keyBindingId = PeerInfo.bindingFromString(this.peerAndKeyBindingIdsString);
        if (keyBindingId == PeerInfo.NO_BINDING_ID) {
            peerMessage = new AzureWriteBlobMessage(tenantId, applicationId, applicationSecret, writeUri, certBlob, fileName, fileType, deleteUri, blobStorageResource);
        } else {
            peerMessage = new AzureWriteBlobMessage(tenantId, applicationId, keyBindingId, writeUri, certBlob, fileName, fileType, deleteUri, blobStorageResource);
        }
        // The peer sender is looked up on every call through the enterprise EJB helper.
        PeerSenderSessionLocal peerSenderSession = new EnterpriseEjbLocalHelper().getEnterpriseEditionEjbLocal(PeerSenderSessionLocal.class, "peerconnector-ejb");
        int peerId = PeerInfo.parsePeerIdFromString(this.peerAndKeyBindingIdsString);
        log.debug("Sending create " + writeUri + ", delete " + deleteUri + " to peer " + peerId);
        PeerMessage results = peerSenderSession.sendPeerMessage(peerId, peerMessage);
        if (results.getMessageType().equals(AzurePublisherMessageType.AZURE_WRITE_BLOB_RESPONSE.name())) {
            log.debug("Azure blob write complete");
        } else if (results.getMessageType().equals(PeerMessageDefaultType.GENERIC_ERROR_RESPONSE.name())) {
            // The peer's error text becomes the exception message.
            GenericErrorResponseMessage error = new GenericErrorResponseMessage(results);
            throw new PublisherException(error.getMessage());
        } else if (results.getMessageType().equals(PeerMessageDefaultType.UNKNOWN_MESSAGE_TYPE_RESPONSE.name())) {
            log.error("AzureWriteBlobMessage not understood by peer " + peerId + ".  Version mismatch likely");
            throw new PublisherException("Message not supported by peer.  Version mismatch likely.");
        } else {
            log.error("Unexpected message from peer in response to AzureWriteBlobMessage.  Message type = " + results.getMessageType());
        }
    }

    /**
     * Chooses the certificate blob base name: the SHA-1 or SHA-256 hex fingerprint, or the subject
     * CN with the serial number.
     */
    private String getCertificateBaseFileName(X509Certificate certificate) throws PublisherException {
        switch (certificateNameFormat) {
        case CERTIFICATE_FINGERPRINT:
            return sha1Fingerprint(certificate);
        case CERTIFICATE_FINGERPRINT_SHA256:
            return sha256Fingerprint(certificate);
        case CERTIFICATE_CN_AND_SERIAL_NUMBER:
            try {
                Optional<String> maybeCn = findFirstRdnOf(certificate.getSubjectX500Principal(),"cn");
                if (maybeCn.isPresent()) {
                    // All whitespace is removed from the CN, and the serial is appended in
                    // lowercase BigInteger hex. For CN "web server" and serial 4660 the name
                    // is "webserver-1234".
                    return maybeCn.get().replaceAll("\\s*", "") + "-" + certificate.getSerialNumber().toString(16);
                } else {
                    // With no CN in the subject, the name is just the serial in hex, e.g. "1234"
                    // for serial 4660.
                    return certificate.getSerialNumber().toString(16);
                }
            } catch (InvalidNameException e) {
                // A subject that cannot be parsed falls back to the serial name as well, instead
                // of failing the publish.
                return certificate.getSerialNumber().toString(16);
            }
        default:
            throw new PublisherException("Unknown base file name format:" + crlNameFormat);
        }
    }

    @Override
    public boolean storeOcspResponseData(OcspResponseData ocspResponseData) throws PublisherException {
        return false;
    }

    @Override
    public boolean willPublishCertificate(final int status, final long revocationDate) {
        return status == CertificateConstants.CERT_REVOKED || status == CertificateConstants.CERT_ACTIVE;
    }

    /**
     * Converts through the principal's string form. Parsing it as an LdapName can throw
     * InvalidNameException.
     */
    private static Optional<String> findFirstRdnOf(final X500Principal name, final String... types) throws InvalidNameException {
        return findFirstRdnOf(name.toString(), types);
    }

    private static Optional<String> findFirstRdnOf(final String name, final String... types) throws InvalidNameException {
        return findFirstRdnOf(new LdapName(name), types);
    }

    /**
     * The types are tried in argument order, and each one is searched across all RDNs. The
     * earliest listed type that is present wins, not the earliest RDN. getRdns lists RDNs from the
     * rightmost one, so among repeated types the rightmost occurrence is returned. For
     * "CN=Sub,OU=Unit" with types cn, ou, the result is "Sub".
     */
    public static Optional<String> findFirstRdnOf(final LdapName name, final String... types) {
        for (final String rdnType : types) {
            final Optional<Rdn> rdn = name.getRdns().stream().filter(r -> r.getType().equalsIgnoreCase(rdnType)).findFirst();
            if (rdn.isPresent()) {
                return Optional.of((String) rdn.get().getValue());
            }
        }
        return Optional.empty();
    }

    @Override
    public boolean isCallingExternalScript() {
        return false;
    }

    @Override
    public void setExternalScriptsAllowlist(ExternalScriptsAllowlist allowList) {}


    /**
     * A null, empty or whitespace-only host falls back to the writer's default host.
     */
    private String getBlobStorageHost() {
        return StringUtils.isBlank(this.blobStorageHost) ? AzureBlobWriter.DEFAULT_BLOB_STORAGE_HOST : this.blobStorageHost;
    }
}
