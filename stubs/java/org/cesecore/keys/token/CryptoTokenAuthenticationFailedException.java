/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.cesecore.keys.token;

public class CryptoTokenAuthenticationFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public CryptoTokenAuthenticationFailedException(final String message) {
        super(message);
    }

    public CryptoTokenAuthenticationFailedException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
