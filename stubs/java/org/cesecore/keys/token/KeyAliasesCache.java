/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.cesecore.keys.token;

import java.security.PublicKey;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache of key aliases and their public keys: alias -> id -> public key, each entry with the time it was
 * stored. Id 0 stands for the whole list, whose time updateCacheTimeStamp() sets.
 */
public class KeyAliasesCache {

    /** How long an entry is valid, in milliseconds. */
    private static final long VALIDITY = 30_000L;

    private final Map<Integer, PublicKey> keys = new ConcurrentHashMap<>();
    private final Map<Integer, String> names = new ConcurrentHashMap<>();
    private final Map<Integer, Long> timeStamps = new ConcurrentHashMap<>();

    /** @return true if the entry (or with id 0 the whole list) is unknown or older than the validity time. */
    public boolean shouldCheckForUpdates(final int id) {
        final Long timeStamp = timeStamps.get(id);
        return timeStamp == null || System.currentTimeMillis() - timeStamp > VALIDITY;
    }

    public void updateWith(final int id, final int nameHash, final String name, final PublicKey publicKey) {
        keys.put(id, publicKey);
        names.put(id, name);
        timeStamps.put(id, System.currentTimeMillis());
    }

    public void updateCacheTimeStamp() {
        timeStamps.put(0, System.currentTimeMillis());
    }

    public PublicKey getEntry(final int id) {
        return keys.get(id);
    }

    public void removeEntry(final int id) {
        keys.remove(id);
        names.remove(id);
        timeStamps.remove(id);
    }

    public Set<String> getAllNames() {
        return new HashSet<>(names.values());
    }

    public Map<String, Integer> getNameToIdMap() {
        final Map<String, Integer> nameToId = new HashMap<>();
        names.forEach((id, name) -> nameToId.put(name, id));
        return nameToId;
    }

    public void flush() {
        keys.clear();
        names.clear();
        timeStamps.clear();
    }
}
