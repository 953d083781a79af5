/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.veldenex.core.ejb;

/** Access to the enterprise edition's sessions, handed to peer message listeners. */
public interface EnterpriseEditionEjbBridgeSessionLocal {
}
