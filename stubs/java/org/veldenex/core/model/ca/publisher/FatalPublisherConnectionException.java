/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.veldenex.core.model.ca.publisher;

public class FatalPublisherConnectionException extends Exception {

    private static final long serialVersionUID = 1L;
}
