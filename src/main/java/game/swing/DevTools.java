/*
 * Developer dialog whose one action rebuilds per-file version, checksum and index tables for the
 * four file stores used here. For each store it walks every file, writes the file's last two bytes
 * to a version file and a CRC32 of the rest to a checksum file, and collects one index value per
 * file from Client.ondemand. It then writes each index list to its own file in the working
 * directory. OK, Escape and the window's close box all route to onOK(), which disposes the modal
 * dialog.
 */
package game.swing;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import game.Client;
import game.FileStore;

import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class DevTools extends JDialog {
    private JPanel contentPane;
    /**
     * Package-private, unlike the other components; it is created in $$$setupUI$$$ and wired in
     * the constructor.
     */
    JButton btnVersions;

    private JButton buttonOK;

    public DevTools() {
        // The components must be created first, because the lines below reference contentPane,
        // buttonOK and btnVersions.
        $$$setupUI$$$();
        setContentPane(contentPane);
        // Because the dialog is modal, setVisible(true) blocks its caller until onOK() disposes
        // it.
        setModal(true);
        // Pressing Enter anywhere in the dialog triggers OK.
        getRootPane().setDefaultButton(buttonOK);

        buttonOK.addActionListener(e -> onOK());

// call onOK() when cross is clicked
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // With DO_NOTHING_ON_CLOSE set above, this listener is the only thing that closes the
        // window from the close box.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                onOK();
            }
        });

// call onOK() on ESCAPE
        contentPane.registerKeyboardAction(e -> onOK(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // Runs on the event thread, so the dialog stays unresponsive until all files are written.
        // Output goes to files such as model_version, model_crc and model_index in the current
        // working directory, overwriting any earlier copies.
        btnVersions.addActionListener(e -> {
            try {
                // files[i] names the output for Client.filestore[i + 1]: stores 1 to 4 become
                // model, anim, midi and map. Store 0 is not touched.
                String[] files = {"model", "anim", "midi", "map"};
                // One CRC32 instance is reused, reset before each file.
                CRC32 crc32 = new CRC32();
                List<Integer> model_index = new ArrayList<>();
                List<Integer> anim_index = new ArrayList<>();
                List<Integer> midi_index = new ArrayList<>();
                List<Integer> map_index = new ArrayList<>();
                for(int i = 0; i < 4; i++) {
                    FileStore store = Client.filestore[i + 1];
                    try(OutputStream version = Files.newOutputStream(Paths.get(files[i] + "_version"));
                        OutputStream checksum = Files.newOutputStream(Paths.get(files[i] + "_crc"))
                    ) {
                        // Exactly one 2-byte version entry and one 4-byte checksum entry are
                        // written per file slot, so entry n in each output file belongs to file n.
                        for(int file = 0; file < store.getFileCount(); file++) {
                            byte[] data = store.get(file);
                            if(data != null && data.length > 0) {
                                // The trailing two bytes are treated as the version. For a 10-byte
                                // file, these are data[8] and data[9], and the CRC covers
                                // data[0..7].
                                version.write(data[data.length - 2]);
                                version.write(data[data.length - 1]);
                                crc32.reset();
                                crc32.update(data, 0, data.length - 2);
                                // The cast keeps the low 32 bits of the CRC. OutputStream.write
                                // keeps only the low 8 bits of its argument, so the four shifts
                                // emit big-endian bytes: 0x12345678 becomes 12 34 56 78.
                                int crc = (int) crc32.getValue();
                                checksum.write(crc >> 24);
                                checksum.write(crc >> 16);
                                checksum.write(crc >> 8);
                                checksum.write(crc);
                                // Index values for present files are collected only when ondemand
                                // exists. Absent files always add a 0, so with ondemand null the
                                // lists hold only zeros and can be shorter than the file count.
                                if(Client.ondemand != null) {
                                    if(i == 0) {
                                        int attributes = 0;
                                        if(file < Client.ondemand.modelAttributes.length)
                                            attributes = Client.ondemand.modelAttributes[file];
                                        // A present file's zero value is raised to 1, so 0 in an
                                        // index always means an absent file. A file with
                                        // attributes 0 records 1, while a missing file records 0.
                                        if(attributes == 0)
                                            attributes = 1;
                                        model_index.add(attributes);
                                    } else if(i == 1) {
                                        int anims = 0;
                                        if(file < Client.ondemand.animIndex.length)
                                            anims = Client.ondemand.animIndex[file];
                                        if(anims == 0)
                                            anims = 1;
                                        anim_index.add(anims);
                                    } else if(i == 2) {
                                        int flag = Client.ondemand.midiFlags[file];
                                        if(flag == 0)
                                            flag = 1;
                                        midi_index.add(flag);
                                    } else {
                                        int maps = 0;
                                        if(file < Client.ondemand.mapFlags.length)
                                            maps = Client.ondemand.mapFlags[file];
                                        if(maps == 0)
                                            maps = 1;
                                        map_index.add(maps);
                                    }
                                }
                            } else {
                                // A missing or empty file gets two zero version bytes and four
                                // zero checksum bytes, keeping later entries aligned.
                                version.write(new byte[2]);
                                checksum.write(new byte[4]);
                                if(i == 0) {
                                    model_index.add(0);
                                } else if(i == 1) {
                                    anim_index.add(0);
                                } else if(i == 2) {
                                    midi_index.add(0);
                                } else {
                                    map_index.add(0);
                                }
                            }
                        }
                    }
                }
                // The sizes are printed so they can be compared with the store file counts.
                System.out.println("Model index size: " + model_index.size());
                System.out.println("Anim index size: " + anim_index.size());
                System.out.println("Midi index size: " + midi_index.size());
                System.out.println("Map index size: " + map_index.size());
                // Each model, midi and map entry is written as a single byte, keeping only its low
                // 8 bits.
                try(OutputStream out = Files.newOutputStream(Paths.get("model_index"))) {
                    for(Integer index : model_index)
                        out.write(index);
                }
                try(OutputStream out = Files.newOutputStream(Paths.get("anim_index"))) {
                    for(Integer index : anim_index) {
                        // Anim entries are written as two big-endian bytes: 300 becomes 0x01 0x2C.
                        out.write(index >> 8);
                        out.write(index);
                    }
                }
                try(OutputStream out = Files.newOutputStream(Paths.get("midi_index"))) {
                    for(Integer index : midi_index)
                        out.write(index);
                }
                try(OutputStream out = Files.newOutputStream(Paths.get("map_index"))) {
                    for(Integer index : map_index)
                        out.write(index);
                }
            } catch(Exception ex) {
                // Any failure is only printed. Output files already finished stay on disk, and the
                // one being written may be truncated.
                ex.printStackTrace();
            }
        });
    }

    private void onOK() {
        dispose();
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        // The layout is a two-row grid. The top row holds the rebuild button. The bottom row has
        // the title label on the left, a growing spacer in the middle that pushes the right-hand
        // panel to the edge, and the OK button in that panel.
        contentPane = new JPanel();
        contentPane.setLayout(new GridLayoutManager(2, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentPane.add(panel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final Spacer spacer1 = new Spacer();
        panel1.add(spacer1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, 1, null, null, null));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel1.add(panel2, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        buttonOK = new JButton();
        buttonOK.setText("OK");
        panel2.add(buttonOK, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label1 = new JLabel();
        label1.setText("Developer Tools");
        panel1.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentPane.add(panel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        btnVersions = new JButton();
        btnVersions.setText("Rebuild Versions/Checksums");
        panel3.add(btnVersions, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Gives access to the panel built by $$$setupUI$$$, the same one installed as this
        // dialog's content pane.
        return contentPane;
    }
}
