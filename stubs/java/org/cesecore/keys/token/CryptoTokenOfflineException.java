/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.cesecore.keys.token;

public class CryptoTokenOfflineException extends Exception {

    private static final long serialVersionUID = 1L;

    public CryptoTokenOfflineException(final String message) {
        super(message);
    }

    public CryptoTokenOfflineException(final Throwable cause) {
        super(cause);
    }

    public CryptoTokenOfflineException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
