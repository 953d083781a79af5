/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.cesecore.keys.token.p11.exception;

public class NoSuchSlotException extends Exception {

    private static final long serialVersionUID = 1L;
}
