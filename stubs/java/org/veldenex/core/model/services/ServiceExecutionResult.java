/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.veldenex.core.model.services;

/** Outcome of one run of a service worker. */
public class ServiceExecutionResult {

    public enum Result {
        SUCCESS, FAILURE, NO_ACTION
    }

    private final Result result;
    private final String message;

    public ServiceExecutionResult(final Result result, final String message) {
        this.result = result;
        this.message = message;
    }

    public Result getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return result + ": " + message;
    }
}
