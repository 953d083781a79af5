/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.cesecore.util;

/** The scripts a publisher may call; the plug-ins call none. */
public class ExternalScriptsAllowlist {
}
