/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.veldenex.core.model.services;

public class ServiceExecutionFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceExecutionFailedException(final String message) {
        super(message);
    }

    public ServiceExecutionFailedException(final Throwable cause) {
        super(cause);
    }

    public ServiceExecutionFailedException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
