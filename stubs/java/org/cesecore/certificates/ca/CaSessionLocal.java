/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.cesecore.certificates.ca;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.cesecore.authentication.tokens.AuthenticationToken;
import org.cesecore.authorization.AuthorizationDeniedException;

/** The CAs of the CA server, in memory. Every caller may see every CA. */
public class CaSessionLocal {

    private final Map<Integer, CAInfo> cas = new ConcurrentSkipListMap<>();

    public void addCA(final CAInfo caInfo) {
        cas.put(caInfo.getCAId(), caInfo);
    }

    public List<Integer> getAuthorizedCaIds(final AuthenticationToken admin) {
        return getAllCaIds();
    }

    public List<Integer> getAllCaIds() {
        return new ArrayList<>(cas.keySet());
    }

    /** @return the CA, or null when there is no CA with that id. */
    public CAInfo getCAInfo(final AuthenticationToken admin, final int caId) throws AuthorizationDeniedException {
        return cas.get(caId);
    }

    public CAInfo getCAInfoInternal(final int caId) {
        return cas.get(caId);
    }
}
