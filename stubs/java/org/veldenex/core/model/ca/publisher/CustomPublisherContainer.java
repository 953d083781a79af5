/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.veldenex.core.model.ca.publisher;

/** Base of the publishers whose class the administrator names. */
public abstract class CustomPublisherContainer {
}
