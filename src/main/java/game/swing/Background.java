/*
 * Swing component that paints one image at its top-left corner. It pins its current, preferred,
 * minimum and maximum sizes to that image's width and height, so layout managers cannot stretch or
 * shrink it. The file-name constructor loads the image through IOUtil first.
 */
package game.swing;

import game.IOUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;

import javax.swing.JComponent;

/** a very simple component for drawing background */
public class Background extends JComponent {
    private final Image image;

    Background(String file) throws IOException {
        this(IOUtil.getImage(file));
    }

    Background(Image image) {
        this.image = image;
        setSize(image.getWidth(null), image.getHeight(null));
        setPreferredSize(getSize());
        setMinimumSize(getSize());
        setMaximumSize(getSize());
        setBackground(Color.BLACK);
    }

    @Override protected void paintComponent(Graphics g) {
        g.drawImage(image, 0, 0, null);
    }
}
