/*
 * Builds throwaway RSA keys, certificates, CRLs and key bindings for tests. The static block
 * installs BouncyCastle when the class loads. certificate and crl sign with SHA256withRSA using
 * the issuer key they are given, and addKeyBinding combines keyPair and certificate into a PKCS12
 * store that it registers as an authentication key binding.
 */
package org.veldenex;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.veldenex.core.model.util.EjbLocalHelper;

/** Keys, certificates, CRLs and key bindings for the tests, and the BouncyCastle provider that the CA server installs. */
public final class TestCertificates {

    static {
        // addProvider returns -1 and changes nothing when BouncyCastle is already installed, so
        // loading this class after Example or the server has installed it adds no second copy.
        Security.addProvider(new BouncyCastleProvider());
    }

    private TestCertificates() {
    }

    public static KeyPair keyPair() throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    public static X509Certificate certificate(final String subjectDn, final String issuerDn, final long serial, final KeyPair subjectKeys,
            final PrivateKey issuerKey) throws Exception {
        final Date now = new Date();
        // Validity runs from now to now plus 86,400,000 ms, which is 24 hours. The certificate is
        // self-signed when the subject equals the issuer and issuerKey is the subject's own
        // private key.
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Principal(issuerDn), BigInteger.valueOf(serial),
                now, new Date(now.getTime() + 86_400_000L), new X500Principal(subjectDn), subjectKeys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    public static X509CRL crl(final X509Certificate issuer, final PrivateKey issuerKey) throws Exception {
        final Date now = new Date();
        // The CRL's this-update time is now, and it has no entries, no next update and no
        // extensions, so it carries no CRL number.
        return new JcaX509CRLConverter().getCRL(new JcaX509v2CRLBuilder(issuer.getSubjectX500Principal(), now)
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    /** Adds to the CA server an authentication key binding of a new key, its certificate issued by the issuer. */
    public static void addKeyBinding(final int id, final String name, final String issuerDn, final PrivateKey issuerKey) throws Exception {
        final KeyPair keys = keyPair();
        // The same fixed password protects the key entry and is handed to the key binding.
        final char[] password = "pw".toCharArray();
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty store; setKeyEntry throws KeyStoreException on a store
        // that was never loaded.
        keyStore.load(null, null);
        // The key binding id doubles as the certificate serial, and its name becomes the CN of the
        // subject.
        keyStore.setKeyEntry("key", keys.getPrivate(), password, new X509Certificate[] { certificate("CN=" + name, issuerDn, id, keys, issuerKey) });
        new EjbLocalHelper().addAuthenticationKeyBinding(id, name, keyStore, password);
    }
}
