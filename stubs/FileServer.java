// Stand-in for the game's web site and file server: serves a folder's files by their path over
// HTTP and HTTPS on localhost, 404 for a file that isn't there. The HTTPS side uses a self-signed
// certificate for localhost, made with the JDK's keytool into localhost.p12 beside the folder.
// Run: java stubs/FileServer.java FOLDER HTTP_PORT HTTPS_PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FileServer {
    static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        Path folder = Paths.get(args[0]).toAbsolutePath().normalize();
        Path keystore = folder.getParent().resolve("localhost.p12");
        if(!Files.exists(keystore)) {
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", keystore.toString(),
                    "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD)).inheritIO().start();
            if(keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try(InputStream in = Files.newInputStream(keystore)) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[1])), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[2])), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for(HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", exchange -> serve(folder, exchange));
            server.start();
        }
        System.out.println("Serving " + folder + " on http://localhost:" + args[1] + " and https://localhost:" + args[2]);
        System.out.println("Trust store for the client: " + keystore);
    }

    static void serve(Path folder, HttpExchange exchange) throws IOException {
        Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        boolean found = file.startsWith(folder) && Files.isRegularFile(file);
        byte[] body = found ? Files.readAllBytes(file) : "Not found".getBytes();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + (found ? 200 : 404));
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        try(OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
