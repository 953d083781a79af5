/* Stand-in for the CA server's Azure API and the Azure AD sign-in behind it: hands out unsigned bearer tokens, no network. */
package org.cesecore.azure;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

/** Signs in with the application's certificate: refused unless the private key belongs to the certificate. */
public class AzureCertificateAuthenticator extends AzureAuthenticator {

    private final X509Certificate certificate;
    private final PrivateKey privateKey;

    public AzureCertificateAuthenticator(final String azureLoginUrl, final String tenant, final String clientId, final X509Certificate certificate,
            final PrivateKey privateKey, final HttpClientWithProxySupport httpClient) {
        super(azureLoginUrl, tenant, clientId);
        this.certificate = certificate;
        this.privateKey = privateKey;
    }

    @Override
    protected void checkCredentials() throws AzureException {
        try {
            final String algorithm = "SHA256with" + (privateKey.getAlgorithm().equals("EC") ? "ECDSA" : privateKey.getAlgorithm());
            final byte[] assertion = ("client assertion " + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
            final Signature signer = Signature.getInstance(algorithm);
            signer.initSign(privateKey);
            signer.update(assertion);
            final Signature verifier = Signature.getInstance(algorithm);
            verifier.initVerify(certificate.getPublicKey());
            verifier.update(assertion);
            if (!verifier.verify(signer.sign())) {
                throw new AzureException("Sign-in refused: the client assertion does not verify with the certificate");
            }
        } catch (GeneralSecurityException e) {
            throw new AzureException("Sign-in refused: " + e);
        }
    }
}
