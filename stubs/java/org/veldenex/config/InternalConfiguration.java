/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.veldenex.config;

public final class InternalConfiguration {

    private InternalConfiguration() {
    }

    /** Name and version of the CA server. */
    public static String getAppVersion() {
        return "VELDENEX 1.0 (stand-in)";
    }
}
