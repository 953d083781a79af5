/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.veldenex.core.model.ca.publisher;

public class PublisherException extends Exception {

    private static final long serialVersionUID = 1L;

    public PublisherException(final String message) {
        super(message);
    }

    public PublisherException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
