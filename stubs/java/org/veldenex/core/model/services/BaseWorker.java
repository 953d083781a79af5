/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.veldenex.core.model.services;

import java.util.Map;
import java.util.Properties;

import org.cesecore.authentication.tokens.AuthenticationToken;

/** Base of the service workers that the CA server runs on a schedule. */
public abstract class BaseWorker {

    /** The worker's configuration. */
    protected Properties properties;
    /** Who the service runs as. */
    protected AuthenticationToken admin;

    /** Called by the CA server before a run. */
    public void init(final AuthenticationToken admin, final Properties properties) {
        this.admin = admin;
        this.properties = properties;
    }

    protected AuthenticationToken getAdmin() {
        return admin;
    }

    /** Checks that the worker can run with the sessions it is given. */
    public abstract void canWorkerRun(Map<Class<?>, Object> ejbs) throws ServiceExecutionFailedException;

    /** One run of the service, with the CA server's sessions by their type. */
    public abstract ServiceExecutionResult work(Map<Class<?>, Object> ejbs) throws ServiceExecutionFailedException;
}
