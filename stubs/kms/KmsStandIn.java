/*
 * Stand-in for AWS KMS: an HTTPS server speaking KMS's JSON 1.1 protocol for the calls that the AWS KMS crypto
 * token makes (ListAliases, CreateKey, CreateAlias, GetPublicKey, ScheduleKeyDeletion, Sign), with keys in memory.
 * It checks each request's SigV4 signature with the one access key id and secret it was started with.
 *
 * Run as a single source file (JDK only):
 *   java stubs/kms/KmsStandIn.java <port> <PKCS#12 file> <its password> <access key id> <secret access key>
 */

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Keys live only in this process's memory and vanish when it stops, unlike AWS KMS, which keeps
 * them until they are deleted. Requests are accepted only under the single access key id and
 * secret given at start.
 */
public class KmsStandIn {

    /** A KMS error: HTTP 400 with its type and message. */
    static class KmsException extends Exception {
        final String type;

        KmsException(final String type, final String message) {
            super(message);
            this.type = type;
        }
    }

    static class Key {
        final String id = UUID.randomUUID().toString();
        final String spec;
        final KeyPair keyPair;
        boolean pendingDeletion;

        Key(final String spec, final KeyPair keyPair) {
            this.spec = spec;
            this.keyPair = keyPair;
        }
    }

    private static final Map<String, String> DIGEST_INFO_PREFIXES = Map.of(
            "SHA-256", "3031300d060960864801650304020105000420",
            "SHA-384", "3041300d060960864801650304020205000430",
            "SHA-512", "3051300d060960864801650304020305000440");

    private final String accessKeyId;
    private final String secretAccessKey;
    private final Map<String, Key> keys = new ConcurrentHashMap<>();
    private final Map<String, String> aliases = new ConcurrentHashMap<>();

    KmsStandIn(final String accessKeyId, final String secretAccessKey) {
        this.accessKeyId = accessKeyId;
        this.secretAccessKey = secretAccessKey;
    }

    public static void main(final String[] args) throws Exception {
        final KeyStore tls = KeyStore.getInstance("PKCS12");
        try (InputStream in = new java.io.FileInputStream(args[1])) {
            tls.load(in, args[2].toCharArray());
        }
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(tls, args[2].toCharArray());
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        final KmsStandIn kms = new KmsStandIn(args[3], args[4]);
        server.createContext("/", kms::handle);
        server.start();
        System.out.println("AWS KMS stand-in listening on https://127.0.0.1:" + args[0]);
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        String reply;
        try {
            checkSignature(exchange, body);
            final String target = String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Target"));
            reply = call(target.substring(target.indexOf('.') + 1), Json.parseObject(new String(body, StandardCharsets.UTF_8)));
        } catch (KmsException e) {
            status = 400;
            reply = Json.object("__type", e.type, "message", e.getMessage());
        } catch (GeneralSecurityException | RuntimeException e) {
            status = 500;
            reply = Json.object("__type", "KMSInternalException", "message", String.valueOf(e));
        }
        final byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] hmac(final byte[] key, final String data) throws GeneralSecurityException {
        final Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256Hex(final byte[] data) throws GeneralSecurityException {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /** Checks the AWS Signature Version 4 of a request. */
    private void checkSignature(final HttpExchange exchange, final byte[] body) throws KmsException, GeneralSecurityException {
        final String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        final Matcher m = Pattern.compile("AWS4-HMAC-SHA256 Credential=([^/]*)/([^,]*), SignedHeaders=([^,]*), Signature=([0-9a-f]*)").matcher(authorization);
        if (!m.matches()) {
            throw new KmsException("MissingAuthenticationTokenException", "Missing or malformed Authorization header");
        }
        if (!m.group(1).equals(accessKeyId)) {
            throw new KmsException("UnrecognizedClientException", "The security token included in the request is invalid.");
        }
        final StringBuilder canonicalHeaders = new StringBuilder();
        for (final String name : m.group(3).split(";")) {
            canonicalHeaders.append(name).append(':').append(String.valueOf(exchange.getRequestHeaders().getFirst(name)).trim()).append('\n');
        }
        final String canonicalRequest = exchange.getRequestMethod() + "\n" + exchange.getRequestURI().getPath() + "\n"
                + (exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery()) + "\n" + canonicalHeaders + "\n"
                + m.group(3) + "\n" + sha256Hex(body);
        final String scope = m.group(2);
        // X-Amz-Date goes into the string to sign, but its age is never compared with the clock.
        // AWS rejects a signed request whose time is too far from its own.
        final String stringToSign = "AWS4-HMAC-SHA256\n" + exchange.getRequestHeaders().getFirst("X-Amz-Date") + "\n" + scope + "\n"
                + sha256Hex(canonicalRequest.getBytes(StandardCharsets.UTF_8));
        byte[] signingKey = ("AWS4" + secretAccessKey).getBytes(StandardCharsets.UTF_8);
        for (final String part : scope.split("/")) {
            signingKey = hmac(signingKey, part);
        }
        if (!MessageDigest.isEqual(HexFormat.of().formatHex(hmac(signingKey, stringToSign)).getBytes(StandardCharsets.US_ASCII),
                m.group(4).getBytes(StandardCharsets.US_ASCII))) {
            throw new KmsException("InvalidSignatureException",
                    "The request signature we calculated does not match the signature you provided. Check your AWS Secret Access Key and signing method.");
        }
    }

    private String call(final String operation, final Map<String, Object> request) throws KmsException, GeneralSecurityException {
        switch (operation) {
        case "ListAliases": {
            final List<String> list = new ArrayList<>();
            aliases.forEach((alias, keyId) -> list.add(Json.object("AliasName", alias, "TargetKeyId", keyId)));
            // Truncated is always false and every alias is listed in one reply: Limit, Marker and
            // KeyId in the request are ignored. AWS KMS pages the list and can filter it by key.
            return "{\"Aliases\":[" + String.join(",", list) + "],\"Truncated\":false}";
        }
        case "CreateKey": {
            // Only CustomerMasterKeySpec is read; a request that names its spec in KeySpec gets
            // "Unsupported KeySpec null". AWS KMS accepts KeySpec and, when neither is given,
            // makes a SYMMETRIC_DEFAULT key.
            final Object spec = request.get("CustomerMasterKeySpec");
            // AWS KMS also makes ENCRYPT_DECRYPT keys and uses that usage when KeyUsage is absent.
            // Here any usage other than SIGN_VERIFY, including none, fails.
            if (!"SIGN_VERIFY".equals(request.get("KeyUsage"))) {
                throw new KmsException("ValidationException", "This stand-in makes SIGN_VERIFY keys only");
            }
            final Key key = new Key(String.valueOf(spec), generate(String.valueOf(spec)));
            keys.put(key.id, key);
            return "{\"KeyMetadata\":" + Json.object("KeyId", key.id, "KeyUsage", "SIGN_VERIFY", "KeyState", "Enabled", "CustomerMasterKeySpec", key.spec)
                    + "}";
        }
        case "CreateAlias": {
            final String alias = String.valueOf(request.get("AliasName"));
            // AWS KMS also refuses names under alias/aws/, which it reserves for its own managed
            // keys; this check lets them through.
            if (!alias.startsWith("alias/")) {
                throw new KmsException("ValidationException", "Alias must start with alias/");
            }
            if (aliases.containsKey(alias)) {
                throw new KmsException("AlreadyExistsException", "An alias with the name " + alias + " already exists");
            }
            aliases.put(alias, find(request).id);
            return "{}";
        }
        case "GetPublicKey": {
            final Key key = usable(find(request));
            return Json.object("KeyId", key.id, "PublicKey", Base64.getEncoder().encodeToString(key.keyPair.getPublic().getEncoded()),
                    "CustomerMasterKeySpec", key.spec, "KeyUsage", "SIGN_VERIFY");
        }
        case "ScheduleKeyDeletion": {
            final Key key = usable(find(request));
            // AWS KMS sets a deletion date after a waiting period and returns it, then deletes the
            // key. Here PendingWindowInDays is ignored, no DeletionDate is returned, and the key
            // is only marked and never removed.
            key.pendingDeletion = true;
            return Json.object("KeyId", key.id, "KeyState", "PendingDeletion");
        }
        case "Sign": {
            final Key key = usable(find(request));
            final String algorithm = String.valueOf(request.get("SigningAlgorithm"));
            final byte[] message = Base64.getDecoder().decode(String.valueOf(request.get("Message")));
            return Json.object("KeyId", key.id, "SigningAlgorithm", algorithm, "Signature",
                    Base64.getEncoder().encodeToString(sign(key, algorithm, message)));
        }
        default:
            throw new KmsException("UnknownOperationException", "Unknown operation " + operation);
        }
    }

    private static KeyPair generate(final String spec) throws KmsException, GeneralSecurityException {
        final Matcher rsa = Pattern.compile("RSA_(2048|3072|4096)").matcher(spec);
        final Matcher ec = Pattern.compile("ECC_NIST_P(256|384|521)").matcher(spec);
        final KeyPairGenerator generator;
        if (rsa.matches()) {
            generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(Integer.parseInt(rsa.group(1)));
        } else if (ec.matches()) {
            generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp" + ec.group(1) + "r1"));
        } else {
            throw new KmsException("ValidationException", "Unsupported KeySpec " + spec);
        }
        return generator.generateKeyPair();
    }

    /** @return the key named by KeyId: a key id or alias/name. */
    private Key find(final Map<String, Object> request) throws KmsException {
        final String keyId = String.valueOf(request.getOrDefault("KeyId", request.get("TargetKeyId")));
        // Only a bare key id or an alias/ name is resolved. AWS KMS also accepts key and alias
        // ARNs, which fail here with NotFoundException.
        final Key key = keys.get(keyId.startsWith("alias/") ? String.valueOf(aliases.get(keyId)) : keyId);
        if (key == null) {
            throw new KmsException("NotFoundException", "Key '" + keyId + "' does not exist");
        }
        return key;
    }

    private static Key usable(final Key key) throws KmsException {
        if (key.pendingDeletion) {
            throw new KmsException("KMSInvalidStateException", key.id + " is pending deletion.");
        }
        return key;
    }

    /** Signs a DIGEST message, the only kind the token's provider sends. */
    private static byte[] sign(final Key key, final String algorithm, final byte[] digest) throws KmsException, GeneralSecurityException {
        // MessageType is never read, so Message is always taken as a digest. AWS KMS treats it as
        // RAW when MessageType is absent and hashes it itself. RSASSA_PSS algorithms, which AWS
        // KMS supports, fail here with InvalidKeyUsageException.
        final Matcher m = Pattern.compile("(RSASSA_PKCS1_V1_5|ECDSA)_SHA_(256|384|512)").matcher(algorithm);
        final boolean rsaKey = key.spec.startsWith("RSA");
        // ECDSA keys sign only with the hash that fits their curve, P-521 with SHA-512
        if (!m.matches() || rsaKey != m.group(1).startsWith("RSA")
                || !rsaKey && !key.spec.endsWith(m.group(2).equals("512") ? "521" : m.group(2))) {
            throw new KmsException("InvalidKeyUsageException", "Signing algorithm " + algorithm + " is not valid for key spec " + key.spec);
        }
        if (digest.length != Integer.parseInt(m.group(2)) / 8) {
            throw new KmsException("ValidationException", "Digest length does not match " + algorithm);
        }
        final Signature signature = Signature.getInstance(rsaKey ? "NONEwithRSA" : "NONEwithECDSA");
        signature.initSign(key.keyPair.getPrivate());
        if (rsaKey) {
            signature.update(HexFormat.of().parseHex(DIGEST_INFO_PREFIXES.get("SHA-" + m.group(2))));
        }
        signature.update(digest);
        return signature.sign();
    }

    /** The little JSON that the KMS protocol needs: flat objects of strings, numbers and lists. */
    static final class Json {
        private final String text;
        private int pos;

        private Json(final String text) {
            this.text = text;
        }

        static String object(final String... namesAndValues) {
            final StringBuilder out = new StringBuilder("{");
            for (int i = 0; i < namesAndValues.length; i += 2) {
                out.append(i == 0 ? "" : ",").append(quote(namesAndValues[i])).append(':').append(quote(namesAndValues[i + 1]));
            }
            return out.append('}').toString();
        }

        static String quote(final String value) {
            return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> parseObject(final String text) throws KmsException {
            final Object value = new Json(text).value();
            if (!(value instanceof Map)) {
                throw new KmsException("SerializationException", "Request body is not a JSON object");
            }
            return (Map<String, Object>) value;
        }

        private char next() throws KmsException {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            if (pos >= text.length()) {
                throw new KmsException("SerializationException", "Unexpected end of JSON");
            }
            return text.charAt(pos);
        }

        private Object value() throws KmsException {
            final char c = next();
            if (c == '{') {
                final Map<String, Object> object = new LinkedHashMap<>();
                pos++;
                while (next() != '}') {
                    final String name = (String) value();
                    expect(':');
                    object.put(name, value());
                    if (next() == ',') {
                        pos++;
                    }
                }
                pos++;
                return object;
            }
            if (c == '[') {
                final List<Object> list = new ArrayList<>();
                pos++;
                while (next() != ']') {
                    list.add(value());
                    if (next() == ',') {
                        pos++;
                    }
                }
                pos++;
                return list;
            }
            if (c == '"') {
                final StringBuilder s = new StringBuilder();
                for (pos++; text.charAt(pos) != '"'; pos++) {
                    if (text.charAt(pos) == '\\') {
                        pos++;
                    }
                    s.append(text.charAt(pos));
                }
                pos++;
                return s.toString();
            }
            final Matcher m = Pattern.compile("-?[0-9.eE+-]+").matcher(text).region(pos, text.length());
            if (!m.lookingAt()) {
                throw new KmsException("SerializationException", "Malformed JSON at " + pos);
            }
            pos = m.end();
            return m.group();
        }

        private void expect(final char c) throws KmsException {
            if (next() != c) {
                throw new KmsException("SerializationException", "Expected " + c + " at " + pos);
            }
            pos++;
        }
    }
}
