/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.cesecore.authentication.tokens;

import java.io.Serializable;

/** Who is calling: an administrator, a service or a peer. */
public abstract class AuthenticationToken implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    protected AuthenticationToken(final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
