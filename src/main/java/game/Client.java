/*
 * Starts the program and downloads the game's files. main hands control to DetailSelect, and a
 * world chosen in WorldSelect sets filehost and lowMemory before start opens a small status
 * window. start then runs load on a new thread. load makes the five cache stores, reads the
 * versionlist archive from the file host into a new OnDemand, and asks for every file of the first
 * four stores. It then polls until none remain, counting the files that came back with and without
 * data. Settings live in static fields that other classes fill in before start.
 */
package game;

import game.swing.DetailSelect;
import game.swing.DevTools;

import java.awt.event.KeyEvent;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.KeyStroke;

public class Client extends ClientBase {

	public static int uid;
	public static String defaultUsername;
	public static String defaultPassword;
	public static boolean disableThemeMusic;
	public static boolean disableSound;
	public static boolean middleMouseCamera;
	public static boolean early05Sprites;
	public static boolean oldCursor;
	public static int scaleSetting;
	public static boolean RPCDisabled;
	public static int interpolation;
	public static boolean disableSeasons;
	public static boolean globalChat;
	public static boolean mouseZoom;
	public static boolean timeStamps;
	public static boolean screenshotButton;
	public static boolean removeRoofs;
	public static boolean disableDithering;
	public static boolean newStyleHeadIcons;
	public static boolean autoLogin;
	public static String reportButtonText;
	public static boolean updateChatModes;
	public static boolean loggedIn;
	public static boolean lowMemory;
	/**
	 * Read once from the dev system property and false unless it says true; only when it is true
	 * does F12 open the developer tools.
	 */
	public static boolean dev = Boolean.parseBoolean(System.getProperty("dev", "false"));
	/**
	 * True unless the validate system property says otherwise; the tests show that with it false,
	 * any cached file is used without a download.
	 */
	public static boolean validate = Boolean.parseBoolean(System.getProperty("validate", "true"));
	/**
	 * Base address for openURL, set by WorldSelect before start; openURL adds the slash, so the
	 * host should not end with one.
	 */
	public static String filehost;
	/**
	 * load gives each of the five stores its own folder, named 0 to 4 under the cache folder; the
	 * tests keep store s's files in filestore[s + 1].
	 */
	public static FileStore[] filestore = new FileStore[5];
	public static OnDemand ondemand;

	public static void main(String[] args) throws IOException {
		DetailSelect.create();
	}

	/**
	 * A file of the web host.
	 */
	public static DataInputStream openURLHTTP(String path) throws IOException {
		return new DataInputStream(new URL(System.getProperty("webhost", "http://localhost:8080") + "/" + path).openStream());
	}

	/**
	 * A file of the world's file host; a failed answer's connection is closed.
	 */
	public static InputStream openURL(String path) throws IOException {
		URLConnection conn = new URL(filehost + "/" + path).openConnection();
		try {
			return conn.getInputStream();
		} catch(IOException e) {
			// No stream is handed back on failure, so the caller has nothing to close;
			// disconnecting here lets go of the HTTP connection before the error is rethrown.
			if(conn instanceof HttpURLConnection http) {
				http.disconnect();
			}
			throw e;
		}
	}

	/**
	 * Opens the client's window, then loads the cache and every file of the version list.
	 */
	public static void start(String world) {
		// The title shows the world and the detail level chosen, for example "World 2 - low
		// detail".
		JFrame frame = new JFrame(world + (lowMemory ? " - low detail" : " - high detail"));
		JLabel status = new JLabel("Loading...");
		frame.add(status);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getRootPane().registerKeyboardAction(e -> {
			if(dev) {
				DevTools tools = new DevTools();
				tools.pack();
				tools.setLocationRelativeTo(frame);
				tools.setVisible(true);
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		frame.setSize(480, 120);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		// load blocks while it polls, so it runs on its own thread and the window stays
		// responsive; whatever text load returns, a summary or an error, replaces the label.
		new Thread(() -> status.setText(load(status))).start();
	}

	private static String load(JLabel status) {
		try {
			for(int i = 0; i < filestore.length; i++) {
				filestore[i] = new FileStore(IOUtil.getPath("cache").resolve(String.valueOf(i)));
			}
			Archive archive;
			try(InputStream in = openURL("versionlist")) {
				archive = new Archive(in.readAllBytes());
			}
			ondemand = new OnDemand();
			ondemand.read(archive);
			// Only stores 0 to 3 are requested, each file at priority 1.
			for(int store = 0; store < 4; store++) {
				for(int file = 0; file < ondemand.getStoreSize(store); file++) {
					ondemand.request(store, file, 1);
				}
			}
			int loaded = 0;
			int failed = 0;
			// A null from poll means no file has finished yet, so the label shows the OnDemand
			// message, or a default when that message is empty, and the loop waits 20 ms before it
			// asks again.
			while(ondemand.remaining() > 0) {
				OnDemandRequest request = ondemand.poll();
				if(request == null) {
					status.setText(ondemand.message.isEmpty() ? "Loading files..." : ondemand.message);
					Thread.sleep(20);
				} else if(request.data == null || request.data.length == 0) {
					failed++;
				} else {
					loaded++;
				}
			}
			// For example, 8 requests with data and 2 without give "8 files loaded, 2 failed".
			return String.format("%d files loaded, %d failed", loaded, failed);
		} catch(Exception e) {
			return "Could not load the files: " + e;
		}
	}
}
