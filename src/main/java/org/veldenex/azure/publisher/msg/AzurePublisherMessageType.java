package org.veldenex.azure.publisher.msg;

/**
 * Defines {@link org.veldenex.peerconnector.PeerMessage} types for the Azure blob storage publisher.
 *
 */
public enum AzurePublisherMessageType {
    
    AZURE_WRITE_BLOB_REQUEST,
    AZURE_WRITE_BLOB_RESPONSE,

}
