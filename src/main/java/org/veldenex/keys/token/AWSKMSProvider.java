/*
 * Signs with private keys held in AWS KMS through the JCA. The constructor registers six algorithm
 * names, each mapped to a KMSSignature subclass that pairs a local digest with a KMS signing
 * algorithm name. KMSPrivateKey is a handle that carries only an alias and the token.
 * engineInitSign accepts only such keys, updates collect all data in memory, and engineSign hashes
 * it locally, sends the digest in a JSON Sign request through the token's makeRESTCall and decodes
 * the Base64 signature from the reply. Verification is refused, so signatures must be checked with
 * the public key under another provider.
 */
package org.veldenex.keys.token;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.log4j.Logger;
import org.cesecore.keys.token.CryptoTokenAuthenticationFailedException;
import org.cesecore.keys.token.CryptoTokenOfflineException;
import org.cesecore.util.Base64;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * JCA provider that signs with private keys kept in AWS KMS: the data is hashed locally and the digest is
 * signed in KMS through the token that holds the key.
 */
public class AWSKMSProvider extends Provider {

	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(AWSKMSProvider.class);

	public AWSKMSProvider(final String name) {
		super(name, "1.0", "Signs with private keys in AWS KMS");
		putSignature("SHA256withRSA", SHA256WithRSA.class);
		putSignature("SHA384withRSA", SHA384WithRSA.class);
		putSignature("SHA512withRSA", SHA512WithRSA.class);
		putSignature("SHA256withECDSA", SHA256WithECDSA.class);
		putSignature("SHA384withECDSA", SHA384WithECDSA.class);
		putSignature("SHA512withECDSA", SHA512WithECDSA.class);
	}

	private void putSignature(final String algorithm, final Class<? extends KMSSignature> implementation) {
		// The JCA creates the implementation by class name through its public no-argument
		// constructor, which is why each subclass below declares one.
		put("Signature." + algorithm, implementation.getName());
	}

	/** Handle of a private key in AWS KMS: names its alias and token. Nothing is extractable. */
	public static class KMSPrivateKey implements PrivateKey {

		private static final long serialVersionUID = 1L;

		private final String alias;
		private final String algorithm;
		/**
		 * Transient, so the token is not part of the serialised form of the key.
		 */
		private final transient AWSKMSCryptoToken token;

		private KMSPrivateKey(final String alias, final String algorithm, final AWSKMSCryptoToken token) {
			this.alias = alias;
			this.algorithm = algorithm;
			this.token = token;
		}

		/**
		 * Each call returns a new handle naming the alias and token; no call to KMS is made.
		 */
		public static KMSPrivateKey getInstance(final String alias, final String algorithm, final AWSKMSCryptoToken token, final PublicKey publicKey) {
			return new KMSPrivateKey(alias, algorithm, token);
		}

		public String getAlias() {
			return alias;
		}

		public AWSKMSCryptoToken getToken() {
			return token;
		}

		@Override
		public String getAlgorithm() {
			return algorithm;
		}

		/** The key stays in KMS: it has no encoding. */
		@Override
		public String getFormat() {
			return null;
		}

		@Override
		public byte[] getEncoded() {
			return null;
		}
	}

	/** Signature whose digest is signed in AWS KMS with the given signing algorithm. */
	public abstract static class KMSSignature extends SignatureSpi {

		private final String digestAlgorithm;
		private final String signingAlgorithm;
		/**
		 * Holds every byte passed to update between init and sign, so memory use grows with the
		 * size of the data being signed.
		 */
		private final ByteArrayOutputStream data = new ByteArrayOutputStream();
		/**
		 * Set by engineInitSign; engineSign reads the alias and the token from it.
		 */
		private KMSPrivateKey privateKey;

		protected KMSSignature(final String digestAlgorithm, final String signingAlgorithm) {
			this.digestAlgorithm = digestAlgorithm;
			this.signingAlgorithm = signingAlgorithm;
		}

		@Override
		protected void engineInitSign(final PrivateKey key) throws InvalidKeyException {
			if (!(key instanceof KMSPrivateKey)) {
				throw new InvalidKeyException("Not an AWS KMS private key: " + (key == null ? null : key.getClass().getName()));
			}
			privateKey = (KMSPrivateKey) key;
			// Clearing the buffer on init drops data from an earlier signing that was never
			// finished.
			data.reset();
		}

		@Override
		protected void engineInitVerify(final PublicKey publicKey) throws InvalidKeyException {
			// Always throws, so Signature.initVerify with this provider fails for any key.
			throw new InvalidKeyException("AWS KMS signatures are verified with the public key by any other provider");
		}

		@Override
		protected void engineUpdate(final byte b) {
			data.write(b);
		}

		@Override
		protected void engineUpdate(final byte[] b, final int off, final int len) {
			data.write(b, off, len);
		}

		@Override
		@SuppressWarnings("unchecked")
		protected byte[] engineSign() throws SignatureException {
			final byte[] digest;
			try {
				// The buffer is cleared in finally, even when the digest algorithm is missing, so
				// the next signing starts empty.
				digest = MessageDigest.getInstance(digestAlgorithm).digest(data.toByteArray());
			} catch (NoSuchAlgorithmException e) {
				throw new SignatureException(e);
			} finally {
				data.reset();
			}
			final JSONObject request = new JSONObject();
			// KMS is addressed by alias, with the alias/ prefix added here, so the handle's alias
			// must be given without it.
			request.put("KeyId", "alias/" + privateKey.getAlias());
			request.put("Message", java.util.Base64.getEncoder().encodeToString(digest));
			// DIGEST tells KMS the message is already hashed; its length must match the hash named
			// in the signing algorithm, which each subclass keeps in step with its digest.
			request.put("MessageType", "DIGEST");
			request.put("SigningAlgorithm", signingAlgorithm);
			// TrentService.Sign is the KMS JSON API target. The response is closed by
			// try-with-resources on every path.
			try (CloseableHttpResponse response = privateKey.getToken().makeRESTCall("TrentService.Sign", request.toJSONString())) {
				final InputStream content = response.getEntity().getContent();
				final String json = IOUtils.toString(content, StandardCharsets.UTF_8);
				// The body is parsed before the status check so that an error reply's message
				// field can go into the exception; a body that is not JSON raises ParseException,
				// which is wrapped below.
				final JSONObject reply = (JSONObject) new JSONParser().parse(json);
				if (response.getStatusLine().getStatusCode() != 200) {
					if (log.isDebugEnabled()) {
						log.debug("Sign error JSON response: " + json);
					}
					throw new SignatureException("AWS KMS signing with alias " + privateKey.getAlias() + " failed: " + reply.get("message"));
				}
				// The Signature field is Base64 text; KMS returns it in the standard encoding for
				// the algorithm, DER for ECDSA and raw bytes for RSA PKCS#1 v1.5.
				return Base64.decode(((String) reply.get("Signature")).getBytes(StandardCharsets.US_ASCII));
			} catch (CryptoTokenAuthenticationFailedException | CryptoTokenOfflineException | IOException | ParseException e) {
				throw new SignatureException("AWS KMS signing with alias " + privateKey.getAlias() + " failed: " + e.getMessage(), e);
			}
		}

		@Override
		protected boolean engineVerify(final byte[] sigBytes) throws SignatureException {
			throw new SignatureException("Not initialized for verification");
		}

		@Override
		@Deprecated
		protected void engineSetParameter(final String param, final Object value) {
			throw new InvalidParameterException("No parameters");
		}

		@Override
		@Deprecated
		protected Object engineGetParameter(final String param) {
			throw new InvalidParameterException("No parameters");
		}
	}

	public static class SHA256WithRSA extends KMSSignature {
		public SHA256WithRSA() {
			// SHA-256 digest signed with RSASSA PKCS#1 v1.5 in KMS; the classes below follow the
			// same pattern for other digests and for ECDSA.
			super("SHA-256", "RSASSA_PKCS1_V1_5_SHA_256");
		}
	}

	public static class SHA384WithRSA extends KMSSignature {
		public SHA384WithRSA() {
			super("SHA-384", "RSASSA_PKCS1_V1_5_SHA_384");
		}
	}

	public static class SHA512WithRSA extends KMSSignature {
		public SHA512WithRSA() {
			super("SHA-512", "RSASSA_PKCS1_V1_5_SHA_512");
		}
	}

	public static class SHA256WithECDSA extends KMSSignature {
		public SHA256WithECDSA() {
			super("SHA-256", "ECDSA_SHA_256");
		}
	}

	public static class SHA384WithECDSA extends KMSSignature {
		public SHA384WithECDSA() {
			super("SHA-384", "ECDSA_SHA_384");
		}
	}

	public static class SHA512WithECDSA extends KMSSignature {
		public SHA512WithECDSA() {
			super("SHA-512", "ECDSA_SHA_512");
		}
	}
}
