/*
 * Loads a CA server's content from a host properties file and then runs one command line through
 * the plug-ins. main checks the arguments, registers BouncyCastle, calls loadHost and then run.
 * loadHost adds CAs, issued certificates, key bindings and peers to the shared session helpers,
 * and it keeps the issued certificates in a list that intuneRun later reports on. run picks the
 * command from the first words of the arguments and sends it to the peer listing, the Intune
 * worker, the Azure CRL publisher or the AWS KMS token. An unknown command exits with code 2, and
 * an exception exits with code 1.
 */
package org.veldenex.example;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.commons.lang3.tuple.Pair;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.cesecore.authentication.tokens.AlwaysAllowLocalAuthenticationToken;
import org.cesecore.authentication.tokens.AuthenticationToken;
import org.cesecore.azure.IntuneRestApi;
import org.cesecore.certificates.ca.CAConstants;
import org.cesecore.certificates.ca.CAInfo;
import org.cesecore.certificates.certificate.CertificateConstants;
import org.cesecore.certificates.certificate.CertificateStoreSessionLocal;
import org.cesecore.util.CertTools;
import org.veldenex.azure.publisher.AzureCrlPublisher;
import org.veldenex.core.model.services.CustomServiceWorkerProperty;
import org.veldenex.core.model.util.EjbLocalHelper;
import org.veldenex.core.model.util.EnterpriseEjbLocalHelper;
import org.veldenex.intune.IntuneRevocationWorker;
import org.veldenex.keys.token.AWSKMSCryptoToken;
import org.veldenex.peer.PeerInfo;
import org.veldenex.peerconnector.PeerConnectionSessionLocal;
import org.veldenex.peerconnector.PeerOutgoingInformation;
import org.veldenex.ui.web.jsf.configuration.VeldenexJSFHelper;

/**
 * Does the CA server's part for the plug-ins: loads the CA server's content (CAs, issued certificates, key
 * bindings, peers) from a host.properties file into the CA-server stand-in, then runs one command through the
 * plug-ins as the CA server calls them. Relative paths resolve against the host file's folder.
 */
public final class Example {

    /**
     * Printed on standard error, followed by exit code 2, when the host file is missing, there are
     * fewer than two arguments, or run rejects the command or its argument count.
     */
    private static final String USAGE = "usage: Example <host.properties> peers | intune form <worker.properties>"
            + " | intune run <worker.properties> <requests> | azure form|test <publisher.properties>"
            + " | azure crl <publisher.properties> <crl file> | azure cert <publisher.properties> <cert file> active|revoked|<status>"
            + " | kms <token.properties> status|list|generate <alias> <spec>|pubkey <alias>|sign <alias> <algorithm> <file>|delete <alias>";

    /**
     * Passed as the caller's authentication token to every plug-in call in this class that takes
     * one.
     */
    private static final AuthenticationToken admin = new AlwaysAllowLocalAuthenticationToken("Example");
    /**
     * loadHost adds the host content through this instance, and intuneRun passes this same
     * instance's service sessions to the worker, so both work on one set of session objects.
     */
    private static final EjbLocalHelper ejbs = new EjbLocalHelper();
    /**
     * The peer session is looked up by its interface and the module name; loadHost adds peers to
     * it, and peers() reads them back through findAll.
     */
    private static final PeerConnectionSessionLocal peerConnections = new EnterpriseEjbLocalHelper()
            .getEnterpriseEditionEjbLocal(PeerConnectionSessionLocal.class, "peerconnector-ejb");

    /**
     * Absolute folder of the host file; path() resolves every file name given in the host file or
     * on the command line against it.
     */
    private final Path folder;
    /**
     * Filled by loadHost in ascending certificate.N order; intuneRun prints each one's stored
     * status after the worker has run.
     */
    private final List<X509Certificate> issuedCertificates = new ArrayList<>();

    private Example(final Path hostFile) {
        // toAbsolutePath comes first because getParent of a bare relative name such as
        // host.properties returns null.
        this.folder = hostFile.toAbsolutePath().getParent();
    }

    public static void main(final String[] args) {
        // A host file that exists and at least one command word are needed before anything is
        // loaded.
        if (args.length < 2 || !Files.isRegularFile(Path.of(args[0]))) {
            System.err.println(USAGE);
            System.exit(2);
        }
        // Registered before the host is loaded and the command runs, since both parse
        // certificates, CRLs and key stores.
        Security.addProvider(new BouncyCastleProvider());
        try {
            final Example example = new Example(Path.of(args[0]));
            // An absolute path is passed here, and Path.resolve returns an absolute argument
            // unchanged, so path() does not prefix it with the folder again.
            example.loadHost(example.properties(Path.of(args[0]).toAbsolutePath().toString()));
            // false means run did not recognise the command or its argument count; exceptions are
            // handled separately below.
            if (!example.run(args)) {
                System.err.println(USAGE);
                System.exit(2);
            }
        } catch (Exception e) {
            // The exception and then each cause in the chain go to standard error one per line,
            // without stack traces, and the exit code is 1 rather than the usage code 2.
            System.err.println(e.getClass().getName() + ": " + e.getMessage());
            for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
                System.err.println("  caused by " + cause.getClass().getName() + ": " + cause.getMessage());
            }
            System.exit(1);
        }
    }

    /**
     * A relative name resolves inside the host folder. An absolute name comes back unchanged.
     */
    private Path path(final String name) {
        return folder.resolve(name);
    }

    private Properties properties(final String name) throws IOException {
        final Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(path(name))) {
            properties.load(in);
        }
        return properties;
    }

    private List<Certificate> certificates(final String name) throws Exception {
        try (InputStream in = Files.newInputStream(path(name))) {
            // All certificates in the file come back in file order; callers take element 0 as the
            // CA's own or the issued certificate, and an empty file makes that get throw.
            return new ArrayList<>(CertificateFactory.getInstance("X.509").generateCertificates(in));
        }
    }

    /** @return the ids of the entries prefix.id.suffix */
    private static TreeSet<Integer> ids(final Properties host, final String prefix, final String suffix) {
        final TreeSet<Integer> ids = new TreeSet<>();
        for (final String key : host.stringPropertyNames()) {
            if (key.startsWith(prefix + ".") && key.endsWith(suffix)) {
                // The id is the text between the prefix plus its dot and the suffix: for key
                // ca.3.name with prefix ca and suffix .name it is substring(3, 4), which is 3. A
                // non-numeric id such as ca.x.name throws NumberFormatException. The TreeSet
                // returns ids in ascending order, each only once.
                ids.add(Integer.parseInt(key.substring(prefix.length() + 1, key.length() - suffix.length())));
            }
        }
        return ids;
    }

    private void loadHost(final Properties host) throws Exception {
        final Map<String, Integer> caStatuses = Map.of("active", CAConstants.CA_ACTIVE, "expired", CAConstants.CA_EXPIRED, "revoked",
                CAConstants.CA_REVOKED, "offline", CAConstants.CA_OFFLINE, "external", CAConstants.CA_EXTERNAL);
        // Every ca.N.name entry also needs ca.N.certificate; a missing one gives a null name to
        // path() and fails.
        for (final int id : ids(host, "ca", ".name")) {
            final String status = host.getProperty("ca." + id + ".status", "active");
            final List<Certificate> chain = certificates(host.getProperty("ca." + id + ".certificate"));
            ejbs.getCaSession().addCA(new CAInfo(id, host.getProperty("ca." + id + ".name"), caStatuses.containsKey(status) ? caStatuses.get(status)
                    : Integer.parseInt(status), chain));
            // The CA's own certificate, the first in its chain file, also goes into the
            // certificate store as active.
            ejbs.getCertificateStoreSession().storeCertificate(chain.get(0), CertificateConstants.CERT_ACTIVE);
        }
        // An empty suffix matches every key that starts with certificate., so every such key must
        // be exactly certificate.N with a numeric N.
        for (final int n : ids(host, "certificate", "")) {
            final X509Certificate certificate = (X509Certificate) certificates(host.getProperty("certificate." + n)).get(0);
            ejbs.getCertificateStoreSession().storeCertificate(certificate, CertificateConstants.CERT_ACTIVE);
            issuedCertificates.add(certificate);
        }
        for (final int id : ids(host, "keybinding", ".name")) {
            // A missing password becomes an empty array; the same array opens the PKCS12 file and
            // is handed to the key binding.
            final char[] password = host.getProperty("keybinding." + id + ".password", "").toCharArray();
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(path(host.getProperty("keybinding." + id + ".keystore")))) {
                keyStore.load(in, password);
            }
            ejbs.addAuthenticationKeyBinding(id, host.getProperty("keybinding." + id + ".name"), keyStore, password);
        }
        for (final int id : ids(host, "peer", ".name")) {
            // Each peer needs peer.N.url next to its name; a missing url is passed on as null.
            peerConnections.addPeer(new PeerOutgoingInformation(id, host.getProperty("peer." + id + ".name"), host.getProperty("peer." + id + ".url")));
        }
    }

    /** @return false if the command is unknown */
    private boolean run(final String[] args) throws Exception {
        // The command key is the first one or two words: intune form becomes "intune form", while
        // peers with an extra word becomes "peers x" and matches nothing, so run returns false.
        final String command = args[1] + (args.length > 2 ? " " + args[2] : "");
        if (command.equals("peers")) {
            peers();
        } else if (command.equals("intune form") && args.length == 4) {
            printForm(intuneForm(args[3]));
        } else if (command.equals("intune run") && args.length == 5) {
            intuneRun(args[3], args[4]);
        } else if (args[1].equals("azure") && args.length >= 4) {
            return azure(args);
        } else if (args[1].equals("kms") && args.length >= 4) {
            return kms(args);
        } else {
            return false;
        }
        return true;
    }

    private void peers() {
        final Map<String, String> texts = VeldenexJSFHelper.getBean().getText();
        // The two texts are passed as labels. The result is a pair of lists that the loop prints
        // side by side, entry i of the left list next to entry i of the right list.
        final Pair<List<String>, List<String>> choices = new PeerInfo().getPeerAndBindingIdsAndLabels(admin, texts.get("INTUNE_USE_APPLICATION_SECRET"),
                texts.get("INTUNE_CURRENT_NODE"));
        System.out.println("Peer and key binding choices:");
        for (int i = 0; i < choices.getLeft().size(); i++) {
            System.out.println("  " + choices.getLeft().get(i) + "  " + choices.getRight().get(i));
        }
        // Builds the map again from every peer the session holds and prints it with its toString.
        System.out.println("Key bindings by peer id: " + new PeerInfo().getPeerInternalKeybindingIdMap(peerConnections.findAll()));
    }

    /** One line a field: name, type and value (a password masked), then its options, each with its text. */
    private static void printForm(final List<? extends CustomServiceWorkerProperty> fields) {
        for (final CustomServiceWorkerProperty field : fields) {
            final String value = field.getValue();
            // A value of type 4 that is non-empty prints as five asterisks; a null value prints as
            // null whatever the type.
            System.out.println(field.getName() + " (type " + field.getType() + ") = " + (field.getType() == 4 && value != null && !value.isEmpty() ? "*****" : value));
            // When a field has no options list, no option lines are printed; option texts are read
            // at the same index as their options.
            for (int i = 0; field.getOptions() != null && i < field.getOptions().size(); i++) {
                System.out.println("    " + field.getOptions().get(i) + "  " + field.getOptionTexts().get(i));
            }
        }
    }

    private List<CustomServiceWorkerProperty> intuneForm(final String workerFile) throws IOException {
        // The worker file is read relative to the host folder, and the UI texts come from the same
        // bean that peers() uses.
        return new IntuneRevocationWorker().getCustomUiPropertyList(admin, properties(workerFile), VeldenexJSFHelper.getBean().getText());
    }

    private void intuneRun(final String workerFile, final String requestsFile) throws Exception {
        final Properties properties = properties(workerFile);
        // Requests are queued, and results read back, under this tenant, so the requests reach
        // this worker only through the tenant property.
        final String tenant = properties.getProperty(IntuneRevocationWorker.TENANT_PROPERTY);
        for (final String line : Files.readAllLines(path(requestsFile), StandardCharsets.UTF_8)) {
            // Blank lines and lines starting with # are skipped.
            if (!line.isBlank() && !line.startsWith("#")) {
                // The pipe is escaped because split takes a regular expression. A line needs at
                // least three fields, or fields[2] throws. For a|b|c the fourth argument is null,
                // and a fifth field is ignored.
                final String[] fields = line.split("\\|");
                IntuneRestApi.addRevocationRequest(tenant, new IntuneRestApi.RevocationRequest(fields[0], fields[1], fields[2],
                        fields.length > 3 ? fields[3] : null));
            }
        }
        // The requests are queued first. After that the worker is initialised from the same
        // properties, checked with canWorkerRun and run with the sessions that loadHost filled.
        final IntuneRevocationWorker worker = new IntuneRevocationWorker();
        worker.init(admin, properties);
        final Map<Class<?>, Object> sessions = ejbs.getServiceWorkerEjbs();
        worker.canWorkerRun(sessions);
        System.out.println("Service result: " + worker.work(sessions));
        System.out.println("Results received by Intune:");
        IntuneRestApi.getReceivedResults(tenant).forEach(r -> System.out.println("  " + r));
        System.out.println("Certificates:");
        for (final X509Certificate certificate : issuedCertificates) {
            // The status is read back from the store after work, so a certificate the worker
            // revoked prints as revoked here.
            final int status = ejbs.getCertificateStoreSession().getStatus(certificate);
            System.out.println("  " + certificate.getSerialNumber().toString(16) + " " + certificate.getIssuerX500Principal().getName() + ": "
                    + (status == CertificateConstants.CERT_REVOKED ? "revoked" : status == CertificateConstants.CERT_ACTIVE ? "active" : status));
        }
    }

    /** @return SHA-1 fingerprint of the CA whose certificate's subject is the issuer, or null. */
    private static String caFingerprint(final javax.security.auth.x500.X500Principal issuer) {
        // Scans every CA and compares the first certificate of its chain with the issuer by
        // subject; the first match wins, so with two CAs of the same subject the lower-ordered one
        // in getAllCaIds is used.
        for (final int caId : ejbs.getCaSession().getAllCaIds()) {
            final X509Certificate caCertificate = (X509Certificate) ejbs.getCaSession().getCAInfoInternal(caId).getCertificateChain().get(0);
            if (caCertificate.getSubjectX500Principal().equals(issuer)) {
                return CertificateStoreSessionLocal.getFingerprint(caCertificate);
            }
        }
        return null;
    }

    private boolean azure(final String[] args) throws Exception {
        final AzureCrlPublisher publisher = new AzureCrlPublisher();
        // init runs before the subcommand is chosen, so every subcommand, form included, sees the
        // configured publisher.
        publisher.init(properties(args[3]));
        // The key joins the subcommand with the argument count. For azure crl pub.properties x.crl
        // there are 5 arguments, so the key is "crl 5"; crl with a missing file gives "crl 4" and
        // falls to default.
        switch (args[2] + " " + args.length) {
        case "form 4":
            printForm(publisher.getCustomUiPropertyList(admin));
            System.out.println("Property names and types:");
            publisher.getCustomUiPropertyNames().forEach(name -> System.out.println("  " + name + " " + publisher.getPropertyType(name)));
            return true;
        case "test 4":
            publisher.testConnection();
            System.out.println("Connection test passed");
            return true;
        case "crl 5": {
            final X509CRL crl = CertTools.getCRLfromByteArray(Files.readAllBytes(path(args[4])));
            // The CRL issuer must match the subject of a loaded CA, or no fingerprint is found and
            // the command throws before anything is published.
            final String caFingerprint = caFingerprint(crl.getIssuerX500Principal());
            if (caFingerprint == null) {
                throw new IllegalArgumentException("No CA issued the CRL of " + crl.getIssuerX500Principal());
            }
            final byte[] number = crl.getExtensionValue(Extension.cRLNumber.getId());
            // Without a CRL number extension the number is 0. Otherwise the extension's octet
            // string is unwrapped to an ASN.1 integer, and intValueExact throws
            // ArithmeticException if it does not fit in an int.
            final int crlNumber = number == null ? 0 : ASN1Integer.getInstance(JcaX509ExtensionUtils.parseExtensionValue(number)).intValueExact();
            System.out.println("Published: " + publisher.storeCRL(admin, crl.getEncoded(), caFingerprint, crlNumber, crl.getIssuerX500Principal().getName()));
            return true;
        }
        case "cert 6": {
            final X509Certificate certificate = (X509Certificate) certificates(args[4]).get(0);
            // active and revoked map to constants; any other word must be a numeric status, or
            // parseInt throws.
            final int status = args[5].equals("active") ? CertificateConstants.CERT_ACTIVE
                    : args[5].equals("revoked") ? CertificateConstants.CERT_REVOKED : Integer.parseInt(args[5]);
            final boolean revoked = status == CertificateConstants.CERT_REVOKED;
            // When the status is revoked, two arguments carry the current time and 0; otherwise
            // both are -1. The issuer fingerprint is null when no loaded CA has the certificate's
            // issuer as subject.
            System.out.println("Published: " + publisher.storeCertificate(admin, certificate, null, null, certificate.getSubjectX500Principal().getName(),
                    caFingerprint(certificate.getIssuerX500Principal()), status, 1, revoked ? System.currentTimeMillis() : -1, revoked ? 0 : -1, null, 0,
                    System.currentTimeMillis(), null));
            return true;
        }
        default:
            return false;
        }
    }

    private boolean kms(final String[] args) throws Exception {
        final AWSKMSCryptoToken token = new AWSKMSCryptoToken();
        // The token is named after its properties file argument.
        token.setTokenName(args[2]);
        try {
            // An offline token is reported and the command still runs, so status can still show a
            // token that is not activated; other init failures propagate to main.
            token.init(properties(args[2]), null, 1);
        } catch (org.cesecore.keys.token.CryptoTokenOfflineException e) {
            System.err.println("Token not activated: " + e.getClass().getName() + ": " + e.getMessage());
        }
        // The same key scheme as azure: kms t.properties sign alias alg file is 7 arguments, so
        // the key is "sign 7".
        switch (args[3] + " " + args.length) {
        case "status 4":
            System.out.println("Token status: " + token.getTokenStatus());
            return true;
        case "list 4":
            token.getAliases().forEach(System.out::println);
            return true;
        case "generate 6":
            // The command line gives the alias before the spec, while generateKeyPair takes the
            // spec first, so the arguments are swapped here.
            token.generateKeyPair(args[5], args[4]);
            System.out.println("Generated " + args[5] + " key pair " + args[4]);
            return true;
        case "pubkey 5": {
            final PublicKey publicKey = token.getPublicKey(args[4]);
            if (publicKey == null) {
                throw new IllegalArgumentException("No public key with alias " + args[4]);
            }
            // The MIME encoder breaks the Base64 of the encoded public key into 64-character lines
            // joined by newlines, which gives a PEM block.
            System.out.print("-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(publicKey.getEncoded())
                    + "\n-----END PUBLIC KEY-----\n");
            return true;
        }
        case "sign 7": {
            // The algorithm name from the command line must be one the token's sign provider
            // registers, or getInstance throws.
            final Signature signature = Signature.getInstance(args[5], token.getSignProviderName());
            signature.initSign(token.getPrivateKey(args[4]));
            // The whole file is read into memory and signed, and the signature prints as one line
            // of standard Base64.
            signature.update(Files.readAllBytes(path(args[6])));
            System.out.println(Base64.getEncoder().encodeToString(signature.sign()));
            return true;
        }
        case "delete 5":
            token.deleteEntry(args[4]);
            System.out.println("Deleted " + args[4]);
            return true;
        default:
            return false;
        }
    }
}
