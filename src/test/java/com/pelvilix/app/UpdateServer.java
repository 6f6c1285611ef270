/*
 * The update host downloads.example for tests: the JDK's HTTPS server on 127.0.0.1:443 (surefire's
 * hosts file points the name here) with a keytool certificate that the device is set to trust.
 */
package com.pelvilix.app;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Serves the byte arrays in files over HTTPS until close() is called; constructing it also makes
 * this JVM's HttpsURLConnection trust its certificate.
 */
final class UpdateServer implements AutoCloseable {
    /**
     * Request path, such as /ota/manifest.json, mapped to the response body; concurrent because
     * the server thread reads it while the test writes.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpsServer server;

    UpdateServer() throws Exception {
        // The .p12 path next to the temp file does not exist yet, so keytool creates a new store
        // there.
        File store = new File(File.createTempFile("host", "").getPath() + ".p12");
        char[] password = "changeit".toCharArray();
        // Creates a P-256 key with CN and SAN downloads.example, so the name check passes for that
        // host.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC",
            "-groupname", "secp256r1", "-alias", "host", "-dname", "CN=downloads.example",
            "-ext", "SAN=dns:downloads.example", "-keystore", store.getPath(), "-storetype", "PKCS12",
            "-storepass", "changeit").inheritIO().start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, password);
        SSLContext serverTls = SSLContext.getInstance("TLS");
        serverTls.init(keyManagers.getKeyManagers(), null, null);
        // Binds port 443 so https URLs without a port reach this server.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverTls));
        // A single handler serves every path: known paths get 200 with their bytes, others get 404
        // with no body.
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // A trust manager built from the same store trusts the self-signed certificate.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext deviceTls = SSLContext.getInstance("TLS");
        deviceTls.init(null, trust.getTrustManagers(), null);
        // Sets the process-wide default for HttpsURLConnection; close() leaves it set.
        HttpsURLConnection.setDefaultSSLSocketFactory(deviceTls.getSocketFactory());
    }

    @Override
    public void close() {
        // Stops at once without waiting for open exchanges.
        server.stop(0);
    }
}
