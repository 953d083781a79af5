/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.cesecore.keys.token;

import java.io.IOException;
import java.io.Serializable;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;
import java.util.Properties;

import org.cesecore.keys.token.p11.exception.NoSuchSlotException;

/** Base of the crypto token implementations that the CA server loads by class name. */
public abstract class BaseCryptoToken implements CryptoToken, Serializable {

    private static final long serialVersionUID = 1L;

    /** Property holding the PIN with which the CA server activates the token by itself. */
    public static final String AUTOACTIVATE_PIN_PROPERTY = "pin";

    private Properties properties = new Properties();
    private int id;
    private String tokenName;
    private boolean permitExtractablePrivateKey;
    private transient Provider jcaProvider;

    protected void init(final Properties properties, final boolean permitExtractablePrivateKey, final int id) {
        setProperties(properties);
        this.permitExtractablePrivateKey = permitExtractablePrivateKey;
        this.id = id;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(final Properties properties) {
        this.properties = properties == null ? new Properties() : properties;
    }

    public static String getAutoActivatePin(final Properties properties) {
        return properties.getProperty(AUTOACTIVATE_PIN_PROPERTY);
    }

    protected void setJCAProvider(final Provider provider) {
        this.jcaProvider = provider;
    }

    /** @return name of the JCA provider that signs with this token's private keys. */
    public String getSignProviderName() {
        return jcaProvider.getName();
    }

    public int getId() {
        return id;
    }

    public String getTokenName() {
        return tokenName;
    }

    public void setTokenName(final String tokenName) {
        this.tokenName = tokenName;
    }

    protected boolean doPermitExtractablePrivateKey() {
        return permitExtractablePrivateKey;
    }

    public abstract void init(Properties properties, byte[] data, int id) throws CryptoTokenOfflineException, NoSuchSlotException;

    /** @return 1 when active, 2 when offline. */
    public abstract int getTokenStatus();

    public abstract List<String> getAliases() throws CryptoTokenOfflineException;

    public abstract void activate(char[] authCode) throws CryptoTokenOfflineException, CryptoTokenAuthenticationFailedException;

    public abstract void deactivate();

    public abstract void reset();

    public abstract void deleteEntry(String alias)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, CryptoTokenOfflineException;

    public abstract void generateKeyPair(KeyGenParams keyGenParams, String alias) throws InvalidAlgorithmParameterException, CryptoTokenOfflineException;

    public abstract void generateKeyPair(String keySpec, String alias) throws InvalidAlgorithmParameterException, CryptoTokenOfflineException;

    public abstract void generateKeyPair(AlgorithmParameterSpec spec, String alias)
            throws InvalidAlgorithmParameterException, CertificateException, IOException, CryptoTokenOfflineException;

    public abstract void generateKey(String algorithm, int keysize, String alias)
            throws NoSuchAlgorithmException, NoSuchProviderException, KeyStoreException, CryptoTokenOfflineException;

    public abstract byte[] getTokenData();

    public abstract boolean permitExtractablePrivateKeyForTest();

    public abstract boolean isAliasUsed(String alias);

    @Override
    public abstract PrivateKey getPrivateKey(String alias) throws CryptoTokenOfflineException;

    public abstract PublicKey getPublicKey(String alias) throws CryptoTokenOfflineException;
}
