/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.cesecore.keybind;

/** A key pair in a crypto token bound to a certificate, used for example to authenticate to other services. */
public class InternalKeyBinding {

    private final int id;
    private final String name;
    private final String type;
    private final String certificateId;
    private final int cryptoTokenId;
    private final String keyPairAlias;

    public InternalKeyBinding(final int id, final String name, final String type, final String certificateId, final int cryptoTokenId,
            final String keyPairAlias) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.certificateId = certificateId;
        this.cryptoTokenId = cryptoTokenId;
        this.keyPairAlias = keyPairAlias;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** @return for example "AuthenticationKeyBinding". */
    public String getType() {
        return type;
    }

    /** @return fingerprint of the bound certificate. */
    public String getCertificateId() {
        return certificateId;
    }

    public int getCryptoTokenId() {
        return cryptoTokenId;
    }

    public String getKeyPairAlias() {
        return keyPairAlias;
    }
}
