/* Stand-in for the CA server's Azure API and the Azure AD sign-in behind it: hands out unsigned bearer tokens, no network. */
package org.cesecore.azure;

import org.apache.commons.lang3.StringUtils;

/** Signs in with the application's client secret. A blank secret is refused. */
public class AzureClientAndSecretAuthenticator extends AzureAuthenticator {

    private final String clientSecret;

    public AzureClientAndSecretAuthenticator(final String azureLoginUrl, final String tenant, final String clientId, final String clientSecret,
            final HttpClientWithProxySupport httpClient) {
        super(azureLoginUrl, tenant, clientId);
        this.clientSecret = clientSecret;
    }

    @Override
    protected void checkCredentials() throws AzureException {
        if (StringUtils.isBlank(clientSecret)) {
            throw new AzureException("Sign-in refused: no client secret");
        }
    }
}
