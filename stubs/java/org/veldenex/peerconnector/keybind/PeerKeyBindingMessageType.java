/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.veldenex.peerconnector.keybind;

public enum PeerKeyBindingMessageType {
    INTERNAL_KEY_BINDING_STATUS_REQUEST,
    INTERNAL_KEY_BINDING_STATUS_RESPONSE,
}
