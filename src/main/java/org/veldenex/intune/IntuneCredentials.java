/*
 * Holds the settings needed to reach the Intune service and turns them into an IntuneRestApi
 * client in toClient: the tenant, the application id, either a client secret or a key binding id,
 * an optional proxy and optional endpoint overrides. The constructor fixes the identity fields.
 * Proxy and endpoint values are set afterwards through setters, and they must be in place before
 * toClient is called, since it reads them only at that moment. Authentication uses the key binding
 * whenever its id differs from PeerInfo.NO_BINDING_ID, and otherwise uses the stored application
 * key.
 */
package org.veldenex.intune;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.cesecore.azure.IntuneRestApi;
import org.cesecore.keybind.KeyBindingNotFoundException;
import org.cesecore.keys.token.CryptoTokenOfflineException;
import org.cesecore.keys.token.KeyAndCertFinder;
import org.veldenex.peer.PeerInfo;

public class IntuneCredentials {
	private final String appId;
	private final String appKey;
	private final int appKeyBindingId;
	private final String tenant;
	private final String providerAndVersion;
	private String proxyHost=null;
	private Integer proxyPort=null;
	private String proxyUser=null;
	private String proxyPassword=null;
	private String intuneAppId=null;
	private String intuneResourceUrl=null;
	private String graphApiVersion=null;
	private String graphResourceUrl=null;
	private String activeDirectoryAuthUrl = null;
	
	/**
	 * Both appKey and appKeyBindingId are kept, and useKeyBinding later decides which one toClient
	 * uses, so a caller relying on the secret passes PeerInfo.NO_BINDING_ID as the binding id.
	 */
	public IntuneCredentials(String appId, String appKey, int appKeyBindingId, String tenant, String providerAndVersion) {
		this.appId=appId;
		this.appKey=appKey;
		this.tenant=tenant;
		this.appKeyBindingId=appKeyBindingId;
		this.providerAndVersion=providerAndVersion;
				
	}
	
	public IntuneRestApi toClient(KeyAndCertFinder keyBindingFinder) throws CryptoTokenOfflineException, KeyBindingNotFoundException {
		IntuneRestApi.Builder builder = new IntuneRestApi.Builder(tenant, appId,  providerAndVersion);
		// Proxy credentials are passed only when host, user and password are all non-null; for
		// example setProxy(host, 8080, user, null) leaves the password null, so only host and port
		// reach the builder.
		if (proxyHost!=null && proxyUser!=null && proxyPassword!=null) {
			builder = builder.withProxyHost(proxyHost).withProxyPort(proxyPort).withProxyUser(proxyUser).withProxyPassword(proxyPassword);
		} else if (proxyHost!=null) {
			builder = builder.withProxyHost(proxyHost).withProxyPort(proxyPort);
		}
		if (useKeyBinding()) { 
			// An unknown binding id becomes a KeyBindingNotFoundException rather than a fallback
			// to the client secret.
			Pair<X509Certificate, PrivateKey> certificateAndKey = keyBindingFinder.find(appKeyBindingId)
					.orElseThrow(()->new KeyBindingNotFoundException("binding id "+appKeyBindingId+ " not found"));
			builder = builder.withClientCertificate(certificateAndKey.getLeft()).withClientKey(certificateAndKey.getRight());
		} else {
			builder = builder.withClientSecret(appKey);
		}
		// Each endpoint override is applied only when non-blank, so null, empty or whitespace-only
		// values leave that setting untouched on the builder.
		if (StringUtils.isNotBlank(this.activeDirectoryAuthUrl)) {
		    builder.withAzureLoginUrl(this.activeDirectoryAuthUrl);
		}
		if (StringUtils.isNotBlank(this.graphResourceUrl)) {
		    builder.withGraphResourceUrl(this.graphResourceUrl);
		}
		if (StringUtils.isNotBlank(this.graphApiVersion)) {
		    builder.withGraphResourceVersion(this.graphApiVersion);
		}
		if (StringUtils.isNotBlank(this.intuneResourceUrl)) {
		    builder.withIntuneResourceUrl(this.intuneResourceUrl);
		}
		
		return builder.build();
	}


	public final String getAppId() {
		return appId;
	}


	public final String getAppKey() {
		return appKey;
	}


	public final int getAppKeyBindingId() {
		return appKeyBindingId;
	}


	public final String getTenant() {
		return tenant;
	}

	public boolean useKeyBinding() {
		return appKeyBindingId!=PeerInfo.NO_BINDING_ID;
	}

	public final String getProviderAndVersion() {
		return providerAndVersion;
	}

	public void setProxy(String proxyHost, int proxyPort, String proxyUser, String proxyPass) {
		this.proxyHost=proxyHost;
		this.proxyPort=proxyPort;
		this.proxyUser=proxyUser;
		this.proxyPassword=proxyPass;
	}
	
	/**
	 * Clearing user and password here makes toClient take the unauthenticated proxy branch even if
	 * an authenticated proxy was set before.
	 */
	public void setProxy(String proxyHost, int proxyPort) {
		this.proxyHost=proxyHost;
		this.proxyPort=proxyPort;
		this.proxyUser=null;
		this.proxyPassword=null;
	}

	public void setIntuneAppId(String intuneAppId) {
		this.intuneAppId=intuneAppId;
		
	}

	public void setIntuneResourceUrl(String intuneResourceUrl) {
		this.intuneResourceUrl=intuneResourceUrl;
		
	}

	public void setGraphApiVersion(String graphApiVersion) {
		this.graphApiVersion=graphApiVersion;
	}

	public void setGraphResourceUrl(String graphResourceUrl) {
		this.graphResourceUrl=graphResourceUrl;
		
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public Integer getProxyPort() {
		return proxyPort;
	}

	public String getProxyUser() {
		return proxyUser;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public final String getIntuneAppId() {
		return intuneAppId;
	}

	public final String getIntuneResourceUrl() {
		return intuneResourceUrl;
	}

	public final String getGraphApiVersion() {
		return graphApiVersion;
	}

	public final String getGraphResourceUrl() {
		return graphResourceUrl;
	}

    public String getActiveDirectoryAuthUrl() {
        return activeDirectoryAuthUrl;
    }

    public void setActiveDirectoryAuthUrl(String activeDirectoryAuthUrl) {
        this.activeDirectoryAuthUrl = activeDirectoryAuthUrl;
    }

}
