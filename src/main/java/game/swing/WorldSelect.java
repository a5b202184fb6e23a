/*
 * Builds a frame with one button per world, read from the web host's worlds list. Clicking a
 * button records that world's file host and the detail choice on Client, closes the frame and
 * starts the client for that world.
 */
package game.swing;

import game.Client;
import game.IOUtil;

import java.awt.GridLayout;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JButton;
import javax.swing.JFrame;

/** world select frame */
public class WorldSelect extends JFrame {

    /** reads the world list, one "number file-host-url" a line, and shows a button per world */
    public static void create(boolean lowmem) throws IOException {
        WorldSelect frame = new WorldSelect();
        try(BufferedReader reader = new BufferedReader(new InputStreamReader(Client.openURLHTTP("worlds")))) {
            String line;
            while((line = reader.readLine()) != null) {
                // For example, the line "  3   hostname  " gives ["3", "hostname"] and a button
                // labelled "World 3". A blank line splits to a single empty part and is skipped,
                // and any fields after the second are ignored.
                String[] parts = line.trim().split("\\s+");
                if(parts.length < 2) {
                    continue;
                }
                String world = "World " + parts[0];
                JButton button = new JButton(world);
                button.addActionListener(e -> {
                    // parts is captured afresh for each line, so each button keeps its own host.
                    Client.filehost = parts[1];
                    Client.lowMemory = lowmem;
                    frame.dispose();
                    Client.start(world);
                });
                frame.add(button);
            }
        }
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    private WorldSelect() throws IOException {
        setTitle("World Select");
        setResizable(false);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLayout(new GridLayout(0, 1));
        // getImage throws when icon.png is missing from the resources, so create fails before the
        // world list is read.
        setIconImage(IOUtil.getImage("icon.png"));
    }
}
