/* Stand-in for the CA server's Intune client and for Microsoft Intune behind it: an in-memory Intune service, per tenant. */
package org.cesecore.azure;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

/**
 * Client of Intune's certificate revocation API. Intune keeps, per tenant, the pending revocation requests;
 * downloadRevocationRequests gives them out and uploadResults records each result and takes its request off
 * the pending list. Every call signs in first.
 */
public class IntuneRestApi {

    private static final String DEFAULT_INTUNE_RESOURCE_URL = "https://api.manage.microsoft.com/";

    /** Intune's state: pending requests and received results, by tenant. */
    private static final Map<String, List<RevocationRequest>> pending = new ConcurrentHashMap<>();
    /**
     * Intune keeps this state on its own servers, but this stub holds it in static maps in the
     * process, so every instance built for the same tenant reads and changes the same lists until
     * the JVM ends.
     */
    private static final Map<String, List<RevocationResult>> received = new ConcurrentHashMap<>();

    private final String tenant;
    private final AzureAuthenticator authenticator;
    private final String intuneResourceUrl;

    public static class CARequestErrorCodes {
        public static final String CertificateNotFoundError = "CertificateNotFoundError";
        public static final String AuthenticationException = "AuthenticationException";
        public static final String NonRetryableServiceException = "NonRetryableServiceException";
    }

    public static class RevocationRequest {
        public final String requestContext;
        public final String serialNumber;
        public final String issuerName;
        public final String caConfiguration;

        public RevocationRequest(final String requestContext, final String serialNumber, final String issuerName, final String caConfiguration) {
            this.requestContext = requestContext;
            this.serialNumber = serialNumber;
            this.issuerName = issuerName;
            this.caConfiguration = caConfiguration;
        }
    }

    public static class RevocationResult {
        public final String requestContext;
        public final boolean succeeded;
        public final String errorCode;
        public final String errorMessage;

        /** A success. */
        public RevocationResult(final String requestContext) {
            this(requestContext, true, null, null);
        }

        public RevocationResult(final String requestContext, final boolean succeeded, final String errorCode, final String errorMessage) {
            this.requestContext = requestContext;
            this.succeeded = succeeded;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        @Override
        public String toString() {
            return requestContext + " " + (succeeded ? "succeeded" : "failed " + errorCode + ": " + errorMessage);
        }
    }

    public static class Builder {
        private final String tenant;
        private final String appId;
        private String clientSecret;
        private X509Certificate clientCertificate;
        private PrivateKey clientKey;
        private String azureLoginUrl = "https://login.microsoftonline.com/";
        private String intuneResourceUrl = DEFAULT_INTUNE_RESOURCE_URL;

        public Builder(final String tenant, final String appId, final String providerNameAndVersion) {
            this.tenant = tenant;
            this.appId = appId;
        }

        /**
         * The proxy settings are ignored here because this stub makes no network calls, whereas
         * calls to Intune and Azure AD go over HTTP.
         */
        public Builder withProxyHost(final String proxyHost) {
            return this;
        }

        public Builder withProxyPort(final Integer proxyPort) {
            return this;
        }

        public Builder withProxyUser(final String proxyUser) {
            return this;
        }

        public Builder withProxyPassword(final String proxyPassword) {
            return this;
        }

        public Builder withClientSecret(final String clientSecret) {
            this.clientSecret = clientSecret;
            return this;
        }

        public Builder withClientCertificate(final X509Certificate clientCertificate) {
            this.clientCertificate = clientCertificate;
            return this;
        }

        public Builder withClientKey(final PrivateKey clientKey) {
            this.clientKey = clientKey;
            return this;
        }

        public Builder withAzureLoginUrl(final String azureLoginUrl) {
            this.azureLoginUrl = azureLoginUrl;
            return this;
        }

        public Builder withGraphResourceUrl(final String graphResourceUrl) {
            return this;
        }

        public Builder withGraphResourceVersion(final String graphResourceVersion) {
            return this;
        }

        public Builder withIntuneResourceUrl(final String intuneResourceUrl) {
            this.intuneResourceUrl = intuneResourceUrl;
            return this;
        }

        public IntuneRestApi build() {
            final AzureAuthenticator authenticator = clientCertificate != null
                    ? new AzureCertificateAuthenticator(azureLoginUrl, tenant, appId, clientCertificate, clientKey, HttpClientWithProxySupport.noProxy())
                    : new AzureClientAndSecretAuthenticator(azureLoginUrl, tenant, appId, clientSecret, HttpClientWithProxySupport.noProxy());
            return new IntuneRestApi(tenant, authenticator, intuneResourceUrl);
        }
    }

    private IntuneRestApi(final String tenant, final AzureAuthenticator authenticator, final String intuneResourceUrl) {
        this.tenant = tenant;
        this.authenticator = authenticator;
        this.intuneResourceUrl = intuneResourceUrl;
    }

    private void signIn() throws AzureException {
        // No request goes out here: the stub only checks the credentials and discards the bearer
        // token it builds, so any Intune resource URL is accepted.
        authenticator.getBearerTokenForResource(intuneResourceUrl + ".default");
    }

    /** @return at most max pending requests of the issuer (compared as X.500 names), of all issuers when it is null. */
    public Collection<RevocationRequest> downloadRevocationRequests(final int max, final String issuerDn) throws AzureException {
        signIn();
        return pending.getOrDefault(tenant, List.of()).stream()
                .filter(r -> issuerDn == null || new X500Principal(r.issuerName).equals(new X500Principal(issuerDn)))
                .limit(max).collect(Collectors.toList());
    }

    public void uploadResults(final Collection<RevocationResult> results) throws AzureException {
        signIn();
        for (final RevocationResult result : results) {
            received.computeIfAbsent(tenant, t -> new ArrayList<>()).add(result);
            pending.getOrDefault(tenant, new ArrayList<>()).removeIf(r -> r.requestContext.equals(result.requestContext));
        }
    }

    /** Intune's side: a device asks to revoke a certificate. */
    public static void addRevocationRequest(final String tenant, final RevocationRequest request) {
        pending.computeIfAbsent(tenant, t -> new ArrayList<>()).add(request);
    }

    /** Intune's side: the results that the tenant's CA sent, in the order received. */
    public static List<RevocationResult> getReceivedResults(final String tenant) {
        return received.getOrDefault(tenant, List.of());
    }
}
