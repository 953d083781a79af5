package org.veldenex.keys.token;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Hex;
import org.cesecore.internal.InternalResources;
import org.cesecore.keys.token.BaseCryptoToken;
import org.cesecore.keys.token.CryptoTokenAuthenticationFailedException;
import org.cesecore.keys.token.CryptoTokenOfflineException;
import org.cesecore.keys.token.KeyAliasesCache;
import org.cesecore.keys.token.KeyGenParams;
import org.cesecore.keys.token.p11.exception.NoSuchSlotException;
import org.cesecore.keys.util.KeyTools;
import org.cesecore.util.Base64;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Crypto token that keeps it private keys in AWS KMS
 * 
 */
public class AWSKMSCryptoToken extends BaseCryptoToken {

	private static final long serialVersionUID = 7719014139640717867L;

	private static final Logger log = Logger.getLogger(AWSKMSCryptoToken.class);

	private static final InternalResources intres = InternalResources.getInstance();

	/** Previously signed authorization header, re-used while it has not expired. **/
	private String authorizationHeader = null;

	/** Keeps track of when the signed authorizationHeader expires **/
	private long authorizationHeaderExpire = System.currentTimeMillis();

	/** The AWS Secret Access Key, the one and only authorization way we currently have in AWS KMS */
	private char[] accessSecretKey;

	/** Token status, 1 when active and 2 when offline. **/
	private int status = 2;

	/** HTTP client we use */
	private CloseableHttpClient httpClient;

	/** Cache of the key aliases and their public keys. */
	private KeyAliasesCache aliasCache = new KeyAliasesCache();

	/** Dummy public key put in the alias cache until the real public key of an alias has been read from AWS KMS.
	 * 
	 */
	private static volatile PublicKey ecPublicDummyKey = null;

	/**
	 * Lets use this publickey with an P-256 curve.
	 */
	private static final byte[] ecPublicKeyBytes = Base64
			.decode("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEAnXBeTH4xcl2c8VBZqtfgCTa+5scwV+deHQeaRJQuM5DBYfee9TQn+mvBfYPCTbKEnMGeoYq+BpLCBYgaqV6hw=="
					.getBytes());

	/**
	 * 
	 * @return a cached PublickKey instance
	 */
	private static final PublicKey getDummyCacheKey() {
		// This is double-checked initialisation. The volatile field makes the parsed key visible
		// to other threads, and the static byte array serves only as the lock object.
		if (ecPublicDummyKey == null) {
			synchronized (ecPublicKeyBytes) {
				if (ecPublicDummyKey == null) {
					ecPublicDummyKey = KeyTools.getPublicKeyFromBytes(ecPublicKeyBytes);
				}
			}
		}
		return ecPublicDummyKey;
	}

	/** 
	 * @return the AWS KMS cloud region, from the kmsRegion property, for example eu-west-1
	 */
	private String getKMSRegion() {
		return getProperties().getProperty("kmsRegion");
	}

	/** 
	 * @return the AWS KMS Access Key ID, from the kmsSignInAccessKeyID property 
	 */
	private String getKMSAccessKeyID() {
		return getProperties().getProperty("kmsSignInAccessKeyID");
	}

	/**
	 * 
	 * @return the AWS KMS host name, from the region, for example kms.eu-west-1.amazonaws.com or kms.us-gov-west-1.amazonaws.com
	 */
	private String getKMSHost() {
		return "kms." + getKMSRegion() + ".amazonaws.com";
	}

	/** 
	 * @return the AWS KMS URL, for example https://kms.eu-west-1.amazonaws.com, or https://kms.us-gov-west-1.amazonaws.com 
	 */
	private String getKMSURL() {
		return "https://" + getKMSHost();
	}

	/**
	 * Get the JCE provider name to use.
	 * @return Name of signature JCE provider used.
	 */
	private static String getAWSKMSProviderName(int id) {
		return "AWSKMSProvider-" + id;
	}

	/**
	 * Restricting aliases to these characters also means they can be placed inside the hand-built
	 * JSON strings without escaping quotes or backslashes.
	 */
	private final static Pattern aliasPattern = Pattern.compile("^[a-zA-Z0-9/_-]+$");

	private static void checkAliasName(final String alias) throws IllegalArgumentException {
		if (!aliasPattern.matcher(alias).matches()) {
			throw new IllegalArgumentException(
					"AWS KMS only supports numbers, letters and the characters '-_/' in alias names. Invalid name: " + alias);
		}
	}

	@Override
	public void init(Properties properties, byte[] data, int id) throws CryptoTokenOfflineException, NoSuchSlotException {
		HttpClientBuilder clientBuilder = HttpClientBuilder.create();
		// Socket, connect and pool-lease timeouts are all 10 seconds.
		RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(10000).setConnectTimeout(10000).setConnectionRequestTimeout(10000)
				.build();
		clientBuilder.setDefaultRequestConfig(requestConfig);
		httpClient = clientBuilder.build();

		// Properties must be set before the region and access key id getters are used.
		setProperties(properties);
		log.info("Initializing AWS KMS: Region=" + getKMSRegion() + ", accessKeyID=" + getKMSAccessKeyID());
		init(properties, false, id);

		// Providers are registered per token id. An existing one with that name is removed first,
		// because Security.addProvider does nothing when the name is already installed, and
		// re-init would otherwise keep the old instance.
		Provider sigProvider = Security.getProvider(getAWSKMSProviderName(id));
		if (sigProvider != null) {
			Security.removeProvider(getAWSKMSProviderName(id));
		}
		sigProvider = new AWSKMSProvider(getAWSKMSProviderName(id));
		log.info("Adding AWS KMS signature provider with name: " + sigProvider.getName());
		Security.addProvider(sigProvider);
		setJCAProvider(sigProvider);
		// Auto activate the HSM if pin is available
		final String autoPwd = BaseCryptoToken.getAutoActivatePin(properties);
		try {
			if (StringUtils.isNotEmpty(autoPwd)) {
				this.activate(autoPwd.toCharArray());
			}
		} catch (CryptoTokenAuthenticationFailedException e) {
			throw new CryptoTokenOfflineException(e);
		}
	}

	@Override
	public int getTokenStatus() {
		return this.status;
	}

	@Override
	public List<String> getAliases() throws CryptoTokenOfflineException {
		if (log.isDebugEnabled()) {
			log.debug("getAliases called for crypto token: " + getId() + ", " + getTokenName() + ", " + getKMSRegion() + ", " + authorizationHeader);
		}
		checkTokenActivated();
		// Use the cache if it is up to date and has content
		if (!aliasCache.shouldCheckForUpdates(0) && !aliasCache.getAllNames().isEmpty()) {
			status = 1;
			return new ArrayList<String>(aliasCache.getAllNames());
		}
		if (log.isDebugEnabled()) {
			log.debug("Cache is expired or empty, re-reading aliases: " + aliasCache.getAllNames().size());
		}
		// Cache expired, or empty, read everything again
		String amztarget = "TrentService.ListAliases";
		String payload = "{}";
		try (CloseableHttpResponse response = makeRESTCall(amztarget, payload)) {
			if (log.isDebugEnabled()) {
				log.debug("getAliases response code: " + response.getStatusLine().getStatusCode());
			}
			Header h = response.getFirstHeader("Content-Type");
			if (h == null || !StringUtils.startsWithIgnoreCase(h.getValue(), "application/x-amz-json")) {
				// Every failure path flushes the cache and marks the token offline (status 2)
				// before throwing.
				aliasCache.flush();
				status = 2;
				throw new CryptoTokenOfflineException("Response to listAliases API call is not application/x-amz-json: " + response.toString());
			}
			InputStream is = response.getEntity().getContent();
			if (is == null) {
				aliasCache.flush();
				status = 2;
				throw new CryptoTokenOfflineException(
						"Unsuccesful call to ListAliases, response code=" + response.getStatusLine().getStatusCode() + ". Response is null.");
			}
			String json = IOUtils.toString(is, StandardCharsets.UTF_8);
			if (log.isDebugEnabled()) {
				log.debug("getAliases JSON response: " + json);
			}
			JSONParser jsonParser = new JSONParser();
			JSONObject parse = (JSONObject) jsonParser.parse(json);
			if (parse == null) {
				aliasCache.flush();
				status = 2;
				throw new CryptoTokenOfflineException("Unsuccesful call to ListAliases, response code=" + response.getStatusLine().getStatusCode()
						+ ". Failed to parse JSON: " + json);
			}
			// The status is checked after parsing so that the KMS error message can be included in
			// the exception.
			if (response.getStatusLine().getStatusCode() != 200) {
				aliasCache.flush();
				status = 2;
				String message = (String) parse.get("message");
				throw new CryptoTokenOfflineException(
						"Can not list keys, response code is " + response.getStatusLine().getStatusCode() + ": " + message);
			}
			JSONArray aliases = (JSONArray) parse.get("Aliases");
			// Response, we have some aliases, we will have a new cache
			if (aliases != null) {
				KeyAliasesCache newCache = new KeyAliasesCache();
				for (Object o : aliases) {
					JSONObject aliasEntry = (JSONObject) o;
					String name = (String) aliasEntry.get("AliasName");
					if (name != null) {
						// The name is typically "alias/test" or "alias/aws/ssm", throw away the first one and the 'alias/aws' ones
						if (StringUtils.startsWith(name, "alias/aws")) {
							log.debug("Ignoring AWS internal usage key with alias: " + name);
							continue;
						}
						// Everything after the first slash is the alias, for example alias/test
						// becomes test and alias/a/b becomes a/b.
						int firstIndex = name.indexOf("/");
						if (firstIndex > -1 && firstIndex < name.length()) {
							String alias = name.substring(firstIndex + 1);
							// If we already know the public key for this entry we just copy it further on
							PublicKey oldKey = aliasCache.getEntry(alias.hashCode());
							if (oldKey != null) {
								if (log.isDebugEnabled()) {
									log.debug("Adding alias to cache with existing public key: '" + alias);
								}
								newCache.updateWith(alias.hashCode(), alias.hashCode(), alias, oldKey);
							} else {
								if (log.isDebugEnabled()) {
									log.debug("Adding alias to cache wit dummy public key: '" + alias);
								}
								newCache.updateWith(alias.hashCode(), alias.hashCode(), alias, getDummyCacheKey());
							}
						}
					}
				}
				// The new cache is filled completely and only then swapped in, so concurrent
				// readers see either the old list or the new one.
				newCache.updateCacheTimeStamp();
				aliasCache = newCache;
			} else {
				// A response without an Aliases array empties the cache, but the token still ends
				// up active.
				aliasCache.flush();
				if (log.isDebugEnabled()) {
					log.debug("No key aliases in keyring");
				}
			}
		} catch (IOException | ParseException | CryptoTokenAuthenticationFailedException e) {
			aliasCache.flush();
			status = 2;
			throw new CryptoTokenOfflineException(e.getMessage(), e);
		}
		status = 1;
		return new ArrayList<String>(aliasCache.getAllNames());
	}

	@Override
	public void activate(char[] authCode) throws CryptoTokenOfflineException, CryptoTokenAuthenticationFailedException {
		// The secret must be stored first, because checkTokenActivated and the request signing
		// both read it. The local header derivation checks that signing works, and the ListAliases
		// call in getAliases is what proves the credentials against KMS. Any failure deactivates,
		// which wipes the secret again.
		accessSecretKey = authCode;
		try {
			log.info("Activating AWS Crypto Token, and listing aliases");
			// Try to make a simple call to validate activation code
			LocalDateTime ldt = LocalDateTime.ofInstant(Instant.now(), ZoneId.of("UTC"));
			String amzdate = ldt.format(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'"));
			String amztarget = "TrentService.ListAliases";
			String payload = "{}";
			// The signing key derived from any earlier secret is discarded.
			currentKey = null;
			getAuthorizationHeader(amzdate, amztarget, payload);
			getAliases();
		} catch (CryptoTokenOfflineException | CryptoTokenAuthenticationFailedException e) {
			this.deactivate();
			throw e;
		}
	}

	@Override
	public void deactivate() {
		log.debug(">deactivate");
		reset();
		status = 2;
	}

	@Override
	public void reset() {
		log.debug(">reset");
		accessSecretKey = null;
		authorizationHeader = null;
		currentKey = null;
		aliasCache.flush();
	}

	@Override
	public void deleteEntry(String alias)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, CryptoTokenOfflineException {
		if (StringUtils.isNotEmpty(alias)) {
			checkTokenActivated();
			checkAliasName(alias);
			Map<String, Integer> nameToId = aliasCache.getNameToIdMap();
			// The alias must already be in the cache, so getAliases has to have listed it before
			// it can be deleted.
			Integer id = nameToId.get(alias);
			if (id == null) {
				throw new KeyStoreException("Key with alias '" + alias + "', does not have an ID in our cache");
			}
			// ScheduleKeyDeletion takes a key id, not an alias, so GetPublicKey is called first to
			// resolve the alias to the KeyId.
			StringBuilder payload = new StringBuilder().append("{").append("\"GrantTokens\": []").append(",").append("\"KeyId\": ").append("\"")
					.append("alias/").append(alias).append("\"").append("}");
			try (CloseableHttpResponse response = makeRESTCall("TrentService.GetPublicKey", payload.toString())) {
				InputStream is = response.getEntity().getContent();
				String json = IOUtils.toString(is, StandardCharsets.UTF_8);
				JSONParser jsonParser = new JSONParser();
				JSONObject parse = (JSONObject) jsonParser.parse(json);
				// Key not found, so we're done
				if (response.getStatusLine().getStatusCode() != 200) {
					if (log.isDebugEnabled()) {
						log.debug("GetPublicKey (deleteKey) error JSON response: " + json);
					}
					String message = (String) parse.get("message");
					if (log.isDebugEnabled()) {
						log.debug("No key found with alias: " + alias + ", not doing anything. Status code: " + response.getStatusLine().getStatusCode()
								+ ". Error message: " + message);
					}
					return;
				}
				if (log.isDebugEnabled()) {
					log.debug("Get public key (deleteKey) success JSON response: " + json);
				}
				String keyId = (String) parse.get("KeyId");
				if (keyId == null) {
					log.info("No keyId field found in public key with alias: " + alias + ". Ignoring delete.\n" + parse);
					return;
				}
				// Use the keyId to schedule for deletion
				StringBuilder delPayload = new StringBuilder().append("{").append("\"KeyId\": ").append("\"").append(keyId).append("\"").append(",")
						.append("\"PendingWindowInDays\":7").append("}");
				try (CloseableHttpResponse delResponse = makeRESTCall("TrentService.ScheduleKeyDeletion", delPayload.toString())) {
					InputStream delIs = delResponse.getEntity().getContent();
					String delJson = IOUtils.toString(delIs, StandardCharsets.UTF_8);
					if (delResponse.getStatusLine().getStatusCode() != 200) {
						if (log.isDebugEnabled()) {
							log.debug("ScheduleKeyDeletion error JSON response: " + delJson);
						}
						throw new CryptoTokenOfflineException("AWS KMS Crypto Token key schedule for deletion failed, JSON response: " + delJson);
					}
					if (log.isDebugEnabled()) {
						log.debug("Key scheduled for deletion success JSON response: " + delJson);
					}
					// Finally remove the key from cache so we don't have to read all public keys again
					aliasCache.removeEntry(id);
				} catch (CryptoTokenAuthenticationFailedException e) {
					throw new CryptoTokenOfflineException(e);
				}
			} catch (CryptoTokenAuthenticationFailedException | ParseException e) {
				throw new CryptoTokenOfflineException(e);
			}
			final String msg = intres.getLocalizedMessage("token.deleteentry", alias, this.getId());
			log.info(msg);
		} else {
			log.info("Trying to delete keystore entry with empty alias.");
		}
	}

	@Override
	public void generateKeyPair(final KeyGenParams keyGenParams, String alias) throws InvalidAlgorithmParameterException, CryptoTokenOfflineException {
		generateKeyPair(keyGenParams.getKeySpecification(), alias);
	}

	@Override
	public void generateKeyPair(String keySpec, String alias) throws InvalidAlgorithmParameterException, CryptoTokenOfflineException {
		if (log.isDebugEnabled()) {
			log.debug(">generateKeyPair(keyspec): " + keySpec + ", " + alias);
		}
		if (StringUtils.isNotEmpty(alias)) {
			checkTokenActivated();
			checkAliasName(alias);
			String keytype;
			// A numeric spec is taken as an RSA size, for example 2048 becomes RSA_2048. The size
			// itself is checked only by KMS.
			if (NumberUtils.isNumber(keySpec)) {
				keytype = "RSA_" + keySpec;
				if (log.isDebugEnabled()) {
					log.debug("RSA keyspec is: " + keySpec + ", and AWS KMS type is " + keytype);
				}
			} else {
				switch (keySpec) {
				case "prime256v1":
				case "secp256r1":
				case "P-256":
					keytype = "ECC_NIST_P256";
					break;
				case "prime384v1":
				case "secp384r1":
				case "P-384":
					keytype = "ECC_NIST_P384";
					break;
				case "prime521v1":
				case "secp521r1":
				case "P-521":
					keytype = "ECC_NIST_P521";
					break;
				default:
					throw new InvalidAlgorithmParameterException(
							"EC curve " + keySpec + " is not a valid curve for AWS KMS, P-256, P-384 and P-521 is allowed.");
				}
				if (log.isDebugEnabled()) {
					log.debug("EC keyspec is: " + keySpec + ", and AWS KMS type is " + keytype);
				}
			}
			// Keys are created for signing only. Their KeyUsage is SIGN_VERIFY.
			StringBuilder payload = new StringBuilder().append("{").append("\"CustomerMasterKeySpec\": ").append("\"").append(keytype).append("\"")
					.append(",").append("\"KeyUsage\":\"SIGN_VERIFY\"").append("}");
			try (CloseableHttpResponse response = makeRESTCall("TrentService.CreateKey", payload.toString())) {
				InputStream is = response.getEntity().getContent();
				String json = IOUtils.toString(is, StandardCharsets.UTF_8);
				if (response.getStatusLine().getStatusCode() != 200) {
					if (log.isDebugEnabled()) {
						log.debug("CreateKey error JSON response: " + json);
					}
					JSONParser jsonParser = new JSONParser();
					JSONObject parse = (JSONObject) jsonParser.parse(json);
					String message = json;
					if (parse != null) {
						message = (String) parse.get("message");
					}
					throw new CryptoTokenOfflineException("AWS KMS Crypto Token key creation failed, JSON response: " + message);
				}
				if (log.isDebugEnabled()) {
					log.debug("CreateKey success JSON response: " + json);
				}
				// { "KeyMetadata": { "KeyId": "key-12345", "Description": "", "Enabled": true, "KeyUsage": "ENCRYPT_DECRYPT", "KeyState": "Enabled",
				// "CreationDate": 1.555944683025E9, "Arn": "arn:aws:kms:eu-west-1:123456789012:key/key-12345", "AWSAccountId": "123456789012",
				// "Origin": "AWS_KMS" } }
				// We must get the KeyId (one) from the JSON response, and then create the Alias on it to use it.
				JSONParser keyidParser = new JSONParser();
				JSONObject keyidparse = (JSONObject) keyidParser.parse(json);
				JSONObject keyMetadata = (JSONObject) keyidparse.get("KeyMetadata");
				String keyId = (String) keyMetadata.get("KeyId");
				// Once CreateKey has succeeded, failing to read the KeyId or to create the alias
				// leaves a key in KMS that no alias points to.
				if (keyId == null) {
					final String msg = "Created key, but could not get the KeyId from the response JSON, bailing out, this key will be orphaned: "
							+ json;
					log.error(msg);
					throw new InvalidAlgorithmParameterException(msg);
				}
				// Create a new alias for the key
				StringBuilder aliasPayload = new StringBuilder().append("{").append("\"AliasName\": ").append("\"alias/").append(alias).append("\"")
						.append(",").append("\"TargetKeyId\":\"" + keyId + "\"").append("}");
				try (CloseableHttpResponse aliasResponse = makeRESTCall("TrentService.CreateAlias", aliasPayload.toString())) {
					InputStream aliasIs = aliasResponse.getEntity().getContent();
					String aliasJson = IOUtils.toString(aliasIs, StandardCharsets.UTF_8);
					if (aliasResponse.getStatusLine().getStatusCode() != 200) {
						if (log.isDebugEnabled()) {
							log.debug("CreateAlias error JSON response: " + aliasJson);
						}
						JSONParser jsonParser = new JSONParser();
						JSONObject parse = (JSONObject) jsonParser.parse(aliasJson);
						String message = aliasJson;
						if (parse != null) {
							message = (String) parse.get("message");
						}
						throw new CryptoTokenOfflineException("AWS KMS Crypto Token key alias creation failed: " + message);
					}
					if (log.isDebugEnabled()) {
						log.debug("CreateAlias success JSON response: " + aliasJson);
					}
				}
				// We have updated the alias cache, it should be refreshed if anyone is interested.
				aliasCache.flush();
			} catch (CryptoTokenAuthenticationFailedException | IOException | ParseException e) {
				throw new CryptoTokenOfflineException("Error generating key: ", e);
			}
		} else {
			log.info("Trying to generate keys with empty alias, doing nothing.");
		}
	}

	@Override
	public void generateKeyPair(AlgorithmParameterSpec spec, String alias)
			throws InvalidAlgorithmParameterException, CertificateException, IOException, CryptoTokenOfflineException {
		log.debug(">generateKeyPair: AlgorithmParameterSpec");
		if (StringUtils.isNotEmpty(alias)) {
			throw new InvalidAlgorithmParameterException("AWS KMS key generation with AlgorithmParameterSpec is not implemented");
		}
		log.info("Trying to generate keys with empty alias, doing nothing.");
	}

	@Override
	public void generateKey(String algorithm, int keysize, String alias)
			throws NoSuchAlgorithmException, NoSuchProviderException, KeyStoreException, CryptoTokenOfflineException {
		if (log.isDebugEnabled()) {
			log.debug("Generate key, " + algorithm + ", " + keysize + ", " + alias);
		}
		if (StringUtils.isNotEmpty(alias)) {
			throw new NoSuchAlgorithmException("AWS KMS key generation with only keysize is not implemented");
		}
		log.info("Trying to generate keys with empty alias, doing nothing.");

	}

	@Override
	public byte[] getTokenData() {
		// We have no token data, since AWS KMS is operated as a Cloud Service.
		return null;
	}

	@Override
	public boolean permitExtractablePrivateKeyForTest() {
		// This method is required for tests to work
		return doPermitExtractablePrivateKey();
	}

	@Override
	public void setTokenName(String tokenName) {
		super.setTokenName(tokenName);
	}

	@Override
	public boolean isAliasUsed(String alias) {
		Set<String> names = aliasCache.getAllNames();
		if (!names.isEmpty()) {
			boolean ret = names.contains(alias);
			if (log.isDebugEnabled()) {
				log.debug("isAliasUsed: " + ret);
			}
			return ret;
		} else {
			log.debug("isAliasUsed: no aliases exists, returning false");
			return false;
		}
	}

	@Override
	/** Returns the private key with the given alias.
	 *
	 * @param alias The alias for the key in the key store
	 * @return PrivateKey referring to the key in AWS KMS
	 * @throws CryptoTokenOfflineException if there is no keypair for the given alias
	 */
	public PrivateKey getPrivateKey(final String alias) throws CryptoTokenOfflineException {
		final PublicKey pubK = getPublicKey(alias);
		if (pubK == null) {
			log.warn(intres.getLocalizedMessage("token.noprivate", alias));
			final String msg = intres.getLocalizedMessage("token.errornosuchkey", alias);
			throw new CryptoTokenOfflineException(msg);
		}
		if (log.isDebugEnabled()) {
			log.debug("getPrivateKey: " + alias);
		}
		// The returned private key is only a handle naming the alias. Signing is done in KMS
		// through the token's provider.
		return AWSKMSProvider.KMSPrivateKey.getInstance(alias, pubK.getAlgorithm(), this, pubK);
	}

	@Override
	public PublicKey getPublicKey(String alias) throws CryptoTokenOfflineException {
		if (StringUtils.isEmpty(alias)) {
			return null;
		}
		checkTokenActivated();
		checkAliasName(alias);
		// An entry equal to the dummy key means the real key was never read, so it is fetched even
		// when the cache is fresh.
		if (!aliasCache.shouldCheckForUpdates(alias.hashCode()) && !aliasCache.getEntry(alias.hashCode()).equals(getDummyCacheKey())) {
			if (log.isDebugEnabled()) {
				log.debug("Getting public key from cache for alias " + alias);
			}
			return aliasCache.getEntry(alias.hashCode());
		}
		// Cache expired, or empty, read the key again from AWS
		if (log.isDebugEnabled()) {
			log.debug("Looking for public key with alias " + alias + ", and cache is expired or filled with dummyCacheKey. Will try to read it from AWS KMS.");
		}
		StringBuilder payload = new StringBuilder().append("{").append("\"GrantTokens\": []").append(",").append("\"KeyId\": ").append("\"")
				.append("alias/").append(alias).append("\"").append("}");
		try (CloseableHttpResponse response = makeRESTCall("TrentService.GetPublicKey", payload.toString())) {
			//	{ "KeyId": "key-12345", "PublicKey": "...", "CustomerMasterKeySpec": "RSA_4096", "KeyUsage": "ENCRYPT_DECRYPT", 
			//	   "EncryptionAlgorithms": [ "RSAES_OAEP_SHA_1", "RSAES_OAEP_SHA_256" ] }			
			InputStream is = response.getEntity().getContent();
			int statusCode = response.getStatusLine().getStatusCode();
			String json = null;
			if (is == null) {
				log.info("No content returned for get public key for alias: " + alias + ", status code: " + statusCode
						+ ". Returning null as public key (we can't find it).");
				return null;
			}
			json = IOUtils.toString(is, StandardCharsets.UTF_8);
			if (log.isDebugEnabled()) {
				log.debug("getPublicKey JSON response: " + json);
			}
			if (json == null) {
				log.info("No JSON content returned for alias: " + alias + ", status code: " + statusCode
						+ ". Unknown error state from AWS KMS. Returning null as public key (we can't find it)");
				return null;
			}
			JSONParser jsonParser = new JSONParser();
			JSONObject parse = (JSONObject) jsonParser.parse(json);
			// KMS uses 400 for non-transient errors such as a missing key. This, and any other
			// non-200, yields null, which getPrivateKey turns into an exception.
			if (statusCode == 400) {
				// 400 from AWS means that the error is non-transient, for example that the key does not exist
				String message = (String) parse.get("message");
				log.debug("No public key found (HTTP 400 returned) with alias: " + alias + ". Error message: " + message);
				return null;
			}
			if (response.getStatusLine().getStatusCode() != 200) {
				// Anything else than 200 is an error
				String message = (String) parse.get("message");
				log.info("Call to get public key with alias " + alias + " returns error: " + statusCode
						+ ". Returning null as public key (we can't find it). Message: " + message);
				return null;
			}
			String key = (String) parse.get("PublicKey");
			if (key == null) {
				log.info("No key bytes (PublicKey field) found in public key with alias: " + alias + ".\n" + parse);
				return null;
			}
			// The PublicKey field is the base64 of the encoded public key, which KeyTools parses.
			byte[] keyBytes = Base64.decode(key.getBytes(StandardCharsets.UTF_8));
			if (keyBytes == null) {
				return null;
			}
			PublicKey pKey = KeyTools.getPublicKeyFromBytes(keyBytes);
			// Update the cache with the new entry
			aliasCache.removeEntry(alias.hashCode());
			aliasCache.updateWith(alias.hashCode(), alias.hashCode(), alias, pKey);
			return pKey;
		} catch (CryptoTokenAuthenticationFailedException | IOException | ParseException e) {
			throw new CryptoTokenOfflineException(e);
		}
	}

	// Helper methods from here on

	/**
	 * 
	 * @throws CryptoTokenOfflineException if the token has not been activated
	 */
	private void checkTokenActivated() throws CryptoTokenOfflineException {
		// A token counts as active exactly when a secret access key is held.
		if (accessSecretKey == null) {
			throw new CryptoTokenOfflineException("Crypto Token '" + getTokenName() + "' is not active");
		}
	}

	/**
	 * Makes a REST API call to AWS KMS
	 * 
	 * @param amztarget The x-amx-target header, for example "TrentService.ListKeys"
	 * @param payload The JSON string payload to send, for example {}
	 * @return the HTTP response based in the request
	 * @throws CryptoTokenAuthenticationFailedException if we can't authenticate to AWS KMS
	 * @throws CryptoTokenOfflineException  for all other errors
	 * @throws UnsupportedEncodingException if the payload can not be encoded
	 */
	CloseableHttpResponse makeRESTCall(String amztarget, String payload)
			throws CryptoTokenAuthenticationFailedException, CryptoTokenOfflineException, UnsupportedEncodingException {
		HttpPost request = new HttpPost(getKMSURL());
		request.setHeader("content-type", "application/x-amz-json-1.1");
		request.setHeader("host", getKMSHost());
		// amzdate is computed once per call. Every retry sends the same X-Amz-Date and a header
		// signed over it.
		LocalDateTime ldt = LocalDateTime.ofInstant(Instant.now(), ZoneId.of("UTC"));
		String amzdate = ldt.format(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'"));
		request.setHeader("X-Amz-Date", amzdate);
		request.setHeader("X-Amz-Target", amztarget);
		// Create the payload if we have any
		request.setEntity(new StringEntity(payload));
		if (log.isDebugEnabled()) {
			log.debug("Request target: " + amztarget);
			log.debug("Request payload: " + payload);
		}
		final int MAX_WAIT_INTERVAL = 1500;
		final int MAX_RETRIES = 10;
		boolean retry = false;
		int retries = 0;
		int retriesNotFound = 0;
		CloseableHttpResponse resp = null;
		do {
			retry = false;
			try {
				resp = performRequest(request, getAuthorizationHeader(amzdate, amztarget, payload));
				int statusCode = resp.getStatusLine().getStatusCode();
				// On HTTP 400 we parse the JSON to see what the error is.
				// There are two special cases that are handled:
				// 1. there is throttling and so we wait and retry
				// 2. a NotFound exception, which is retried once
				if (statusCode == HttpStatus.SC_BAD_REQUEST) {
					// We want to be able to read the response twice in case of throttling
					BufferedHttpEntity wrapper = new BufferedHttpEntity(resp.getEntity());
					InputStream is = wrapper.getContent();
					String json = null;
					if (is != null) {
						json = IOUtils.toString(is, StandardCharsets.UTF_8);
					}
					JSONParser jsonParser = new JSONParser();
					JSONObject parse = (JSONObject) jsonParser.parse(json);
					String type = (String) parse.get("__type");
					if (StringUtils.equals(type, "ThrottlingException")) {
						// Only throttling advances retries, which also ends the loop at
						// MAX_RETRIES. The waits are 100, 200, 400 and 800 ms, and from the fifth
						// throttle on 1600 ms or more is capped to 1500 ms.
						long waitTime = Math.min(getWaitTimeExp(retries++), MAX_WAIT_INTERVAL);
						if (log.isDebugEnabled()) {
							log.debug("We were throttled by AWS KMS, backing off and retrying, waitTime: " + waitTime);
						}
						retry = true;
						Thread.sleep(waitTime);
					} else if (StringUtils.equals("NotFoundException", type) && retriesNotFound == 0) {
						long waitTime = Math.min(getWaitTimeExp(retriesNotFound++), MAX_WAIT_INTERVAL);
						if (log.isDebugEnabled()) {
							log.debug("Got a HTTP 400 NotFoundException, retrying once, waitTime: " + waitTime);
						}
						retry = true;
						Thread.sleep(waitTime);
					} else {
						if (log.isDebugEnabled()) {
							log.debug("Got a HTTP 400, but it was not throttling, no retries being made: " + type);
							log.debug("JSON: " + parse);
						}
						// We did not do any retry, so put back a synchronous readable version
						resp.setEntity(wrapper);
					}
				}
			} catch (IOException | ParseException e) {
				log.warn("Exception trying to parse AWS KMS response, crypto token offline: ", e);
				throw new CryptoTokenOfflineException(e);
			} catch (InterruptedException e) {
				log.warn("InterruptedException while waiting for AWS KMS throttling, crypto token offline: ", e);
				throw new CryptoTokenOfflineException(e);
			} finally {
				// In case we will retry, we want to release the connection back to the connection manager to be able to reuse the connection
				if (retry) {
					try {
						resp.close();
					} catch (IOException e) {
					}
				}
			}
		} while (retry && retries < MAX_RETRIES);
		return resp;
	}

	private static long getWaitTimeExp(int retryCount) {
		// Exponential backoff: 2^retryCount * 100 ms, i.e. 100ms, 200ms, 400ms, etc.
		return (long) Math.pow(2, retryCount) * 100L;
	}

	/**
	 * Makes an AWS KMS REST API request with the given authorizatoinHeader.
	 * 
	 * @param request The HTTP request in progress.
	 * @param authorizationHeader The authorization header to use with AWS KMS.
	 * @return the HTTP response based on the request.
	 * @throws CryptoTokenAuthenticationFailedException if the token could not be authenticated to AWS KMS
	 * @throws CryptoTokenOfflineException for all other errors
	 */
	private CloseableHttpResponse performRequest(HttpRequestBase request, String authorizationHeader)
			throws CryptoTokenAuthenticationFailedException, CryptoTokenOfflineException {
		// Add authorization header
		request.setHeader(HttpHeaders.AUTHORIZATION, authorizationHeader);
		if (log.isDebugEnabled()) {
			Header[] headers = request.getHeaders(HttpHeaders.AUTHORIZATION);
			log.debug("Autorization: " + (headers != null && headers.length > 0 ? headers[0].getValue() : "null"));
			log.debug("Request: " + request.toString());
		}
		try {
			CloseableHttpResponse response = httpClient.execute(request);
			if (log.isDebugEnabled()) {
				log.debug("Status code for request is: " + response.getStatusLine().getStatusCode());
				log.debug("Response.toString: " + response.toString());
				Header h = response.getFirstHeader("Content-Type");
				log.debug("Content-Type Header: " + h);
			}
			int requestStatusCode = response.getStatusLine().getStatusCode();

			// A 401 is not retried and surfaces as an authentication failure. All other status
			// codes are returned to the caller to interpret.
			if (requestStatusCode == HttpStatus.SC_UNAUTHORIZED) {
				if (log.isDebugEnabled()) {
					log.debug("Got access denied calling AWS KMS, should not happen since we always have a fresh Authorization token.");
				}
				throw new CryptoTokenAuthenticationFailedException(
						"AWS KMS Crypto Token authorization failed with unauthorized response code: " + requestStatusCode);
			}
			return response;
		} catch (IOException e) {
			String msg = "Exception making API request: " + e.getMessage();
			if (log.isDebugEnabled()) {
				log.debug(msg);
			}
			throw new CryptoTokenOfflineException(msg, e);
		}
	}

	/**
	 * HMAC-SHA256 of the UTF-8 encoded data with the given key.
	 * 
	 * @param data the data to authenticate
	 * @param key the HMAC key
	 * @return the HMAC value
	 */
	private byte[] hmacSHA256(String data, byte[] key)
			throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, IllegalStateException, UnsupportedEncodingException {
		Mac mac = Mac.getInstance("HmacSHA256", "BC");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(data.getBytes("UTF-8"));
	}

	/**
	 * We cache the signatureKey since it will be reused if we make many calls to get public keys one after another.
	 * A new one is only created when the date stamp changes.
	 */
	private byte[] currentKey = null;
	private String currentDateStamp = null;

	/**
	 * Derives the AWS4 signature key used to sign requests.
	 * 
	 * @param key the secret access key
	 * @param dateStamp the date stamp, yyyyMMdd
	 * @param regionName the AWS region
	 * @param serviceName the AWS service
	 * @return the signing key
	 */
	private byte[] getSignatureKey(char[] key, String dateStamp, String regionName, String serviceName)
			throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, IllegalStateException {
		// The derived key is reused while the date stamp is unchanged. activate and reset clear
		// currentKey so that a new secret is never signed with a key derived from the previous
		// one.
		if (StringUtils.equals(currentDateStamp, dateStamp) && currentKey != null) {
			log.debug("Re-using cached signatureKey for dateStamp: " + dateStamp);
			return currentKey;
		}
		log.debug("Generating a new signatureKey for dateStamp: " + dateStamp);
		// This is the SigV4 key chain. The secret prefixed with AWS4 keys an HMAC of the date,
		// whose result keys the region, then the service, then the fixed string aws4_request.
		// Region and service are fixed per token, so only the date stamp decides whether a new key
		// is needed.
		byte[] kSecret = ("AWS4" + String.valueOf(key)).getBytes("UTF-8");
		byte[] kDate = hmacSHA256(dateStamp, kSecret);
		byte[] kRegion = hmacSHA256(regionName, kDate);
		byte[] kService = hmacSHA256(serviceName, kRegion);
		byte[] kSigning = hmacSHA256("aws4_request", kService);
		currentDateStamp = dateStamp;
		currentKey = kSigning;
		return kSigning;
	}

	/**
	 * Synchronized so that the cached signing key and its date stamp, read and written in
	 * getSignatureKey, are touched by one thread at a time.
	 */
	private synchronized String getAuthorizationHeader(String amzdate, String amztarget, String payload) throws CryptoTokenAuthenticationFailedException {
		if (authorizationHeader != null && System.currentTimeMillis() <= authorizationHeaderExpire + 60000L) {
			// Return the previous header if it is not yet expired
			return authorizationHeader;
		}
		try {
			log.debug("Generating AWS KMS Authorization header (AWS4-HMAC-SHA256)");
			// Implementation based on documentation on AWS KMS site
			String datestamp = amzdate.substring(0, 8);
			String service = "kms";
			// The canonical headers must be lower-case, sorted by name and equal byte for byte to
			// the headers makeRESTCall sets, including the content-type value. signed_headers must
			// list exactly these names. Changing either side alone makes KMS reject the signature.
			String canonical_headers = "content-type:" + "application/x-amz-json-1.1" + "\n" + "host:" + getKMSHost() + "\n" + "x-amz-date:" + amzdate + "\n"
					+ "x-amz-target:" + amztarget + "\n";
			String signed_headers = "content-type;host;x-amz-date;x-amz-target";
			MessageDigest hash = MessageDigest.getInstance("sha256", "BC");
			byte[] tbs = payload.getBytes("UTF-8");
			byte[] digest = hash.digest(tbs);
			// The payload hash is the lower-case hex SHA-256 of the body. It matches the bytes
			// StringEntity sends only while the payload is ASCII, which holds for JSON built from
			// aliases that pass checkAliasName.
			String payload_hash = Hex.toHexString(digest);
			String method = "POST";
			String canonical_uri = "/";
			String request_parameters = "";
			String canonical_request = method + "\n" + canonical_uri + "\n" + request_parameters + "\n" + canonical_headers + "\n" + signed_headers + "\n"
					+ payload_hash;
			if (log.isTraceEnabled()) {
				log.trace("Canonical request begin:");
				log.trace(canonical_request);
				log.trace("Canonical request end:");
			}
			String algorithm = "AWS4-HMAC-SHA256";
			String credential_scope = datestamp + "/" + getKMSRegion() + "/" + service + "/" + "aws4_request";
			byte[] reqtbs = canonical_request.getBytes("UTF-8");
			MessageDigest reqhash = MessageDigest.getInstance("sha256", "BC");
			byte[] reqdigest = reqhash.digest(reqtbs);
			String canonical_request_digest = Hex.toHexString(reqdigest);
			String string_to_sign = algorithm + "\n" + amzdate + "\n" + credential_scope + "\n" + canonical_request_digest;
			if (log.isTraceEnabled()) {
				log.trace("String to sign:");
				log.trace(string_to_sign);
			}
			byte[] signing_key = getSignatureKey(accessSecretKey, datestamp, getKMSRegion(), service);
			byte[] hmac = hmacSHA256(string_to_sign, signing_key);
			String signature = Hex.toHexString(hmac);
			if (log.isTraceEnabled()) {
				log.trace("Signature:");
				log.trace(signature);
			}
			String authorization_header = algorithm + " " + "Credential=" + getKMSAccessKeyID() + "/" + credential_scope + ", " + "SignedHeaders=" + signed_headers + ", " + "Signature=" + signature;
			if (log.isTraceEnabled()) {
				log.trace("Authorization:");
				log.trace(authorization_header);
			}
			return authorization_header;
		} catch (IOException | NoSuchAlgorithmException | NoSuchProviderException | InvalidKeyException | IllegalStateException e1) {
			String msg = "Error deriving AWS KMS signature key or creating signed authorization token: ";
			log.info(msg + e1.getMessage());
			throw new CryptoTokenAuthenticationFailedException(msg + e1.getMessage(), e1);
		}
	}
}
