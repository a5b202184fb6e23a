package game;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A zip of named files, such as the version list.
 */
public class Archive {

	private final Map<String, byte[]> entries = new HashMap<>();

	public Archive(byte[] data) throws IOException {
		try(ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
			ZipEntry entry;
			while((entry = zip.getNextEntry()) != null) {
				entries.put(entry.getName(), zip.readAllBytes());
			}
		}
	}

	/**
	 * An entry's bytes, or null when the archive lacks it.
	 */
	public byte[] read(String name) {
		return entries.get(name);
	}
}
