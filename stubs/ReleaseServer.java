// Stand-in for GitHub's release download service, which can't be reached here. It serves
// <folder>/<tag>/<file> at /sample-dev/card-releases/releases/download/<tag>/<file>: github.com
// answers with a 302 to release-assets.githubusercontent.com, which serves the bytes; 404 for what
// the folder lacks. Each request is logged as host, path, status. It listens on 127.0.0.1:443 (run
// as root); stubs/hosts points the three host names here. When missing, its certificate
// (stubs/server.p12) and the clients' trust store (stubs/trust.p12) are made with keytool.
// Run from the project's root: java stubs/ReleaseServer.java <folder>
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ReleaseServer {
    static final String PASSWORD = "changeit";
    static final Pattern RELEASE = Pattern.compile("/sample-dev/card-releases/releases/download/([^/]+)/([^/]+)");

    static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 3];
        command[0] = "keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        command[args.length + 1] = "-storepass";
        command[args.length + 2] = PASSWORD;
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IllegalStateException("keytool failed");
    }

    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args[0]);
        if (!Files.exists(Path.of("stubs/server.p12"))) {
            keytool("-genkeypair", "-keystore", "stubs/server.p12", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=github.com",
                "-ext", "SAN=dns:github.com,dns:release-assets.githubusercontent.com,dns:objects.githubusercontent.com", "-validity", "3650");
            keytool("-exportcert", "-keystore", "stubs/server.p12", "-alias", "server", "-file", "stubs/server.cer");
            keytool("-importcert", "-noprompt", "-keystore", "stubs/trust.p12", "-alias", "server", "-file", "stubs/server.cer");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("stubs/server.p12"))) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":443$", "");
            String path = exchange.getRequestURI().getPath();
            Matcher release = RELEASE.matcher(path);
            Path file = release.matches() ? folder.resolve(release.group(1)).resolve(release.group(2)) : null;
            int status = file == null || !Files.isRegularFile(file) ? 404 : host.equals("github.com") ? 302 : 200;
            System.out.println(host + " " + path + " " + status);
            if (status == 302) exchange.getResponseHeaders().set("Location", "https://release-assets.githubusercontent.com" + path);
            byte[] body = status == 200 ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Serving " + folder + " at https://github.com (127.0.0.1:443)");
    }
}
