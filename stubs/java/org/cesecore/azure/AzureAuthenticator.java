/* Stand-in for the CA server's Azure API and the Azure AD sign-in behind it: hands out unsigned bearer tokens, no network. */
package org.cesecore.azure;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Signs an application in to Azure AD and hands out bearer tokens for a scope: an unsigned JWT issued by
 * https://sts.windows.net/&lt;tenant&gt;/ for the audience of the scope (the scope less "/.default").
 */
public abstract class AzureAuthenticator {

    /** Lifetime of a token, in seconds. */
    private static final long LIFETIME = 3600;

    private final String tenant;
    private final String clientId;

    public static class BearerToken {
        private final String token;

        BearerToken(final String token) {
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    protected AzureAuthenticator(final String azureLoginUrl, final String tenant, final String clientId) {
        this.tenant = tenant;
        this.clientId = clientId;
    }

    /** @throws AzureException if the application's credentials are refused */
    protected abstract void checkCredentials() throws AzureException;

    @SuppressWarnings("unchecked")
    public BearerToken getBearerTokenForResource(final String scope) throws AzureException {
        checkCredentials();
        final long now = Instant.now().getEpochSecond();
        final JSONObject header = new JSONObject();
        header.put("alg", "none");
        header.put("typ", "JWT");
        final JSONObject claims = new JSONObject();
        claims.put("iss", "https://sts.windows.net/" + tenant + "/");
        claims.put("aud", StringUtils.removeEnd(scope, "/.default"));
        claims.put("appid", clientId);
        claims.put("iat", now);
        claims.put("nbf", now);
        claims.put("exp", now + LIFETIME);
        final Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return new BearerToken(encoder.encodeToString(header.toJSONString().getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(claims.toJSONString().getBytes(StandardCharsets.UTF_8)) + ".");
    }
}
