/*
 * Invisible clickable region at fixed bounds: no fill, border or focus ring, a hand cursor, and
 * the given callback run on each action event.
 */
package game.swing;

import java.awt.Cursor;

import javax.swing.JButton;

/** a button class designed to be invisible */
public class Button extends JButton {
    Button(int x, int y, int w, int h, Runnable runnable) {
        setBounds(x, y, w, h);
        addActionListener(e -> runnable.run());
        setOpaque(false);
        setContentAreaFilled(false);
        setBorderPainted(false);
        setFocusPainted(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }
}
