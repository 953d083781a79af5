/*
 * Carries a write-blob request between peers as a serialized PeerMessage and parses it back on
 * receipt. The serialized order is tenant, client ID, URL and contents. Then come filename,
 * contents type, a flag with an optional delete URI, the storage resource, and a key-binding flag.
 * That flag is followed by either the key binding ID or the client secret. The building
 * constructors append this through appendCommon plus a credential tail, and the PeerMessage
 * constructor reads it back in the same order, so both sides must change together.
 */
package org.veldenex.azure.publisher.msg;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.veldenex.peer.PeerInfo;
import org.veldenex.peerconnector.PeerMessage;

/**
 * Defines message sent from an Azure publisher to write a blob to Azure blob storage.
 * 
 */
public class AzureWriteBlobMessage extends PeerMessage {

    private static final Logger log = Logger.getLogger(AzureWriteBlobMessage.class);

    private static final long serialVersionUID = 1L;

    /** Version ID, update this when changing the serialization of this object. */
    private static final int VERSION = 1;

    /**
     * These fields are filled only by the constructor that reads a received PeerMessage. The
     * building constructors only append serialized data, so their getters return defaults such as
     * null.
     */
    private String tenant;
    private String clientId;
    private URI url;
    private int keyBindingId;
    private String clientSecret;
    private byte[] contents;
    private String filename;
    private String contentsType;
    /**
     * Empty when no blob is to be deleted; never null after parsing.
     */
    private Optional<URI> deleteUri;

    /**
     * @return true if a key binding is used to authenticate, false if a client secret is used.
     */
    public boolean useKeyBinding() {
        return useKeyBinding;
    }

    private boolean useKeyBinding;

    private String blobStorageResource;

    /** Instantiate object from the serialized peerMessage data. */
    public AzureWriteBlobMessage(PeerMessage peerMessage) {
        super(AzurePublisherMessageType.AZURE_WRITE_BLOB_REQUEST.name(), peerMessage);
        // Each next* call consumes the next value, so these reads must keep the order and types of
        // the appends below.
        tenant = this.nextObjectStringUtf8();
        clientId = this.nextObjectStringUtf8();
        try {
            // A malformed URL string becomes an unchecked IllegalStateException, and no message
            // object is produced.
            url = new URI(this.nextObjectStringUtf8());
        } catch (URISyntaxException e) {
            log.error("Unexpected error parsing URL:", e);
            throw new IllegalStateException(e);
        }
        contents = this.nextPrimitiveByteArray();
        filename = this.nextObjectStringUtf8();
        contentsType = this.nextObjectStringUtf8();
        try {
            // The flag comes first; when it is false, no URI string follows and deleteUri is
            // empty.
            deleteUri = this.nextPrimitiveBoolean() ? Optional.of(new URI(this.nextObjectStringUtf8())) : Optional.empty();
        } catch (URISyntaxException e) {
            log.error("Unexpected error parsing URL:", e);
            throw new IllegalStateException(e);
        }
        blobStorageResource=this.nextObjectStringUtf8();
        // This flag decides which credential follows. The unused one becomes null or
        // PeerInfo.NO_BINDING_ID.
        useKeyBinding = this.nextPrimitiveBoolean();
        
        if (useKeyBinding) {
            keyBindingId = this.nextPrimitiveInt();
            clientSecret = null;
        } else {
            keyBindingId = PeerInfo.NO_BINDING_ID;
            clientSecret = this.nextObjectStringUtf8();
        }

    }

    /**
     * Construct using client secret.
     * NOTE: if deleteUri is present, the blob at that URI is deleted after the blob has been written.
     */
    public AzureWriteBlobMessage(String tenant,
            String clientId,
            String clientSecret,
            URI url,
            byte[] contents,
            String filename,
            String contentsType,
            Optional<URI> deleteUri,
            String blobStorageResource) {
        // VERSION is supplied only when building; received messages go through the other super
        // constructor.
        super(AzurePublisherMessageType.AZURE_WRITE_BLOB_REQUEST.name(), VERSION);
        this.appendCommon(tenant, clientId, url, contents, filename, contentsType, deleteUri,blobStorageResource);
        // Tail for secret authentication: false, then the secret string.
        this.appendPrimitiveBoolean(false); //useKeyBinding
        this.appendObjectStringUtf8(clientSecret);
        this.appendFinished();
    }

    /**
     * Construct using key binding.
     */
    public AzureWriteBlobMessage(String tenant,
            String clientId,
            int keyBindingId,
            URI url,
            byte[] contents,
            String filename,
            String contentsType,
            Optional<URI> deleteUri,
            String blobStorageResource) {
        super(AzurePublisherMessageType.AZURE_WRITE_BLOB_REQUEST.name(), VERSION);
        this.appendCommon(tenant, clientId, url, contents, filename, contentsType, deleteUri,blobStorageResource);
        // Tail for key-binding authentication: true, then the integer ID in place of a secret.
        this.appendPrimitiveBoolean(true); // useKeyBinding
        this.appendPrimitiveInt(keyBindingId);
        this.appendFinished();
    }

    /**
     * Writes the prefix shared by both credential variants. url and deleteUri must be non-null,
     * because url.toString() and deleteUri.isPresent() are called on them.
     */
    private void appendCommon(String tenant,
            String clientId,
            URI url,
            byte[] contents,
            String filename,
            String contentsType,
            Optional<URI> deleteUri,
            String blobStorageResource) {

        this.appendObjectStringUtf8(tenant);
        this.appendObjectStringUtf8(clientId);
        this.appendObjectStringUtf8(url.toString());
        this.appendPrimitiveByteArray(contents);
        this.appendObjectStringUtf8(filename);
        this.appendObjectStringUtf8(contentsType);
        if (deleteUri.isPresent()) {
            this.appendPrimitiveBoolean(true);
            this.appendObjectStringUtf8(deleteUri.get().toString());
        } else {
            this.appendPrimitiveBoolean(false);
        }
        this.appendObjectStringUtf8(blobStorageResource);
    }

    public final String getTenant() {
        return tenant;
    }

    public final String getClientId() {
        return clientId;
    }

    public final URI getUrl() {
        return url;
    }

    public final int getKeyBindingId() {
        return keyBindingId;
    }

    public final String getClientSecret() {
        return clientSecret;
    }

    public final byte[] getContents() {
        return contents;
    }

    public final String getFilename() {
        return filename;
    }

    public String getContentsType() {
        return contentsType;
    }
    

    public Optional<URI> getDeleteUri() {
        return deleteUri;
    }

    @Override
    public String toString() {
        // The secret shows only as (null) or asterisks and the contents only by length, so logging
        // this message exposes neither.
        return "AzureWriteBlobMessage [tenant=" + tenant + ", clientId=" + clientId + ", url=" + url + ", keyBindingId=" + keyBindingId + ", clientSecret="
                + (clientSecret == null ? "(null)" : "*****") + ", contents=" + shortBytes(contents) + ", filename=" + filename + ", contentsType=" + contentsType +", blobStorageResource="+blobStorageResource +", deleteUri="+deleteUri+", useKeyBinding="+useKeyBinding+"]";
    }

    /**
     * Returns a summary of a byte array without dumping the entire thing.
     */
    private String shortBytes(byte[] bytes) {
        // A 1024-byte array gives "(1024 bytes)"; a null array throws NullPointerException.
        return String.format("(%d bytes)", bytes.length);
    }
    
    public String getBlobStorageResource() {
        return blobStorageResource;
    }
    
}
