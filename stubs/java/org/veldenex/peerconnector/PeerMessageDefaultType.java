/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.veldenex.peerconnector;

public enum PeerMessageDefaultType {
    GENERIC_ERROR_RESPONSE,
    UNKNOWN_MESSAGE_TYPE_RESPONSE,
}
