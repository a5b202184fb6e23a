package game;

/**
 * Reads big-endian values from a byte array, each read going on from the last.
 */
public class Buffer {

	private byte[] data;
	private int position;

	public static Buffer wrap(byte[] data) {
		Buffer buffer = new Buffer();
		buffer.data = data;
		return buffer;
	}

	public int readU() {
		return data[position++] & 0xff;
	}

	public int readU16() {
		return (readU() << 8) + readU();
	}

	public int read32() {
		return (readU16() << 16) + readU16();
	}
}
