package game;

import java.awt.Image;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

public class IOUtil {

	/**
	 * A file in the client's folder in the user's home; the folder is made when missing.
	 */
	public static Path getPath(String name) throws IOException {
		Path folder = Paths.get(System.getProperty("user.home"), ".gameclient");
		Files.createDirectories(folder);
		return folder.resolve(name);
	}

	public static Image getImage(String name) throws IOException {
		URL url = IOUtil.class.getResource("/" + name);
		if(url == null) {
			throw new IOException("Missing resource: " + name);
		}
		return ImageIO.read(url);
	}
}
