// Stand-in for the vendor's licence service, which can't be had here. As a licence server's
// stand-in it always refuses a licence: no setting, body or token makes it answer a signature.
// It serves the two calls the plugin makes, over HTTPS on 127.0.0.1:443 (root needed), for both
// of the plugin's hosts: the client JVM maps them here with -Djdk.net.hosts.file=stubs/hosts and
// trusts the certificate with -Djavax.net.ssl.trustStore=<key store>
// -Djavax.net.ssl.trustStorePassword=changeit.
//
// Run: java stubs/LicenseService.java [key store, default target/stub-tls.p12]
// A missing key store is made with keytool: a key pair and certificate for both host names.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LicenseService {
    static final String PASSWORD = "changeit";
    static final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        Path keyStoreFile = Path.of(args.length > 0 ? args[0] : "target/stub-tls.p12");
        if (!Files.exists(keyStoreFile)) {
            makeKeyStore(keyStoreFile);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/v1/auth/token", LicenseService::authToken);
        server.createContext("/v1/mobile/license/check-build", LicenseService::checkBuild);
        server.start();
        System.out.println("licence service stand-in: listening on https://127.0.0.1:443");
    }

    // Client-credentials grant: a new random token for any non-blank account id and secret.
    static void authToken(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String accountId = field(body, "accountId");
        String accountSecret = field(body, "accountSecret");
        if (accountId == null || accountId.isBlank() || accountSecret == null || accountSecret.isBlank()
                || !"client_credentials".equals(field(body, "grantType"))) {
            answer(exchange, 400, "{\"code\":\"GAT-E002\",\"message\":\"Invalid request\"}");
            return;
        }
        byte[] tokenBytes = new byte[32];
        random.nextBytes(tokenBytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(tokenBytes);
        issuedTokens.add(token);
        answer(exchange, 200, "{\"accessToken\":\"" + token + "\"}");
    }

    // A token this stand-in issued is let through, and the licence is then refused.
    static void checkBuild(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String authorization = exchange.getRequestHeaders().getFirst("X-Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")
                || !issuedTokens.contains(authorization.substring("Bearer ".length()))) {
            answer(exchange, 401, "{\"code\":\"GAT-E007\",\"message\":\"Unauthorized\"}");
            return;
        }
        answer(exchange, 403, "{\"code\":\"GAT-E005\",\"message\":\"License invalid\"}");
    }

    // The string value of a top-level field in a flat JSON object, or null when it is absent.
    static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    static void answer(HttpExchange exchange, int status, String json) throws IOException {
        System.out.println("licence service stand-in: " + exchange.getRequestMethod() + " "
                + exchange.getRequestURI() + " -> " + status);
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static void makeKeyStore(Path file) throws Exception {
        Files.createDirectories(file.toAbsolutePath().getParent());
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "licence-service",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=api.sdk-vendor.example",
                "-ext", "SAN=dns:api.sdk-vendor.example,dns:uat.nonprod-api.sdk-vendor.example",
                "-storetype", "PKCS12", "-keystore", file.toString(),
                "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool could not make " + file);
        }
    }
}
