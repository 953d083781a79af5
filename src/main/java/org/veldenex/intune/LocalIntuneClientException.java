package org.veldenex.intune;

/**
 * Intune operation failed on the current peer but successfully connected to a peer.  
 * This error implies the peer connected to VELDENEX successfully but failed to reach the Intune service for some reason.  
 * If this exception is hit, we know the error is on the Intune side rather than the VELDENEX peer side. 
 */
public class LocalIntuneClientException extends Exception {

    /**
     * Always wraps a cause. There is no constructor that takes only a message.
     */
    public LocalIntuneClientException(final Exception e) {
        super(e);
    }

}
