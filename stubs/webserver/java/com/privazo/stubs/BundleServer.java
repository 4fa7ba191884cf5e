/*
 * Stand-in for the app's web server (https://app.mooncast.example/), which can't be had here.
 * It serves a bundle folder: GET /version.js answers the folder's version.js, GET
 * /version-android.txt the bundle's address, GET /android.zip the folder zipped at that moment.
 * While maintenance is on it answers 503; the zip can be cut short or missing (404). HTTPS on
 * 127.0.0.1:443 with its own self-signed certificate for app.mooncast.example, made with keytool
 * when it first starts, which it also puts in the trust store that the JVM's
 * javax.net.ssl.trustStore names.
 */
package com.privazo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BundleServer {
    public static final String HOST = "app.mooncast.example";
    private static final String PASSWORD = "changeit";

    private final HttpsServer server;
    private final Path bundle;
    private volatile boolean maintenance;
    private volatile int zipBytes = -1;
    private volatile boolean zipMissing;

    /** Starts serving bundle on 127.0.0.1:port; keys (server.p12) are kept in keyDir. */
    public BundleServer(Path bundle, Path keyDir, int port) throws Exception {
        this.bundle = bundle;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(keyDir)));
        server.createContext("/", this::handle);
        // the app opens a connection and sends its request on another one first
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void setMaintenance(boolean on) {
        maintenance = on;
    }

    /** Answers only the zip's first bytes (-1: the whole zip). */
    public void cutZipAt(int bytes) {
        zipBytes = bytes;
    }

    public void setZipMissing(boolean missing) {
        zipMissing = missing;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        if (maintenance) {
            status = 503;
            body = "maintenance".getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/version.js")) {
            body = Files.readAllBytes(bundle.resolve("version.js"));
        } else if (path.equals("/version-android.txt")) {
            body = ("https://" + HOST + "/android.zip").getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/android.zip") && !zipMissing) {
            body = zip();
            body = zipBytes < 0 ? body : Arrays.copyOf(body, zipBytes);
        } else {
            status = 404;
            body = "not found".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The bundle folder as a zip, its paths relative to the folder. */
    private byte[] zip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(bundle)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                zip.putNextEntry(new ZipEntry(bundle.relativize(file).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static SSLContext sslContext(Path keyDir) throws Exception {
        Path keyStore = keyDir.resolve("server.p12");
        if (!Files.exists(keyStore)) {
            Files.createDirectories(keyDir);
            Path cert = keyDir.resolve("server.crt");
            keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-keystore", keyStore.toString(),
                    "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "server", "-file", cert.toString(),
                    "-keystore", keyStore.toString(), "-storepass", PASSWORD);
            String trustStore = System.getProperty("javax.net.ssl.trustStore");
            if (trustStore != null) {
                Files.deleteIfExists(Path.of(trustStore));
                keytool("-importcert", "-noprompt", "-alias", "server", "-file", cert.toString(),
                        "-keystore", trustStore, "-storetype", "PKCS12", "-storepass", PASSWORD);
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore.toFile())) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }
}
