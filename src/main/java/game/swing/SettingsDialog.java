/*
 * A modal dialog that edits the client's properties file. The constructor reads each value from
 * the given Properties, using a default where a key is missing. It builds the check boxes, text
 * fields and spinners, then wires up OK, Cancel, the window's close box and Escape. OK copies
 * every widget back into that same Properties object, writes the object to the properties file in
 * the client's folder and closes the dialog. Cancel and the other close routes only dispose the
 * dialog, so neither the object nor the file changes.
 */
package game.swing;

import game.IOUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;

/** edits the keys that DetailSelect reads, with DetailSelect's defaults */
public class SettingsDialog extends JDialog {
    /**
     * Each pair is a property key and its default text. The key is also the check box label, and
     * the order here sets the order in the grid.
     */
    private static final String[][] CHECK_BOXES = {
        {"disable-censor", "false"}, {"camera-mouse", "true"}, {"disable-music", "false"},
        {"disable-sound", "false"}, {"sleeve-plates", "true"}, {"old-cursor", "true"},
        {"disable-discord", "true"}, {"disable-seasons", "false"}, {"globalChat", "true"},
        {"mouseZoom", "false"}, {"timeStamps", "false"}, {"screenshot", "false"}, {"roofs", "false"},
        {"dither", "false"}, {"headicons", "false"}, {"autoLogin", "false"}};

    private final Properties properties;
    /**
     * Insertion order follows CHECK_BOXES, and onOK walks the map to write every box back under
     * its key.
     */
    private final Map<String, JCheckBox> checkBoxes = new LinkedHashMap<>();
    private final JTextField username;
    private final JPasswordField password;
    private final JSpinner volume;
    private final JSpinner scale;
    private final JSpinner interpolation;
    private JPanel contentPane;
    private JButton buttonOK;
    private JButton buttonCancel;

    public SettingsDialog(Properties properties) {
        this.properties = properties;
        username = new JTextField(properties.getProperty("default-user", ""), 12);
        password = new JPasswordField(properties.getProperty("default-pass", ""), 12);
        // The stored volume is clamped into the spinner's range of 0 to 5, so "9" shows as 5 and
        // "-2" as 0. Text that is not a number throws NumberFormatException out of the
        // constructor.
        volume = new JSpinner(new SpinnerNumberModel(Math.max(0, Math.min(5,
                Integer.parseInt(properties.getProperty("default-music-volume", "3")))), 0, 5, 1));
        // The scale and interpolation spinners have no minimum or maximum, so any integer can be
        // stored.
        scale = new JSpinner(new SpinnerNumberModel(Integer.parseInt(properties.getProperty("scale", "1")), null, null, 1));
        interpolation = new JSpinner(new SpinnerNumberModel(
                Integer.parseInt(properties.getProperty("interpolation", "2")), null, null, 1));
        // setupUI creates contentPane and both buttons, so it must run before they are used below;
        // otherwise those calls would get null.
        setupUI();
        setTitle("Settings");
        setContentPane(contentPane);
        setModal(true);
        // Pressing Enter in the dialog clicks OK.
        getRootPane().setDefaultButton(buttonOK);

        buttonOK.addActionListener(e -> onOK());
        buttonCancel.addActionListener(e -> onCancel());

// call onCancel() when cross is clicked
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                onCancel();
            }
        });

// call onCancel() on ESCAPE
        contentPane.registerKeyboardAction(e -> onCancel(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    private void onOK() {
        // Every box is written as "true" or "false", so after OK every check box key is present in
        // the properties, even keys that were missing before.
        checkBoxes.forEach((key, box) -> properties.setProperty(key, String.valueOf(box.isSelected())));
        properties.setProperty("default-user", username.getText());
        // The password chars become a String and are stored as plain text in the properties.
        properties.setProperty("default-pass", new String(password.getPassword()));
        properties.setProperty("default-music-volume", volume.getValue().toString());
        properties.setProperty("scale", scale.getValue().toString());
        properties.setProperty("interpolation", interpolation.getValue().toString());
        // store rewrites the whole file from the Properties object, so any keys it holds that the
        // dialog does not show are written out too.
        try(OutputStream out = Files.newOutputStream(IOUtil.getPath("properties"))) {
            properties.store(out, null);
        } catch(IOException e) {
            // On a write failure the Properties object already holds the new values, and the
            // dialog still closes.
            JOptionPane.showMessageDialog(this, "The settings could not be saved: " + e, "Error", JOptionPane.ERROR_MESSAGE);
        }
        dispose();
    }

    private void onCancel() {
        dispose();
    }

    private void setupUI() {
        // Two columns with rows added as needed: the 16 check boxes fill eight rows, then each
        // label and its field share a row.
        JPanel fields = new JPanel(new GridLayout(0, 2, 8, 4));
        for(String[] checkBox : CHECK_BOXES) {
            JCheckBox box = new JCheckBox(checkBox[0],
                    Boolean.parseBoolean(properties.getProperty(checkBox[0], checkBox[1])));
            checkBoxes.put(checkBox[0], box);
            fields.add(box);
        }
        fields.add(new JLabel("default-user"));
        fields.add(username);
        fields.add(new JLabel("default-pass"));
        fields.add(password);
        fields.add(new JLabel("default-music-volume"));
        fields.add(volume);
        fields.add(new JLabel("scale"));
        fields.add(scale);
        fields.add(new JLabel("interpolation"));
        fields.add(interpolation);
        buttonOK = new JButton("OK");
        buttonCancel = new JButton("Cancel");
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(buttonOK);
        buttons.add(buttonCancel);
        contentPane = new JPanel(new BorderLayout(0, 10));
        contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        contentPane.add(fields, BorderLayout.CENTER);
        contentPane.add(buttons, BorderLayout.SOUTH);
    }
}
