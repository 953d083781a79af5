package org.veldenex.azure.publisher.msg;

import org.veldenex.peerconnector.PeerMessage;

/**
 * Defines reply received by an Azure publisher after
 * forwarding a write blob message to a runtime service.
 * 
 */
public class AzureWriteBlobResponse extends PeerMessage {

    private static final long serialVersionUID = 1L;

    /** Version ID, update this when changing the serialization of this object. */
    private static final int VERSION = 1;


    /** Instantiate object from the serialized peerMessage data. */
    public AzureWriteBlobResponse(PeerMessage peerMessage) {
        super(AzurePublisherMessageType.AZURE_WRITE_BLOB_RESPONSE.name(), peerMessage);
        
    }
    
    /** Create a new response message. */
    public AzureWriteBlobResponse() {
        super(AzurePublisherMessageType.AZURE_WRITE_BLOB_RESPONSE.name(), VERSION);
        this.appendFinished();        
    }
}
