/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.cesecore.authentication.tokens;

/** Token of the CA server's own local processes; every action is allowed. */
public class AlwaysAllowLocalAuthenticationToken extends AuthenticationToken {

    private static final long serialVersionUID = 1L;

    public AlwaysAllowLocalAuthenticationToken(final String name) {
        super(name);
    }
}
