/*
 * Drives the settings dialog the way a user would. Each test starts DetailSelect in an empty home
 * folder, opens the dialog from its settings button, ticks screenshot, disable-censor and
 * autoLogin, and types a username. The first test presses OK and expects the file and Client's
 * fields to take the new values, including on a later start. The second presses Cancel and expects
 * the file and fields to keep what the first start wrote.
 */
package game.swing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import game.Censor;
import game.Client;
import game.TestSupport;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsDialogTest {

    private Path file;
    private SettingsDialog dialog;

    /** starts the program and opens the settings from the Detail Select window's small button */
    @BeforeEach
    void setUp(@TempDir Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        file = home.resolve(".gameclient").resolve("properties");
        DetailSelect.create();
        DetailSelect frame = TestSupport.window(DetailSelect.class);
        // The settings button is picked out by its x position of 432, so moving it in DetailSelect
        // breaks this lookup.
        Button settings = TestSupport.find(frame, Button.class, b -> b.getX() == 432);
        // invokeLater, because the modal dialog blocks doClick until it closes; invokeAndWait
        // would wait forever.
        SwingUtilities.invokeLater(settings::doClick);
        dialog = TestSupport.window(SettingsDialog.class);
        SwingUtilities.invokeAndWait(() -> {
            TestSupport.find(dialog, JCheckBox.class, b -> b.getText().equals("screenshot")).setSelected(true);
            TestSupport.find(dialog, JCheckBox.class, b -> b.getText().equals("disable-censor")).setSelected(true);
            TestSupport.find(dialog, JCheckBox.class, b -> b.getText().equals("autoLogin")).setSelected(true);
            // The first JTextField in the grid is the username field; the password field, also a
            // JTextField, comes later.
            TestSupport.find(dialog, JTextField.class, f -> true).setText("alice");
        });
    }

    @AfterEach
    void tearDown() throws Exception {
        TestSupport.disposeWindows();
    }

    private void click(String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> TestSupport.find(dialog, JButton.class, b -> b.getText().equals(text)).doClick());
        // An empty task on the event queue returns only after the events queued by the click have
        // run.
        SwingUtilities.invokeAndWait(() -> { });
    }

    @Test
    void okSavesAndAppliesTheSettings() throws Exception {
        click("OK");
        Properties saved = new Properties();
        try(InputStream in = Files.newInputStream(file)) {
            saved.load(in);
        }
        assertEquals("true", saved.getProperty("screenshot"));
        assertEquals("alice", saved.getProperty("default-user"));
        // No password was typed and the new home folder had none, so an empty one is saved.
        assertEquals("", saved.getProperty("default-pass"));
        // OK is expected to take effect at once, without a restart: the report button text changes
        // and censoring turns off.
        assertEquals("Screenshot", Client.reportButtonText);
        assertFalse(Censor.enabled);
        assertEquals("alice", Client.defaultUsername);
        assertFalse(Client.autoLogin);

        // Cleared so that only a fresh read of the saved file can set it back to true.
        Client.screenshotButton = false;
        DetailSelect.create();
        assertTrue(Client.screenshotButton);
    }

    @Test
    void cancelChangesNothing() throws Exception {
        // The file as written by the first start, before the dialog was opened.
        byte[] before = Files.readAllBytes(file);
        click("Cancel");
        assertArrayEquals(before, Files.readAllBytes(file));
        assertFalse(Client.screenshotButton);
        assertTrue(Censor.enabled);
        // The username typed in setUp should not reach Client after Cancel.
        assertEquals("", Client.defaultUsername);
    }
}
