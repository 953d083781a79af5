/* Stand-in for the CA server's Azure API and the Azure AD sign-in behind it: hands out unsigned bearer tokens, no network. */
package org.cesecore.azure;

/** The HTTP client through which the sign-in goes; the stand-in sign-in makes no calls. */
public class HttpClientWithProxySupport {

    public static HttpClientWithProxySupport noProxy() {
        return new HttpClientWithProxySupport();
    }
}
