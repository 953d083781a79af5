/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.veldenex.peerconnector.keybind;

import java.util.ArrayList;
import java.util.List;

import org.cesecore.keybind.InternalKeyBinding;
import org.veldenex.peerconnector.PeerMessage;

/** A node's answer to INTERNAL_KEY_BINDING_STATUS_REQUEST: id, name and type of each of its key bindings. */
public class InternalKeyBindingStatusResponseMessage extends PeerMessage {

    private static final long serialVersionUID = 1L;

    private final List<InternalKeyBinding> ikbStatusReports;

    public InternalKeyBindingStatusResponseMessage(final List<InternalKeyBinding> bindings) {
        super(PeerKeyBindingMessageType.INTERNAL_KEY_BINDING_STATUS_RESPONSE.name(), 1);
        ikbStatusReports = bindings;
        appendPrimitiveInt(bindings.size());
        for (final InternalKeyBinding binding : bindings) {
            appendPrimitiveInt(binding.getId());
            appendObjectStringUtf8(binding.getName());
            appendObjectStringUtf8(binding.getType());
        }
        appendFinished();
    }

    public InternalKeyBindingStatusResponseMessage(final PeerMessage received) {
        super(PeerKeyBindingMessageType.INTERNAL_KEY_BINDING_STATUS_RESPONSE.name(), received);
        ikbStatusReports = new ArrayList<>();
        for (int i = nextPrimitiveInt(); i > 0; i--) {
            ikbStatusReports.add(new InternalKeyBinding(nextPrimitiveInt(), nextObjectStringUtf8(), nextObjectStringUtf8(), null, 0, null));
        }
    }

    public List<InternalKeyBinding> getIkbStatusReports() {
        return ikbStatusReports;
    }
}
