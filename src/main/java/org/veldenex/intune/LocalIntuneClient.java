package org.veldenex.intune;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.cesecore.authentication.tokens.AuthenticationToken;
import org.cesecore.azure.IntuneRestApi;
import org.cesecore.certificates.certificate.CertificateStoreSessionLocal;
import org.cesecore.keybind.InternalKeyBindingMgmtSessionLocal;
import org.cesecore.keybind.KeyBindingFinder;
import org.cesecore.keybind.KeyBindingNotFoundException;
import org.cesecore.keys.token.CryptoTokenManagementSessionLocal;
import org.cesecore.keys.token.CryptoTokenOfflineException;
import org.veldenex.peerconnector.PeerConnectionSendException;

/**
 * Uses Client application to authenticate and send messages to the Microsoft Intune REST API.
 */
public class LocalIntuneClient implements IntuneClient {
    
    private static final Logger log = Logger.getLogger(LocalIntuneClient.class);
    private final IntuneRestApi intuneRevocationClient;
   
    /**
     * Creates a new client for communicating with the Intune REST API endpoints.
     * 
     * @param authenticationToken valid Administrator token.
     * @param credentials Intune credentials as well as optional Proxy configuration data.
     * @param internalKeyBindings required for finding keys.
     * @param cryptoToken required for finding keys.
     * @param certificateStore required for finding keys.
     * @throws LocalIntuneClientException if the crypto token is offline or the key binding can't be found.
     */
    public LocalIntuneClient(final AuthenticationToken authenticationToken, final IntuneCredentials credentials,
            final InternalKeyBindingMgmtSessionLocal internalKeyBindings, final CryptoTokenManagementSessionLocal cryptoToken,
            final CertificateStoreSessionLocal certificateStore) throws LocalIntuneClientException {
        try {
            // The three sessions only feed the key binding lookup. An offline crypto token or a
            // missing key binding is rethrown as LocalIntuneClientException, so callers handle one
            // checked type.
            intuneRevocationClient = credentials.toClient(new KeyBindingFinder(internalKeyBindings, certificateStore, cryptoToken));
        } catch (CryptoTokenOfflineException | KeyBindingNotFoundException e) {
            throw new LocalIntuneClientException(e);
        }
    }
    
    /**
     * Takes a REST client that is already built. No key binding lookup happens, so this
     * constructor never throws.
     */
    public LocalIntuneClient(IntuneRestApi intuneRestApi) {
        intuneRevocationClient = intuneRestApi;
    }
    
    @Override
    public Collection<IntuneRestApi.RevocationRequest> getRevocations(final int maxDownloads, final Optional<String> issuerDn) throws LocalIntuneClientException {
        // The transaction ID only appears in the debug log. It is not passed to the REST client.
        final String transactionId = UUID.randomUUID().toString();
        log.debug("Downloading Intune revocation requests.  Transaction ID = " + transactionId);
        
        try {
            // An absent issuer DN is passed on as null.
            return intuneRevocationClient.downloadRevocationRequests(maxDownloads, issuerDn.isPresent() ? issuerDn.get() : null);
        } catch (Exception e) {
            // Every exception from the REST call, runtime ones included, is logged and wrapped.
            // Callers only ever see LocalIntuneClientException from this method.
            log.error("Error downloading revocations from Intune.", e);
            throw new LocalIntuneClientException(e);
        }
    }
    
    @Override
    public void updateRevocationStatus(Collection<IntuneRestApi.RevocationResult> revocationResults)
            throws PeerIntuneClientException, PeerConnectionSendException, LocalIntuneClientException {
        final String transactionId = UUID.randomUUID().toString();
        log.debug("Uploading Intune revocation results.  Transaction ID = " + transactionId);
        
        try {
            // Same wrapping as the download. The peer exceptions in the throws clause are never
            // thrown here.
            intuneRevocationClient.uploadResults(revocationResults);
        } catch (Exception e) {
            log.error("Error uploading revocation results to Intune.", e);
            throw new LocalIntuneClientException(e);
        }
    }
}
