/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.cesecore.certificates.endentity;

/** Extra end entity data handed to publishers; the plug-ins do not read it. */
public class ExtendedInformation {
}
