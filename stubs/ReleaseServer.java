// Stand-in for GitHub's releases API, which no machine here reaches: an HTTPS server on 127.0.0.1:443
// that publishes the yt-dlp zipapp it is given as yt-dlp's latest release and serves it as the asset.
// Run: java stubs/ReleaseServer.java ZIPAPP KEYSTORE (the build makes target/github.p12).
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.regex.*;
import java.util.zip.ZipFile;
import javax.net.ssl.*;

public class ReleaseServer {
    public static void main(String[] args) throws Exception {
        byte[] zipapp = Files.readAllBytes(Path.of(args[0]));
        String version;
        try (ZipFile zip = new ZipFile(args[0])) {
            String source = new String(zip.getInputStream(zip.getEntry("yt_dlp/version.py")).readAllBytes());
            Matcher matcher = Pattern.compile("__version__ = '([^']+)'").matcher(source);
            matcher.find();
            version = matcher.group(1);
        }
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(args[1]), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        // Unlike GitHub's response, this JSON holds only tag_name, name and one asset, and its
        // download URL points at a path this server serves rather than at github.com.
        String release = "{\"tag_name\":\"" + version + "\",\"name\":\"yt-dlp " + version + "\",\"assets\":"
                + "[{\"name\":\"yt-dlp\",\"browser_download_url\":\"https://api.github.com/download/yt-dlp\"}]}";
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/repos/yt-dlp/yt-dlp/releases/latest", exchange -> send(exchange, release.getBytes()));
        server.createContext("/download/yt-dlp", exchange -> send(exchange, zipapp));
        server.start();
        System.out.println("publishing yt-dlp " + version);
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
