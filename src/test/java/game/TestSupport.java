/*
 * Helpers shared by the tests. They build store files and zipped version lists in the layout the
 * client reads, and run a local file server, over HTTPS if asked, that logs each path requested.
 * They also wait on conditions with a timeout and find windows and components by type. serve with
 * https needs the SSL context from ssl, which is built once per run and also made the default for
 * every HttpsURLConnection, so Client.openURL trusts the test server.
 */
package game;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Store files, version lists, a file server and window lookups for the tests. */
public class TestSupport {

	/**
	 * Built on first use by ssl() and then reused by every HTTPS server in the run.
	 */
	private static SSLContext ssl;

	/** The content gzipped, then its version as two big-endian bytes. */
	public static byte[] storeFile(String content, int version) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Closing the gzip stream first completes its trailer, so the version bytes land after
		// whole gzip data; for example, version 258 appends the bytes 1 and 2.
		try(GZIPOutputStream gzip = new GZIPOutputStream(out)) {
			gzip.write(content.getBytes());
		}
		out.write(new byte[] {(byte) (version >> 8), (byte) version});
		return out.toByteArray();
	}

	/** A version list of the four stores' files (null: version 0) and the index files. */
	public static byte[] versionList(byte[][][] stores, byte[] modelIndex, byte[] mapIndex, byte[] animIndex, byte[] midiIndex) throws IOException {
		// The index in this array is the store number, 0 to 3, and prefixes that store's entry
		// names.
		String[] names = {"model", "anim", "midi", "map"};
		Map<String, byte[]> entries = new LinkedHashMap<>();
		for(int store = 0; store < 4; store++) {
			ByteArrayOutputStream versions = new ByteArrayOutputStream();
			ByteArrayOutputStream crcs = new ByteArrayOutputStream();
			for(byte[] file : stores[store]) {
				CRC32 crc = new CRC32();
				// A null file becomes two zero bytes, giving version 0. Its CRC stays that of no
				// data, which is 0.
				if(file == null) {
					file = new byte[2];
				} else {
					// The CRC covers everything but the two trailing version bytes.
					crc.update(file, 0, file.length - 2);
				}
				int value = (int) crc.getValue();
				// The version entry is the file's last two bytes, copied as they are.
				versions.write(file, file.length - 2, 2);
				// Written big-endian, four bytes per file.
				crcs.write(new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
			}
			entries.put(names[store] + "_version", versions.toByteArray());
			entries.put(names[store] + "_crc", crcs.toByteArray());
		}
		// Map.of fixes no order for these four entries, which does not matter because Archive
		// looks entries up by name.
		entries.putAll(Map.of("model_index", modelIndex, "map_index", mapIndex, "anim_index", animIndex, "midi_index", midiIndex));
		return zip(entries);
	}

	public static byte[] zip(Map<String, byte[]> entries) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Entries are written in the map's iteration order, each under its key as the entry name.
		try(ZipOutputStream zip = new ZipOutputStream(out)) {
			for(Map.Entry<String, byte[]> entry : entries.entrySet()) {
				zip.putNextEntry(new ZipEntry(entry.getKey()));
				zip.write(entry.getValue());
			}
		}
		return out.toByteArray();
	}

	/**
	 * Serves the files by path on localhost (404 for others) and logs the paths asked for. Over
	 * HTTPS its self-signed certificate is the one that HttpsURLConnection trusts.
	 */
	public static HttpServer serve(Map<String, byte[]> files, List<String> requests, boolean https) throws Exception {
		// Port 0 lets the system pick a free port; base reads it back afterwards.
		InetSocketAddress address = new InetSocketAddress("localhost", 0);
		HttpServer server = https ? HttpsServer.create(address, 0) : HttpServer.create(address, 0);
		if(https) {
			((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(ssl()));
		}
		server.createContext("/", exchange -> {
			// Drops the leading slash, so "/0/1" becomes the key "0/1".
			String path = exchange.getRequestURI().getPath().substring(1);
			// Logged before the lookup, so paths answered with 404 are recorded too.
			requests.add(path);
			byte[] body = files.get(path);
			// A length of -1 tells the server that the 404 has no body.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			try(OutputStream out = exchange.getResponseBody()) {
				out.write(body == null ? new byte[0] : body);
			}
		});
		server.start();
		return server;
	}

	public static String base(HttpServer server) {
		return (server instanceof HttpsServer ? "https" : "http") + "://localhost:" + server.getAddress().getPort();
	}

	/**
	 * Synchronized so that concurrent first calls build only one context.
	 */
	private static synchronized SSLContext ssl() throws Exception {
		if(ssl == null) {
			Path keystore = Files.createTempDirectory("keystore").resolve("localhost.p12");
			char[] password = "changeit".toCharArray();
			// Runs the JDK's keytool to make a key pair for localhost in a new temporary PKCS12
			// keystore, and waits for it to finish before loading that file.
			new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
					"-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-keystore", keystore.toString(),
					"-storepass", "changeit").inheritIO().start().waitFor();
			KeyStore store = KeyStore.getInstance("PKCS12");
			try(InputStream in = Files.newInputStream(keystore)) {
				store.load(in, password);
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, password);
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// The same keystore serves as the trust store, so the server's self-signed certificate
			// is trusted.
			trust.init(store);
			ssl = SSLContext.getInstance("TLS");
			ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
			// This default applies to every HttpsURLConnection in the process, including the ones
			// Client.openURL opens.
			HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		}
		return ssl;
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Checks the condition, then sleeps 20 ms between checks; after 10 seconds without success
		// it throws AssertionError.
		for(long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(20)) {
			if(System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
		}
	}

	/** Polls until count requests came back, in the order that poll gave them. */
	public static List<OnDemandRequest> poll(OnDemand ondemand, int count) throws InterruptedException {
		List<OnDemandRequest> polled = new ArrayList<>();
		waitFor(() -> {
			// Each check polls once and keeps any result that is not null.
			Optional.ofNullable(ondemand.poll()).ifPresent(polled::add);
			return polled.size() == count;
		});
		return polled;
	}

	/** Waits for a showing window of that type. */
	public static <T extends Window> T window(Class<T> type) throws InterruptedException {
		// Only a window that is showing counts, not one that was merely created.
		Predicate<Window> match = w -> type.isInstance(w) && w.isShowing();
		waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(match));
		return type.cast(Arrays.stream(Window.getWindows()).filter(match).findFirst().get());
	}

	/** The first component under root of that type that matches. */
	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
		for(Component child : root.getComponents()) {
			if(type.isInstance(child) && match.test(type.cast(child))) {
				return type.cast(child);
			}
			// A depth-first search: a child's own subtree is searched before its later siblings.
			T found = child instanceof Container ? find((Container) child, type, match) : null;
			if(found != null) {
				return found;
			}
		}
		return null;
	}

	public static void disposeWindows() throws Exception {
		// Runs on the event thread and waits until every window has been disposed.
		javax.swing.SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
	}
}
