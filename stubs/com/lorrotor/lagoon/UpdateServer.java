// Stand-in (stubs/), not part of the game: the game's update server.
package com.lorrotor.lagoon;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the game's update server, not part of the game: HTTPS on 127.0.0.1 port 443 for the
 * name updates.example, which the test JVM resolves through stubs/hosts. Its key is the
 * self-signed certificate that the build makes with keytool, the same keystore that the JVM
 * trusts (javax.net.ssl.trustStore). It serves /media/game-android-stable.json and the package
 * that it names: the game's own manifest and resources packaged by aapt at the version published,
 * with the hash and size computed from that file.
 */
public final class UpdateServer implements AutoCloseable {
    static final String MANIFEST = "/media/game-android-stable.json";
    private final HttpsServer server;
    private volatile String packagePath;
    private volatile byte[] packageBytes;
    /** The manifest served; a test may change it to serve a wrong one. */
    volatile String manifest;

    private UpdateServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::serve);
        server.start();
    }

    public static UpdateServer start() throws Exception { return new UpdateServer(); }

    /** Packages the game at this version and offers it in the manifest. */
    public File publish(int versionCode, String versionName) throws Exception {
        File dir = new File("target/update-server/" + versionCode);
        dir.mkdirs();
        String manifestXml = new String(Files.readAllBytes(new File("src/main/AndroidManifest.xml").toPath()), StandardCharsets.UTF_8)
                .replaceFirst("android:versionCode=\"[^\"]*\"", "android:versionCode=\"" + versionCode + "\"")
                .replaceFirst("android:versionName=\"[^\"]*\"", "android:versionName=\"" + versionName + "\"");
        File xml = new File(dir, "AndroidManifest.xml");
        Files.write(xml.toPath(), manifestXml.getBytes(StandardCharsets.UTF_8));
        File apk = new File(dir, "game.apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", xml.getPath(), "-S", "src/main/res",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IOException("aapt failed");
        byte[] bytes = Files.readAllBytes(apk.toPath());
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sha.append(String.format("%02x", b));
        packagePath = "/media/MirSeaLagoon" + versionName + ".apk";
        packageBytes = bytes;
        manifest = "{\"version_code\":" + versionCode + ",\"version\":\"" + versionName + "\",\"download_url\":\"https://updates.example"
                + packagePath + "\",\"sha256\":\"" + sha + "\",\"size\":" + bytes.length + "}";
        return apk;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = MANIFEST.equals(path) && manifest != null ? manifest.getBytes(StandardCharsets.UTF_8)
                : path.equals(packagePath) ? packageBytes : null;
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    @Override
    public void close() { server.stop(0); }
}
