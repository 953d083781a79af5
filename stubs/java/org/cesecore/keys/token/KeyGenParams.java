/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.cesecore.keys.token;

/** Parameters of a key pair to generate. */
public class KeyGenParams {

    private final String keySpecification;

    public KeyGenParams(final String keySpecification) {
        this.keySpecification = keySpecification;
    }

    public String getKeySpecification() {
        return keySpecification;
    }
}
