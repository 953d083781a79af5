/*
 * Handles write-blob requests that arrive over the peer connector. It rebuilds the request from
 * the peer message and builds an AzureBlobWriter. The writer authenticates with a key binding's
 * certificate and private key, or with the client secret in the message. It then writes the blob
 * and, if the message names one, deletes a second blob. Failures on that path go back to the
 * sender as a GenericErrorResponseMessage instead of being thrown, and success returns an empty
 * AzureWriteBlobResponse.
 */
package org.veldenex.azure.publisher;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.cesecore.authorization.AuthorizationDeniedException;
import org.cesecore.keybind.InternalKeyBinding;
import org.cesecore.keys.token.CryptoTokenOfflineException;
import org.veldenex.azure.publisher.msg.AzurePublisherMessageType;
import org.veldenex.azure.publisher.msg.AzureWriteBlobMessage;
import org.veldenex.azure.publisher.msg.AzureWriteBlobResponse;
import org.veldenex.core.ejb.EjbBridgeSessionLocal;
import org.veldenex.core.ejb.EnterpriseEditionEjbBridgeSessionLocal;
import org.veldenex.core.model.util.EjbLocalHelper;
import org.veldenex.peerconnector.GenericErrorResponseMessage;
import org.veldenex.peerconnector.PeerMessage;
import org.veldenex.peerconnector.PeerMessageListener;

/**
 * Peer connector message listener class to respond to write blob messages sent by an Azure publisher.
 * 
 */
public class AzurePublisherMessageListener implements PeerMessageListener {

    private static final Logger log = Logger.getLogger(AzurePublisherMessageListener.class);

    @Override
    public List<String> getSupportedMessageTypes() {
        return Arrays.asList(AzurePublisherMessageType.AZURE_WRITE_BLOB_REQUEST.name());
    }

    @Override
    public PeerMessage receiveAndRespond(PeerMessage peerMessage, EjbBridgeSessionLocal ejbBridgeSession, EnterpriseEditionEjbBridgeSessionLocal enterpriseEditionEjbBridgeSession) {
        log.debug("Received peer messsage:" + peerMessage.getMessageType());
        // valueOf throws IllegalArgumentException for a name not in the enum, and nothing here
        // catches it.
        final AzurePublisherMessageType messageType = AzurePublisherMessageType.valueOf(peerMessage.getMessageType());
        switch (messageType) {
        case AZURE_WRITE_BLOB_REQUEST:
            final AzureWriteBlobMessage writeBlobMessage = new AzureWriteBlobMessage(peerMessage);
            if (log.isDebugEnabled()) {
                log.debug("Received writeBlobMessage:" + writeBlobMessage);
            }
            AzureBlobWriter blobWriter;
            if (writeBlobMessage.useKeyBinding()) {
                try {
                    // The binding is looked up with the authentication token carried in the
                    // message. The certificate is found by the binding's certificate fingerprint,
                    // and the private key by the binding's crypto token ID and key pair alias.
                    final InternalKeyBinding internalKeyBinding = ejbBridgeSession.getInternalKeyBindingMgmtSession()
                            .getInternalKeyBinding(writeBlobMessage.getAuthenticationToken(), writeBlobMessage.getKeyBindingId());
                    final X509Certificate cert = (X509Certificate) new EjbLocalHelper().getCertificateStoreSession()
                            .findCertificateByFingerprint(internalKeyBinding.getCertificateId());
                    final PrivateKey privateKey = new EjbLocalHelper().getCryptoTokenManagementSession().getCryptoToken(internalKeyBinding.getCryptoTokenId())
                            .getPrivateKey(internalKeyBinding.getKeyPairAlias());
                    blobWriter = new AzureBlobWriter(writeBlobMessage.getTenant(), writeBlobMessage.getClientId(), cert, privateKey,writeBlobMessage.getBlobStorageResource());
                } catch (CryptoTokenOfflineException | AuthorizationDeniedException e) {
                    log.error("Unable to access key binding: " + writeBlobMessage.getKeyBindingId(), e);
                    return new GenericErrorResponseMessage(e);
                }
            } else {
                blobWriter = new AzureBlobWriter(writeBlobMessage.getTenant(), writeBlobMessage.getClientId(), writeBlobMessage.getClientSecret(),writeBlobMessage.getBlobStorageResource());
            }
            try {
                // The write comes first; if it fails, the method returns before any delete is
                // tried.
                blobWriter.write(writeBlobMessage.getUrl(), writeBlobMessage.getContents(), writeBlobMessage.getContentsType(), writeBlobMessage.getFilename());
            } catch (AzureException e) {
                log.error("Unable to write to: "+writeBlobMessage.getUrl(), e);
                return new GenericErrorResponseMessage(e);
            }
            try {
                if (writeBlobMessage.getDeleteUri().isPresent()) {
                    // A delete target that no longer exists is not an error, so sending the same
                    // request again still succeeds.
                    blobWriter.deleteIgnoreNotFoundError(writeBlobMessage.getDeleteUri().get());
                }
            } catch (AzureException e) {
                log.error("Unable to delete: "+writeBlobMessage.getUrl(), e);
                return new GenericErrorResponseMessage(e);
            }
            
            return new AzureWriteBlobResponse();

        // AZURE_WRITE_BLOB_RESPONSE lands here, and null is returned for it.
        default:
            break;
        }
        return null;
    }

}
