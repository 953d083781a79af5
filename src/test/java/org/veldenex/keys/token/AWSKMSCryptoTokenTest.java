/*
 * Exercises AWSKMSCryptoToken against the KMS endpoint its properties point at: each test builds
 * an auto-activated token from region, access key id and secret, then checks activation, key
 * generation, signing and deletion through the token's public API. Private keys handed out by the
 * token are used only through the token's own signature provider, and the signatures are checked
 * with the JDK's providers against the token's public keys. Keys are created under a per-instance
 * alias prefix and only the deletion test removes one.
 */
package org.veldenex.keys.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Properties;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.cesecore.keys.token.BaseCryptoToken;
import org.cesecore.keys.token.CryptoTokenOfflineException;
import org.junit.Test;
import org.veldenex.TestCertificates;

/** The token as the CA server uses it, against the AWS KMS stand-in that stubs/services.sh starts. */
public class AWSKMSCryptoTokenTest {

    /** The access key of the AWS KMS stand-in (stubs/services.sh). */
    private static final String ACCESS_KEY_ID = "AKIAKMSSTANDIN000001";
    /**
     * Passed as the auto-activation PIN together with the access key id above.
     */
    private static final String SECRET = "kms-stand-in-secret-access-key";

    /**
     * nanoTime prefix keeps the aliases of each test instance apart from keys made by other tests
     * and runs.
     */
    private final String prefix = "test-" + System.nanoTime() + "-";

    private static AWSKMSCryptoToken token(final String secret) throws Exception {
        // Security.addProvider returns -1 and changes nothing when the provider is already
        // installed, so calling this for every token adds Bouncy Castle only once.
        Security.addProvider(new BouncyCastleProvider()); // as the CA server has
        final Properties properties = new Properties();
        properties.setProperty("kmsRegion", "eu-west-1");
        properties.setProperty("kmsSignInAccessKeyID", ACCESS_KEY_ID);
        // With the auto-activate PIN set, init activates the token at once, which is why a wrong
        // secret already fails inside token(...).
        properties.setProperty(BaseCryptoToken.AUTOACTIVATE_PIN_PROPERTY, secret);
        final AWSKMSCryptoToken token = new AWSKMSCryptoToken();
        // No keystore data (null) and token id 1.
        token.init(properties, null, 1);
        return token;
    }

    @Test
    public void activatesWithTheRightSecretOnly() throws Exception {
        final AWSKMSCryptoToken token = token(SECRET);
        // Status reads 1 after auto-activation and 2 after deactivate; at 2, listing aliases
        // throws offline.
        assertEquals(1, token.getTokenStatus());
        token.deactivate();
        assertEquals(2, token.getTokenStatus());
        assertThrows(CryptoTokenOfflineException.class, token::getAliases);

        final CryptoTokenOfflineException e = assertThrows(CryptoTokenOfflineException.class, () -> token("wrong secret"));
        // The refusal message must contain "signature".
        assertTrue(e.getMessage(), e.getMessage().contains("signature"));
        // A manual activate with the wrong secret is refused too and leaves the token at status 2.
        assertThrows(CryptoTokenOfflineException.class, () -> token.activate("wrong secret".toCharArray()));
        assertEquals(2, token.getTokenStatus());
    }

    @Test
    public void generatesRsaAndEcKeyPairsThatAppearInTheList() throws Exception {
        final AWSKMSCryptoToken token = token(SECRET);
        // The key spec picks the algorithm: a bit length gives RSA, a curve name gives EC.
        token.generateKeyPair("2048", prefix + "rsa");
        token.generateKeyPair("P-256", prefix + "ec");
        assertTrue(token.getAliases().containsAll(java.util.List.of(prefix + "rsa", prefix + "ec")));
        assertEquals("RSA", token.getPublicKey(prefix + "rsa").getAlgorithm());
        assertEquals("EC", token.getPublicKey(prefix + "ec").getAlgorithm());

        // An unknown curve and an alias containing a dot are both refused, and the unknown curve
        // leaves no key under prefix + "bad".
        assertThrows(InvalidAlgorithmParameterException.class, () -> token.generateKeyPair("P-999", prefix + "bad"));
        assertThrows(IllegalArgumentException.class, () -> token.generateKeyPair("2048", prefix + "bad.alias"));
        assertFalse(token.getAliases().contains(prefix + "bad"));
    }

    @Test
    public void signsInKmsWithSignaturesThatTheJdkVerifies() throws Exception {
        final AWSKMSCryptoToken token = token(SECRET);
        final byte[] data = "to be signed".getBytes(StandardCharsets.UTF_8);
        // Each row is key spec and JCA signature algorithm; the spec doubles as alias suffix, so
        // prefix + "2048" is reused below for the wrong-key-type check.
        for (final String[] keyAndAlgorithm : new String[][] { { "2048", "SHA256withRSA" }, { "P-384", "SHA384withECDSA" } }) {
            final String alias = prefix + keyAndAlgorithm[0];
            token.generateKeyPair(keyAndAlgorithm[0], alias);
            final PrivateKey privateKey = token.getPrivateKey(alias);
            // Signing runs through the token's provider so the KMS-held private key does the work.
            final Signature signer = Signature.getInstance(keyAndAlgorithm[1], token.getSignProviderName());
            signer.initSign(privateKey);
            signer.update(data);
            final byte[] signature = signer.sign();
            final PublicKey publicKey = token.getPublicKey(alias);
            // Verified with the JDK's providers, chosen by whether the algorithm name ends in RSA,
            // independently of the token's provider.
            final Signature verifier = Signature.getInstance(keyAndAlgorithm[1], keyAndAlgorithm[1].endsWith("RSA") ? "SunRsaSign" : "SunEC");
            verifier.initVerify(publicKey);
            verifier.update(data);
            assertTrue(keyAndAlgorithm[1], verifier.verify(signature));
        }
        // ECDSA with the RSA key: initSign accepts it and the mismatch surfaces only at sign, with
        // "not valid for key spec" in the message.
        final Signature wrongKeyType = Signature.getInstance("SHA256withECDSA", token.getSignProviderName());
        wrongKeyType.initSign(token.getPrivateKey(prefix + "2048"));
        final SignatureException e = assertThrows(SignatureException.class, wrongKeyType::sign);
        assertTrue(e.getMessage(), e.getMessage().contains("not valid for key spec"));
        // A private key the token does not hold is refused already at initSign.
        assertThrows(InvalidKeyException.class, () -> wrongKeyType.initSign(TestCertificates.keyPair().getPrivate()));
    }

    @Test
    public void deletedKeyIsScheduledForDeletionAndItsPrivateKeyIsGone() throws Exception {
        final AWSKMSCryptoToken token = token(SECRET);
        token.generateKeyPair("2048", prefix + "gone");
        token.getAliases();
        token.deleteEntry(prefix + "gone");
        // After deleteEntry the private key can no longer be fetched; the token answers with an
        // offline exception.
        assertThrows(CryptoTokenOfflineException.class, () -> token.getPrivateKey(prefix + "gone"));
    }
}
