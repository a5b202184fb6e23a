/*
 * Launcher start-up. create() gives the client a user id from uid.dat, loads the settings file or
 * writes one with defaults, and copies each setting into static fields on Client, Censor and
 * MusicSystem. It then builds the frame on the Swing event thread. The frame is a fixed background
 * image with invisible buttons: two start world selection in low- or high-memory mode, and one
 * opens a settings dialog whose edits are copied into the same static fields again. A news page is
 * fetched on a background thread into an HTML pane.
 */
package game.swing;

import game.Censor;
import game.Client;
import game.ClientBase;
import game.IOUtil;
import game.MusicSystem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;

/** detail select frame */
public class DetailSelect extends JFrame {
    /**
     * Settings shared by create(), the settings button and SettingsDialog; it is null until
     * create() has run.
     */
    public static Properties properties;

    static {
        // Sets the User-Agent header that the JDK's built-in HTTP client sends on URL connections
        // made after this point.
        System.setProperty("http.agent", "Scape05");
        try {
            // If the system look and feel cannot be installed, the exception is swallowed and
            // Swing keeps its default look.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) { }
    }

    /**
     * Must run before any frame is built, because the constructor and the settings button both
     * read the properties field it assigns. Any I/O failure, or a non-integer volume, scale or
     * interpolation value, propagates out as an exception.
     */
    public static void create() throws IOException {
        Path path = IOUtil.getPath("uid.dat");
        // The id file is written only when it is missing, so the same stored number is reused on
        // every later launch.
        if(!Files.exists(path)) {
            try(DataOutputStream dos = new DataOutputStream(Files.newOutputStream(
                    path, StandardOpenOption.CREATE, StandardOpenOption.WRITE))) {
                // Math.random() is below 1, so the cast yields 0 to 99999998, written as a 4-byte
                // big-endian int.
                dos.writeInt((int) (Math.random() * 99999999));
            }
        }
        try(DataInputStream dis = new DataInputStream(Files.newInputStream(
                path, StandardOpenOption.READ))) {
            // Adds one to the stored value: a file holding 41 gives uid 42, so an id written here
            // always ends up between 1 and 99999999.
            Client.uid = dis.readInt() + 1;
        }
        properties = new Properties();
        path = IOUtil.getPath("properties");
        // An existing file is loaded as is. Keys it lacks fall back to the defaults passed to
        // getProperty below, and are not written back.
        if(Files.exists(path)) {
            try(InputStream in = Files.newInputStream(path, StandardOpenOption.READ)) {
                properties.load(in);
            }
        } else {
            // First-run defaults. The keys disable-seasons, timeStamps, screenshot, roofs, dither,
            // headicons and autoLogin are not written here and rely on the getProperty defaults
            // below.
            properties.setProperty("disable-censor", "false");
            properties.setProperty("camera-mouse", "true");
            properties.setProperty("default-user", "");
            properties.setProperty("default-pass", "");
            properties.setProperty("default-music-volume", "3");
            properties.setProperty("disable-music", "false");
            properties.setProperty("disable-sound", "false");
            properties.setProperty("sleeve-plates", "true");
            properties.setProperty("old-cursor", "true");
            properties.setProperty("scale", "1");
            properties.setProperty("interpolation", "2");
            properties.setProperty("globalChat", "true");
            properties.setProperty("disable-discord", "true");
            properties.setProperty("mouseZoom", "false");
            try(OutputStream out = Files.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
                // Saves the defaults so the next launch takes the load branch above.
                properties.store(out, "scape05");
            }
        }

        // The property stores the inverse flag, so censoring is on unless disable-censor is
        // "true".
        Censor.enabled = !Boolean.parseBoolean(properties.getProperty("disable-censor", "false"));
        Client.defaultUsername = properties.getProperty("default-user", "");
        Client.defaultPassword = properties.getProperty("default-pass", "");
        // The volume is clamped to 0..5: "9" gives 5 and "-2" gives 0. A non-numeric value throws
        // NumberFormatException out of create().
        MusicSystem.defaultVolume = Math.max(0, Math.min(5, Integer.parseInt(
                properties.getProperty("default-music-volume", "3"))));
        Client.disableThemeMusic = Boolean.parseBoolean(
                properties.getProperty("disable-music", "false"));
        Client.disableSound = Boolean.parseBoolean(
                properties.getProperty("disable-sound", "false"));
        Client.middleMouseCamera = Boolean.parseBoolean(
                properties.getProperty("camera-mouse", "true"));
        Client.early05Sprites = Boolean.parseBoolean(
                properties.getProperty("sleeve-plates", "true"));
        Client.oldCursor = Boolean.parseBoolean(
                properties.getProperty("old-cursor", "true"));
        // The scale is taken as written, with no clamping. Boolean.parseBoolean maps anything
        // other than a case-insensitive "true" to false.
        Client.scaleSetting = Integer.parseInt(
                properties.getProperty("scale", "1"));
        Client.RPCDisabled = Boolean.parseBoolean(
                properties.getProperty("disable-discord", "true"));
        Client.interpolation = Integer.parseInt(
                properties.getProperty("interpolation", "2"));
        Client.disableSeasons = Boolean.parseBoolean(
                properties.getProperty("disable-seasons", "false"));
        Client.globalChat = Boolean.parseBoolean(
                properties.getProperty("globalChat", "true"));
        Client.mouseZoom = Boolean.parseBoolean(
                properties.getProperty("mouseZoom", "false"));
        Client.timeStamps = Boolean.parseBoolean(
                properties.getProperty("timeStamps", "false"));
        Client.screenshotButton = Boolean.parseBoolean(
            properties.getProperty("screenshot", "false"));
        Client.removeRoofs = Boolean.parseBoolean(
            properties.getProperty("roofs", "false"));
        Client.disableDithering = Boolean.parseBoolean(
            properties.getProperty("dither", "false"));
        Client.newStyleHeadIcons = Boolean.parseBoolean(
            properties.getProperty("headicons", "false"));
        // Auto-login is forced off unless both a saved username and a saved password are
        // non-empty; only then is the autoLogin property consulted.
        if(Client.defaultUsername.isEmpty() || Client.defaultPassword.isEmpty()) {
            Client.autoLogin = false;
        } else {
            Client.autoLogin = Boolean.parseBoolean(
                    properties.getProperty("autoLogin", "false"));
        }

        // The frame is built later on the event dispatch thread. An IOException, such as a missing
        // image, is shown in an error dialog and the frame never appears.
        SwingUtilities.invokeLater(() -> {
            try {
                new DetailSelect();
            } catch (IOException e) {
                JOptionPane.showMessageDialog(null, "There was a problem: " + e, "Error", JOptionPane.ERROR_MESSAGE);
                e.printStackTrace();
            }
        });
    }

    private DetailSelect() throws IOException {
        setTitle("Scape05 - Detail Select");
        setResizable(false);
        // Closing this window ends the JVM; start() uses dispose() instead, so the process keeps
        // running into world selection.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLayout(new BorderLayout());
        setBackground(Color.BLACK);
        setIconImage(IOUtil.getImage("icon.png"));

        // Every control below is placed in this image's pixel coordinates.
        Background bg = new Background("detailselect.png");
        // A null layout makes the setBounds values of the child buttons and the scroll pane
        // absolute positions on the image.
        bg.setLayout(null);
        // The left hot-spot starts in low-memory mode and the right one in high-memory mode.
        bg.add(new Button(8, 158, 163, 86, () -> start(true)));
        bg.add(new Button(306, 158, 163, 86, () -> start(false)));
        // The dialog receives the shared properties object. Once setVisible returns, the same
        // reads as in create() are repeated, so edits the dialog made to that object reach the
        // static fields.
        bg.add(new Button(432, 570, 34, 34, () -> {
            SettingsDialog dialog = new SettingsDialog(properties);
            dialog.pack();
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            Censor.enabled = !Boolean.parseBoolean(properties.getProperty("disable-censor", "false"));
            Client.defaultUsername = properties.getProperty("default-user", "");
            Client.defaultPassword = properties.getProperty("default-pass", "");
            MusicSystem.defaultVolume = Math.max(0, Math.min(5, Integer.parseInt(
                    properties.getProperty("default-music-volume", "3"))));
            Client.disableThemeMusic = Boolean.parseBoolean(
                    properties.getProperty("disable-music", "false"));
            Client.disableSound = Boolean.parseBoolean(
                    properties.getProperty("disable-sound", "false"));
            Client.middleMouseCamera = Boolean.parseBoolean(
                    properties.getProperty("camera-mouse", "true"));
            Client.early05Sprites = Boolean.parseBoolean(
                    properties.getProperty("sleeve-plates", "true"));
            Client.oldCursor = Boolean.parseBoolean(
                    properties.getProperty("old-cursor", "true"));
            Client.scaleSetting = Integer.parseInt(
                    properties.getProperty("scale", "1"));
            Client.disableSeasons = Boolean.parseBoolean(
                    properties.getProperty("disable-seasons", "false"));
            Client.interpolation = Integer.parseInt(
                    properties.getProperty("interpolation", "2"));
            Client.RPCDisabled = Boolean.parseBoolean(
                    properties.getProperty("disable-discord", "true"));
            Client.globalChat = Boolean.parseBoolean(
                    properties.getProperty("globalChat", "true"));
            Client.mouseZoom = Boolean.parseBoolean(
                    properties.getProperty("mouseZoom", "false"));
            Client.timeStamps = Boolean.parseBoolean(
                    properties.getProperty("timeStamps", "false"));
            Client.screenshotButton = Boolean.parseBoolean(
                    properties.getProperty("screenshot", "false"));
            Client.removeRoofs = Boolean.parseBoolean(
                    properties.getProperty("roofs", "false"));
            Client.disableDithering = Boolean.parseBoolean(
                    properties.getProperty("dither", "false"));
            Client.newStyleHeadIcons = Boolean.parseBoolean(
                properties.getProperty("headicons", "false"));
            if(Client.defaultUsername.isEmpty() || Client.defaultPassword.isEmpty()) {
                Client.autoLogin = false;
            } else {
                Client.autoLogin = Boolean.parseBoolean(
                        properties.getProperty("autoLogin", "false"));
            }
            // These flags are set for the client to pick up, so that scale, the report button
            // label and the chat modes reflect the new settings.
            ClientBase.rescale = true;
            if(Client.screenshotButton) {
                Client.reportButtonText = "Screenshot";
            } else {
                Client.reportButtonText = "Report abuse";
            }
            Client.updateChatModes = true;
        }));

        JEditorPane pane = new JEditorPane();
        pane.setContentType("text/html");
        pane.setEditable(false);
        pane.setBackground(Color.BLACK);
        pane.setForeground(Color.WHITE);
        DefaultCaret caret = (DefaultCaret)pane.getCaret();
        // NEVER_UPDATE keeps the caret still when the text is replaced, so loading the news does
        // not scroll the view away from the top.
        caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        HTMLEditorKit kit = new HTMLEditorKit();
        // Forces white body text in the HTML, since the pane's foreground colour alone does not
        // style HTML content.
        kit.getStyleSheet().addRule("body { color:white; }");
        pane.setEditorKit(kit);
        Document doc = kit.createDefaultDocument();
        pane.setDocument(doc);
        // Placeholder text, replaced by the news page or by an error message from the thread
        // below.
        pane.setText("<body>Loading...</body>");

        JScrollPane scrollPane = new JScrollPane(pane);
        scrollPane.setBorder(null);
        scrollPane.setViewportBorder(null);
        // Absolute position and size on the background image, allowed by its null layout.
        scrollPane.setBounds(83, 271, 300, 250);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        bg.add(scrollPane);

        add(bg);
        // pack() sizes the frame to the background's fixed preferred size before it is centred on
        // screen and shown.
        this.pack();
        this.setLocationRelativeTo(null);
        this.setVisible(true);
        this.repaint();

        // The news is fetched off the event thread, so the window appears without waiting for the
        // network.
        new Thread(() -> {
            try(DataInputStream dis = Client.openURLHTTP("news.html")) {
                try(ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    // The whole response is copied in 8192-byte chunks into memory, then decoded
                    // with the platform default charset.
                    while((read = dis.read(buffer)) != -1) {
                        baos.write(buffer, 0, read);
                    }
                    pane.setText(baos.toString());
                }
            } catch(Exception e) {
                // On any failure the exception message is shown in the pane instead, wrapped in a
                // body tag.
                pane.setText("<body>" + e.getMessage() + "</body>");
            }
            this.repaint();
        }).start();
    }

    /**
     * The frame is disposed only after WorldSelect.create succeeds. On failure an error dialog is
     * shown and the process exits with status 0.
     */
    private void start(boolean lowmem) {
        try {
            WorldSelect.create(lowmem);
            dispose();
        } catch(Exception e) {
            JOptionPane.showMessageDialog(this, "There was an issue opening the world page: "
                    + e, "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
    }
}
