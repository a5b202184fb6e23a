package game;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * One store of the cache: a folder holding one file per entry, named by its number.
 */
public class FileStore {

	private final Path folder;

	public FileStore(Path folder) throws IOException {
		this.folder = Files.createDirectories(folder);
	}

	public byte[] get(int file) {
		try {
			return Files.readAllBytes(folder.resolve(String.valueOf(file)));
		} catch(IOException e) {
			return null;
		}
	}

	public void put(int file, byte[] data) throws IOException {
		Files.write(folder.resolve(String.valueOf(file)), data);
	}

	/**
	 * The highest number stored plus one, 0 when the store is empty.
	 */
	public int getFileCount() throws IOException {
		try(Stream<Path> files = Files.list(folder)) {
			return files.mapToInt(path -> Integer.parseInt(path.getFileName().toString())).max().orElse(-1) + 1;
		}
	}
}
