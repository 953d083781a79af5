package org.veldenex.intune;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.cesecore.authentication.tokens.AuthenticationToken;
import org.cesecore.authorization.AuthorizationDeniedException;
import org.cesecore.azure.IntuneRestApi;
import org.cesecore.certificates.ca.CAConstants;
import org.cesecore.certificates.ca.CADoesntExistsException;
import org.cesecore.certificates.ca.CAInfo;
import org.cesecore.certificates.ca.CaSessionLocal;
import org.cesecore.certificates.certificate.CertificateStoreSessionLocal;
import org.cesecore.certificates.crl.RevokedCertInfo;
import org.cesecore.keybind.InternalKeyBindingMgmtSessionLocal;
import org.cesecore.keys.token.CryptoTokenManagementSessionLocal;
import org.veldenex.config.InternalConfiguration;
import org.veldenex.core.ejb.ra.EndEntityManagementSessionLocal;
import org.veldenex.core.ejb.ra.NoSuchEndEntityException;
import org.veldenex.core.model.approval.ApprovalException;
import org.veldenex.core.model.approval.WaitingForApprovalException;
import org.veldenex.core.model.ra.AlreadyRevokedException;
import org.veldenex.core.model.ra.RevokeBackDateNotAllowedForProfileException;
import org.veldenex.core.model.services.BaseWorker;
import org.veldenex.core.model.services.CustomServiceWorkerProperty;
import org.veldenex.core.model.services.CustomServiceWorkerUiSupport;
import org.veldenex.core.model.services.ServiceExecutionFailedException;
import org.veldenex.core.model.services.ServiceExecutionResult;
import org.veldenex.core.model.util.EjbLocalHelper;
import org.veldenex.core.model.util.EnterpriseEjbLocalHelper;
import org.veldenex.peer.PeerInfo;
import org.veldenex.peerconnector.PeerConnectionSendException;
import org.veldenex.peerconnector.PeerConnectionSessionLocal;
import org.veldenex.peerconnector.PeerOutgoingInformation;
import org.veldenex.peerconnector.PeerSenderSessionLocal;

/**
 * BaseWorker used to import revocation requests from Intune and revoke certificates in VELDENEX.
 */
public class IntuneRevocationWorker extends BaseWorker implements CustomServiceWorkerUiSupport {
    // Property names
    public static final String PROVIDER_NAME_AND_VERSION_PROPERTY = "providerNameAndVersion";
    public static final String TENANT_PROPERTY = "tenant";
    public static final String APP_KEY_PROPERTY = "appKey";
    public static final String APP_ID_PROPERTY = "appId";
    public static final String ISSUING_CA_IDS_PROPERTY = "issuerDns";
    public static final String MAX_DOWNLOADS_PROPERTY  = "maxDownloads";
    public static final String PEER_AND_BINDING_PROPERTY  = "peerAndBinding";
    public static final String PROXY_HOST_PROPERTY = "proxyHost";
    public static final String PROXY_PORT_PROPERTY = "proxyPort";
    public static final String PROXY_USER_PROPERTY = "proxyUser";
    public static final String PROXY_PASS_PROPERTY = "proxyPass";
    public static final String INTUNE_APP_ID_PROPERTY = "intuneAppId";
    public static final String INTUNE_RESOURCE_URL_PROPERTY = "intuneResourceUrl";
    public static final String GRAPH_API_VERSION_PROPERTY = "graphApiVersion";
    public static final String GRAPH_RESOURCE_URL_PROPERTY = "graphResourceUrl";
    public static final String ACTIVE_DIRECTORY_AUTH_URL_PROPERTY = "activeDirectoryAuthUrl";

    private static final String DEFAULT_MAX_DOWNLOADS = "500";
    private static final Logger log = Logger.getLogger(IntuneRevocationWorker.class);
    
    /**
     * Used only to build the peer and binding choices shown in the UI.
     */
    private PeerInfo peerInfo = new PeerInfo();
    
    /**
     * Populates two lists with names and IDs for all active, offline or external X509 CAs that the administrator is authorized to see.
     * @param admin The authentication token of the administrator
     * @param caIdOptions List to be filled with CA ID's (final value in UI)
     * @param caIdOptionTexts List to be filled with CA names (displayed in UI)
     */
    private void getAvailableCas(final AuthenticationToken admin, final List<String> caIdOptions, final List<String> caIdOptionTexts) {
        final CaSessionLocal caSession = new EjbLocalHelper().getCaSession();
        for (final Integer caId : caSession.getAuthorizedCaIds(admin)) {
            try {
                final CAInfo caInfo = caSession.getCAInfo(admin, caId);
                // Only X509 CAs that are active, offline or external are offered. Both lists stay
                // index-aligned, so the ID at each position matches the name at the same position.
                if (caInfo.getCAType()==CAInfo.CATYPE_X509 && (
                        caInfo.getStatus()==CAConstants.CA_ACTIVE 
                        || caInfo.getStatus()==CAConstants.CA_OFFLINE || caInfo.getStatus()==CAConstants.CA_EXTERNAL)) {
                    caIdOptions.add(Integer.toString(caId));
                    caIdOptionTexts.add(caInfo.getName());
                }
            } catch (AuthorizationDeniedException e) {
                // A CA the admin can no longer read is left out rather than failing the whole
                // form.
                log.info("Admin lost authorization to CA while configuring service.");
            }
        }
    }
    
    @Override
    public void canWorkerRun(Map<Class<?>, Object> ejbs) throws ServiceExecutionFailedException {
    	// Only checks that the end entity management EJB is present; the returned revoker is
    	// discarded.
    	getRevoker(ejbs);
    }
    
    @Override
    public List<CustomServiceWorkerProperty> getCustomUiPropertyList(final AuthenticationToken admin, final Properties currentProperties, Map<String, String> languageResource) {
        final ArrayList<CustomServiceWorkerProperty> customUiProperties = new ArrayList<>();
        
        // UI types: 0 = text, 1 = single select, 3 = multiple select, 4 = password
        customUiProperties.add(new CustomServiceWorkerProperty(APP_ID_PROPERTY, 0,
                currentProperties.getProperty(APP_ID_PROPERTY, "")));
        
        final Pair<List<String>,List<String>> peersAndBindingsIdsAndLabels = peerInfo.getPeerAndBindingIdsAndLabels(admin, 
                languageResource.get("INTUNE_USE_APPLICATION_SECRET"), languageResource.get("INTUNE_CURRENT_NODE"));
        // The stored choice pairs peer and binding as "peerId;bindingId", and ";" is shown when
        // nothing has been chosen yet.
        customUiProperties.add(new CustomServiceWorkerProperty(PEER_AND_BINDING_PROPERTY, 1,
                peersAndBindingsIdsAndLabels.getLeft(), peersAndBindingsIdsAndLabels.getRight(), currentProperties.getProperty(PEER_AND_BINDING_PROPERTY, ";")));
        
        customUiProperties.add(new CustomServiceWorkerProperty(APP_KEY_PROPERTY, 4, 
                currentProperties.getProperty(APP_KEY_PROPERTY, "")));
        
        customUiProperties.add(new CustomServiceWorkerProperty(TENANT_PROPERTY, 0, 
                currentProperties.getProperty(TENANT_PROPERTY, "")));
        
        customUiProperties.add(new CustomServiceWorkerProperty(PROVIDER_NAME_AND_VERSION_PROPERTY, 0, 
                currentProperties.getProperty(PROVIDER_NAME_AND_VERSION_PROPERTY, InternalConfiguration.getAppVersion())));
        
        customUiProperties.add(new CustomServiceWorkerProperty(MAX_DOWNLOADS_PROPERTY, 0, 
                currentProperties.getProperty(MAX_DOWNLOADS_PROPERTY, DEFAULT_MAX_DOWNLOADS)));
        
        final ArrayList<String> caNames = new ArrayList<>();
        final ArrayList<String> caIds = new ArrayList<>();
        getAvailableCas(admin, caIds, caNames);
        // Although the key is "issuerDns", the stored value is the selected CA IDs, which work
        // splits on ";".
        customUiProperties.add(new CustomServiceWorkerProperty(ISSUING_CA_IDS_PROPERTY, 3, 
                caIds, caNames, currentProperties.getProperty(ISSUING_CA_IDS_PROPERTY, "")));

        customUiProperties.add(new CustomServiceWorkerProperty(ACTIVE_DIRECTORY_AUTH_URL_PROPERTY, 0, 
                currentProperties.getProperty(ACTIVE_DIRECTORY_AUTH_URL_PROPERTY, "")));
        
        customUiProperties.add(new CustomServiceWorkerProperty(PROXY_HOST_PROPERTY, 0, 
                currentProperties.getProperty(PROXY_HOST_PROPERTY, "")));
        
        customUiProperties.add(new CustomServiceWorkerProperty(PROXY_PORT_PROPERTY, 0, 
                currentProperties.getProperty(PROXY_PORT_PROPERTY, "")));
        
        customUiProperties.add(new CustomServiceWorkerProperty(PROXY_USER_PROPERTY, 0, 
                currentProperties.getProperty(PROXY_USER_PROPERTY, "")));
        
        customUiProperties.add(new CustomServiceWorkerProperty(PROXY_PASS_PROPERTY, 4, 
                currentProperties.getProperty(PROXY_PASS_PROPERTY, "")));
        
        customUiProperties.add(new CustomServiceWorkerProperty(INTUNE_APP_ID_PROPERTY, 0, 
                currentProperties.getProperty(INTUNE_APP_ID_PROPERTY, "")));

        customUiProperties.add(new CustomServiceWorkerProperty(INTUNE_RESOURCE_URL_PROPERTY, 0, 
                currentProperties.getProperty(INTUNE_RESOURCE_URL_PROPERTY, "")));

        customUiProperties.add(new CustomServiceWorkerProperty(GRAPH_API_VERSION_PROPERTY, 0, 
                currentProperties.getProperty(GRAPH_API_VERSION_PROPERTY, "")));

        customUiProperties.add(new CustomServiceWorkerProperty(GRAPH_RESOURCE_URL_PROPERTY, 0, 
                currentProperties.getProperty(GRAPH_RESOURCE_URL_PROPERTY, "")));

        return customUiProperties;
    }

    @Override
    public ServiceExecutionResult work(Map<Class<?>, Object> ejbs) throws ServiceExecutionFailedException {
        log.debug("Starting Intune revocation checking.");
        final InternalKeyBindingMgmtSessionLocal internalKeyBindings = (InternalKeyBindingMgmtSessionLocal) ejbs.get(InternalKeyBindingMgmtSessionLocal.class);
        final CertificateStoreSessionLocal certificateStore = (CertificateStoreSessionLocal) ejbs.get(CertificateStoreSessionLocal.class);
        final CryptoTokenManagementSessionLocal cryptoToken = (CryptoTokenManagementSessionLocal) ejbs.get(CryptoTokenManagementSessionLocal.class);
        
        // Insertion order keeps results in the order the CAs were configured.
        final LinkedHashMap<Integer, IntuneRevocationResult> results = new LinkedHashMap<>();
        final String caIdsSetting = properties.getProperty(ISSUING_CA_IDS_PROPERTY, "");
        if (caIdsSetting.trim().isEmpty()) {
            log.info("No CAs configured for Intune revocation check.");
        } else {
            for (final String caIdString : caIdsSetting.split(";")) {
                // IDs come from the multi-select as ";"-separated integers. A non-numeric entry
                // throws NumberFormatException and ends the run.
                int caId = Integer.parseInt(caIdString);
                try {
                    final CAInfo ca = getCaInfoById(ejbs, caId);
                    final String subjectDn = getCaCertificateSubjectDn(ca);
                    log.info("Checking Intune for revocations for CA:" + ca.getName() + " " + subjectDn);
                    // Revoker, credentials and client are rebuilt for each CA. A configuration
                    // error, such as an unknown peer, therefore fails the run at the first CA.
                    final CertificateRevoker revoker = getRevoker(ejbs);
                    final IntuneCredentials credentials = getIntuneCredentials();
                    IntuneClient client = getIntuneClient(getAdmin(), credentials, internalKeyBindings, cryptoToken, certificateStore);
                    // Fetches only the revocation requests associated with this CA's subject DN,
                    // in batches of at most the configured maximum.
                    results.put(caId, revokeFromIntune(client, revoker, getMaxDownloads(), Optional.of(subjectDn)));
                } catch (CADoesntExistsException e) {
                    results.put(caId, IntuneRevocationResult.missingCaId(e));
                } catch (AuthorizationDeniedException e) {
                    log.error("Not authorized to access CA.  ID = " + caIdString);
                    // Denied access aborts the whole run, and results gathered for earlier CAs are
                    // not returned.
                    throw new ServiceExecutionFailedException(e);
                }
            }
        }
        log.debug("All intune revocation results:" + results);
        return IntuneRevocationResult.toServiceExecutionResult(results);
    }

    /**
     * Retrieve a CA info by ID.
     * 
     * Exposed for test
     *
     * @param ejbs ejbs as in WorkerRun
     * @param caId database ID of CA
     * @return CA info
     * @throws CADoesntExistsException if the CA doesn't exist
     * @throws AuthorizationDeniedException if authorization to the CA is denied
     */
    protected CAInfo getCaInfoById(Map<Class<?>, Object> ejbs, int caId) 
            throws AuthorizationDeniedException, CADoesntExistsException {
        // A null CA info becomes CADoesntExistsException, so work records it for that CA instead
        // of failing the run.
        final CaSessionLocal caSession = (CaSessionLocal) ejbs.get(CaSessionLocal.class);
        final CAInfo ca = caSession.getCAInfo(getAdmin(), caId);
        if (ca == null) {
            throw new CADoesntExistsException("" + caId);
        }
        return ca;
    }

    /**
     * Retrieve a DN from a CA's certificate. If a CA info has multiple certificates in its certificate chain, the first
     * one will be used.
     * 
     * @param ca certificate authority info
     * @return the subject DN of the CA certificate in RFC 2253 format.
     * @throws CADoesntExistsException if the CAInfo doesn't have any certificates in its chain
     */
    protected String getCaCertificateSubjectDn(CAInfo ca) throws CADoesntExistsException {
        if (ca.getCertificateChain() == null || !ca.getCertificateChain().iterator().hasNext()) {
            throw new CADoesntExistsException("CA " + ca.getName()
                    + " doesn't have a certificate and shouldn't be configured for revocation checking.");
        }

        // The first chain element is taken as the CA's own certificate. Its RFC 2253 subject DN is
        // the issuer filter used when fetching from Intune.
        return ((X509Certificate) ca.getCertificateChain().iterator().next()).getSubjectX500Principal().getName("RFC2253");
    }
    
    /**
     * Generate IntuneClient; check to see if it is local/peer, instantiate appropriate client 
     * @param authenticationToken AuthenticationToken for local client
     * @param credentials IntuneCredentials to be passsed to local or PeerIntuneClient
     * @param internalKeyBindings InternalKeyBindingMgmtSessionLocal for local client
     * @param cryptoToken CryptoTokenManagementSessionLocal for local client
     * @param certificateStore CertificateStore session for local client
     * @return IntuneClient
     * @throws ServiceExecutionFailedException if there was a problem instantiating an injected class
     */
    protected IntuneClient getIntuneClient(AuthenticationToken authenticationToken, IntuneCredentials credentials, 
            InternalKeyBindingMgmtSessionLocal internalKeyBindings, CryptoTokenManagementSessionLocal cryptoToken,CertificateStoreSessionLocal certificateStore) 
                    throws ServiceExecutionFailedException {
        // The property holds "peerId;bindingId", and a peer ID of -1 selects the local client. For
        // example, "3;12" forwards through peer 3 using binding 12.
        int peerId = parsePeerIdFrom(getRequiredProperty(PEER_AND_BINDING_PROPERTY));
        if (peerId == PeerInfo.LOCAL_PEER_ID) {
            log.debug("Using local Intune client");
            try {
                return new LocalIntuneClient(authenticationToken, credentials, internalKeyBindings, cryptoToken, certificateStore);
            } catch (LocalIntuneClientException e) {
                throw new ServiceExecutionFailedException("Unable to create connection to Intune.", e);
            }
        } else {
            final PeerConnectionSessionLocal peerConnectionSession =
                    new EnterpriseEjbLocalHelper().getEnterpriseEditionEjbLocal(PeerConnectionSessionLocal.class, "peerconnector-ejb");
            for (PeerOutgoingInformation peer : peerConnectionSession.findAll()) {
                if (peer.getId() == peerId) {
                    log.debug(String.format("Forwarding Intune messages to %s (%d - url = %s)", peer.getName(), peer.getId(), peer.getUrl()));
                    final PeerSenderSessionLocal peerSenderSession =
                            new EnterpriseEjbLocalHelper().getEnterpriseEditionEjbLocal(PeerSenderSessionLocal.class, "peerconnector-ejb");
                    return new PeerIntuneClient(credentials, peer, peerSenderSession);
                }
            }
            throw new ServiceExecutionFailedException("Configured peer ID (" + peerId + ") not found");
        }
    }
    
    private int parseBindingIdFrom(String peerIdAndBindingId) {
        // With limit 2, everything after the first ";" is the binding part. Both parts must parse
        // as integers, otherwise Integer.parseInt throws NumberFormatException.
        return Integer.parseInt(peerIdAndBindingId.split(";", 2)[1]);
    }

    private int parsePeerIdFrom(String peerIdAndBindingId) {
        return Integer.parseInt(peerIdAndBindingId.split(";", 2)[0]);
    }
    
    /**
     * Return the configured maximum number of revocation requests to download from Intune in one round
     * @return integer specifying maximum number of requests to be downloaded
     */
    private int getMaxDownloads() {
        // No default applies here, because DEFAULT_MAX_DOWNLOADS only fills the UI form. A missing
        // value reaches Integer.parseInt as null, which throws NumberFormatException.
        return Integer.parseInt((String) properties.get(MAX_DOWNLOADS_PROPERTY));
    }

    /**
     * Perform 'import' process: import 'maxImportCount' requests from Intune, and process them
     * If there were revocations the process is repeated.
     * @param issuerDn issuer associated with the revocations to fetch or empty to fetch for all issuers
     * @param revoker The object to use for performing the actual revocation in VELDENEX.
     * @param maxImportCount The maximum revocations to import in a single iteration.
     * @return The result of the operation.
     */
    protected IntuneRevocationResult revokeFromIntune(IntuneClient client, 
            final CertificateRevoker revoker, final int maxImportCount, Optional<String> issuerDn) {
        int totalRevocations = 0;
        int totalFailedRevocations = 0;
        int revocationsThisRound = 0;
        int failedRevocationsThisRound = 0;
        // Rounds repeat only while the last round had at least one success and returned exactly
        // maxImportCount requests, meaning a full batch. With maxImportCount 500, a round of 497
        // successes and 3 failures fetches again. A round of 120 requests stops, and so does a
        // full round of 500 failures.
        do {
            // Counters are reset at the start of every round so an empty or failed round cannot
            // reuse the previous round's counts in the loop condition.
            failedRevocationsThisRound = 0;
            revocationsThisRound = 0;
            try {
                final Collection<IntuneRestApi.RevocationRequest> revocationRequests = client.getRevocations(maxImportCount, issuerDn);
                if (revocationRequests.size() <= 0) {
                    // In a do-while, continue jumps to the loop condition. With
                    // revocationsThisRound still 0, the loop then ends.
                    continue;
                }
                final Collection<IntuneRestApi.RevocationResult> revocationResults = revoke(revocationRequests, revoker);
                revocationsThisRound = (int) revocationResults.stream()
                        .filter(r -> r.succeeded).count();
                failedRevocationsThisRound = revocationResults.size() - revocationsThisRound;
                totalRevocations += revocationsThisRound;
                totalFailedRevocations += failedRevocationsThisRound;
                try {
                    client.updateRevocationStatus(revocationResults);
                } catch (PeerConnectionSendException | PeerIntuneClientException | LocalIntuneClientException e) {
                    log.error(client.toString() + " failed to update revocation results with Intune.", e);
                    // Totals include the current round, whose revocations were already carried out
                    // in VELDENEX even though Intune was not updated.
                    return IntuneRevocationResult.errorUpdating(e, totalRevocations, totalFailedRevocations);
                }
            } catch (PeerConnectionSendException | PeerIntuneClientException | LocalIntuneClientException e) {
                log.error(client.toString() + " unable to retrieve revocation requests from Intune", e);
                // Counts from earlier successful rounds are not carried in this result.
                return IntuneRevocationResult.errorRetrieving(e);
            }
        } while(revocationsThisRound > 0 && 
                (revocationsThisRound + failedRevocationsThisRound == maxImportCount));
        
        // True when every round was empty, including when the very first fetch returned nothing.
        if (totalRevocations + totalFailedRevocations == 0) {
            log.debug("No pending revocation requests from Intune");
            return IntuneRevocationResult.noPendingRevocations();
        }
        return IntuneRevocationResult.certificatesRevoked(totalRevocations, totalFailedRevocations);
    }
    
    protected IntuneCredentials getIntuneCredentials() throws ServiceExecutionFailedException {
        IntuneCredentials intuneCredentials = new IntuneCredentials(
                getRequiredProperty(APP_ID_PROPERTY), 
                getRequiredProperty(APP_KEY_PROPERTY),
                parseBindingIdFrom(getRequiredProperty(PEER_AND_BINDING_PROPERTY)),
                getRequiredProperty(TENANT_PROPERTY), 
                getRequiredProperty(PROVIDER_NAME_AND_VERSION_PROPERTY)
                );
        
        // Proxy settings apply only when the host is non-blank. The port is then required and must
        // be an integer, and a non-blank user makes the password required as well.
        if (propertyIsSet(PROXY_HOST_PROPERTY) ) {
            if (propertyIsSet(PROXY_USER_PROPERTY)) {
                intuneCredentials.setProxy(
                        getRequiredProperty(PROXY_HOST_PROPERTY), 
                        Integer.parseInt(getRequiredProperty(PROXY_PORT_PROPERTY)), 
                        getRequiredProperty(PROXY_USER_PROPERTY), 
                        getRequiredProperty(PROXY_PASS_PROPERTY));
            } else {
                intuneCredentials.setProxy(
                        getRequiredProperty(PROXY_HOST_PROPERTY), 
                        Integer.parseInt(getRequiredProperty(PROXY_PORT_PROPERTY)));
            }
        }
        
        // Apply optional properties only when they are set
        if (propertyIsSet(INTUNE_APP_ID_PROPERTY)) {
            intuneCredentials.setIntuneAppId(getRequiredProperty(INTUNE_APP_ID_PROPERTY));
        }
        if (propertyIsSet(INTUNE_RESOURCE_URL_PROPERTY)) {
            intuneCredentials.setIntuneResourceUrl(getRequiredProperty(INTUNE_RESOURCE_URL_PROPERTY));
        }
        if (propertyIsSet(GRAPH_API_VERSION_PROPERTY)) {
            intuneCredentials.setGraphApiVersion(getRequiredProperty(GRAPH_API_VERSION_PROPERTY));
        }
        if (propertyIsSet(GRAPH_RESOURCE_URL_PROPERTY)) {
            intuneCredentials.setGraphResourceUrl(getRequiredProperty(GRAPH_RESOURCE_URL_PROPERTY));
        }
        if (propertyIsSet(ACTIVE_DIRECTORY_AUTH_URL_PROPERTY)) {
            intuneCredentials.setActiveDirectoryAuthUrl(getRequiredProperty(ACTIVE_DIRECTORY_AUTH_URL_PROPERTY));
        }
        
        return intuneCredentials;
    }

    private boolean propertyIsSet(String propertyName) {
        String value = properties.getProperty(propertyName, "");
        return !value.trim().isEmpty();
    }

    /**
     * Process a list of revocation requests from Intune using the supplied revoker.
     * 
     * This method does not depend on Azure or any other external APIs and can therefore
     * be unit tested separately.
     *
     * @param revocationRequests Collection of revocation requests as retrieved from Intune.
     * @param revoker  The CertificateRevoker to use
     * @return Collection of RevocationResult objects reflecting the results of the revocation requests.
     */
    protected ArrayList<IntuneRestApi.RevocationResult> revoke(final Collection<IntuneRestApi.RevocationRequest> revocationRequests, final CertificateRevoker revoker) {
        final ArrayList<IntuneRestApi.RevocationResult> revocationResults = new ArrayList<>();
        // Exactly one result is added per request, in request order, for every exception caught
        // below. Intune is then updated with the whole list.
        for(final IntuneRestApi.RevocationRequest revocationRequest : revocationRequests) {
            final String certDesc = toString(revocationRequest);
            try {
                // The Intune serial number is read as hexadecimal; for example "1A2B" becomes
                // 6699. A string that isn't valid hex throws NumberFormatException, which none of
                // the catches below handle.
                revoker.revoke(revocationRequest.issuerName, new BigInteger(revocationRequest.serialNumber, 16));
                revocationResults.add(new IntuneRestApi.RevocationResult(revocationRequest.requestContext));
            } catch (AlreadyRevokedException e) {
                // The certificate is already revoked.  Let's just consider this a success
                log.error("Certificate revocation failed for:" + certDesc + " - " + e.getLocalizedMessage()
                    + ".  Reporting 'already revoked' as success to Intune.", e);
                revocationResults.add(new IntuneRestApi.RevocationResult(revocationRequest.requestContext));
            } catch (NoSuchEndEntityException e) {
                log.error("Certificate revocation failed for:" + certDesc + " - " + e.getLocalizedMessage(), e);
                revocationResults.add(toRevocationResult(revocationRequest, e));
            } catch (ApprovalException e) {
                log.error("Certificate revocation failed for:" + certDesc + " - " + e.getLocalizedMessage(), e);
                revocationResults.add(toRevocationResult(revocationRequest, e));
            } catch (AuthorizationDeniedException e) {
                log.error("Certificate revocation failed for:" + certDesc + " - " + e.getLocalizedMessage(), e);
                revocationResults.add(toRevocationResult(revocationRequest, e));
            } catch (WaitingForApprovalException e) {
                log.error("Certificate revocation failed for:" + certDesc + " - " + e.getLocalizedMessage(), e);
                revocationResults.add(toRevocationResult(revocationRequest, e));
            } catch (RevokeBackDateNotAllowedForProfileException e) {
                log.error("Certificate revocation failed for:" + certDesc + " - " + e.getLocalizedMessage(), e);
                revocationResults.add(toRevocationResult(revocationRequest, e));
            } catch (CADoesntExistsException e) {
                log.error("Certificate revocation failed for:" + certDesc + " - " + e.getLocalizedMessage(), e);
                revocationResults.add(toRevocationResult(revocationRequest, e));
            }
        }
        return revocationResults;
    }

    /**
     * Used as the certificate description in the revocation log messages.
     */
    public static String toString(final IntuneRestApi.RevocationRequest revocationRequest) {
        return "[issuer=" + revocationRequest.issuerName + " serialNumber=" + revocationRequest.serialNumber + "]";
    }

    /**
     * Retrieves the revoker configured for this worker.
     * 
     * Exposed for tests.
     *
     * @param ejbs The ejbs map as passed in the work method.
     * @return The revoker configured for this worker.
     * @throws ServiceExecutionFailedException If no revoker could be created.
     */
    protected CertificateRevoker getRevoker(final Map<Class<?>, Object> ejbs) throws ServiceExecutionFailedException {
    	final EndEntityManagementSessionLocal endEntityManagement = (EndEntityManagementSessionLocal) ejbs.get(EndEntityManagementSessionLocal.class);
    	if (endEntityManagement!=null) {
    		// revokeCert takes the serial number before the issuer, the reverse of
    		// CertificateRevoker.revoke. Every revocation uses the worker's admin token and the
    		// unspecified reason.
    		return (issuer, serialNumber) -> endEntityManagement.revokeCert(admin, serialNumber, issuer, RevokedCertInfo.REVOCATION_REASON_UNSPECIFIED);
    	}
        log.error("No CA accessing EJB found in configuration");
        throw new ServiceExecutionFailedException("No CA connection EJB found");
    }

    private String getRequiredProperty(final String propertyName) throws ServiceExecutionFailedException {
        // Only an absent key counts as missing; a blank value is returned as is. propertyIsSet, by
        // contrast, treats blank as unset.
        final String value = (String) properties.get(propertyName);
        if (value == null) {
            throw new ServiceExecutionFailedException("Required configuration entry " + propertyName + " missing");
        }
        return value;
    }
    
    private IntuneRestApi.RevocationResult toRevocationResult(IntuneRestApi.RevocationRequest certInfo, ApprovalException e) {
        return new IntuneRestApi.RevocationResult(certInfo.requestContext, false, IntuneRestApi.CARequestErrorCodes.AuthenticationException,
                     "Not approved to revoke certificate " + certInfo.serialNumber + " issued by " + certInfo.issuerName + " not found");
    }
    
    private IntuneRestApi.RevocationResult toRevocationResult(IntuneRestApi.RevocationRequest certInfo, AuthorizationDeniedException e) {
        return new IntuneRestApi.RevocationResult(certInfo.requestContext, false, IntuneRestApi.CARequestErrorCodes.AuthenticationException,
                     "Not authorized to revoke certificate " + certInfo.serialNumber + " issued by " + certInfo.issuerName);
    }

    private IntuneRestApi.RevocationResult toRevocationResult(IntuneRestApi.RevocationRequest certInfo, CADoesntExistsException e) {
        return new IntuneRestApi.RevocationResult(certInfo.requestContext, false, IntuneRestApi.CARequestErrorCodes.CertificateNotFoundError,
                     "Issuing CA not found for certificate " + certInfo.serialNumber + " issued by " + certInfo.issuerName);
    }

    private IntuneRestApi.RevocationResult toRevocationResult(IntuneRestApi.RevocationRequest certInfo, NoSuchEndEntityException e) {
        return new IntuneRestApi.RevocationResult(certInfo.requestContext, false, IntuneRestApi.CARequestErrorCodes.CertificateNotFoundError,
                     "Certificate " + certInfo.serialNumber + " issued by " + certInfo.issuerName + " not found");
    }
    
    private IntuneRestApi.RevocationResult toRevocationResult(IntuneRestApi.RevocationRequest certInfo, RevokeBackDateNotAllowedForProfileException e) {
        // Back-dating refusal maps to a non-retryable code. The approval and authorization cases
        // map to AuthenticationException, and missing certificates or CAs map to
        // CertificateNotFoundError.
        return new IntuneRestApi.RevocationResult(certInfo.requestContext, false, IntuneRestApi.CARequestErrorCodes.NonRetryableServiceException,
                     "Revoke back date not allowed for certificate " + certInfo.serialNumber + " issued by " + certInfo.issuerName);
    }
      
    private IntuneRestApi.RevocationResult toRevocationResult(IntuneRestApi.RevocationRequest certInfo, WaitingForApprovalException e) {
        return new IntuneRestApi.RevocationResult(certInfo.requestContext, false, IntuneRestApi.CARequestErrorCodes.AuthenticationException,
                     "Certificate " + certInfo.serialNumber + " issued by " + certInfo.issuerName + " waiting for a revocation approval");
    }
    
    /** 
     * Used to revoke a certificate. 
     * */
    public interface CertificateRevoker {
        /**
         * Revoke the specified certificate
         * @param issuerName The issuer DN of the certificate.
         * @param serialNumber The serial number of the certificate.
         * @throws ApprovalException if a previous similar approval already exists for this action
         * @throws AuthorizationDeniedException  As defined in the EJB API.
         * @throws AlreadyRevokedException if the certificate was already revoked
         * @throws NoSuchEndEntityException if no certificate matching the supplied serialNumber and issuerName
         * @throws WaitingForApprovalException if approval is required and the approval request has been added to the approval queue.
         */
        void revoke(final String issuerName, final BigInteger serialNumber) throws NoSuchEndEntityException, ApprovalException, RevokeBackDateNotAllowedForProfileException, AlreadyRevokedException, CADoesntExistsException, AuthorizationDeniedException, WaitingForApprovalException;
    }
}
