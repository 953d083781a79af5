/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.cesecore.keybind;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

import org.cesecore.authentication.tokens.AuthenticationToken;
import org.cesecore.authorization.AuthorizationDeniedException;

/** The internal key bindings of the CA server, by id. */
public class InternalKeyBindingMgmtSessionLocal {

    private final Map<Integer, InternalKeyBinding> bindings = new ConcurrentSkipListMap<>();

    public void addInternalKeyBinding(final InternalKeyBinding binding) {
        bindings.put(binding.getId(), binding);
    }

    public List<InternalKeyBinding> getAllInternalKeyBindingInfos(final String type) {
        return bindings.values().stream().filter(b -> b.getType().equals(type)).collect(Collectors.toList());
    }

    /** @return the binding, or null when there is none with that id. */
    public InternalKeyBinding getInternalKeyBinding(final AuthenticationToken admin, final int id) throws AuthorizationDeniedException {
        return bindings.get(id);
    }
}
