package game;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One file fetch, passed from request through the cache or a download to poll.
 */
public class OnDemandRequest {

	public int store;
	public int file;
	/**
	 * Compressed as received until poll decompresses it.
	 */
	public byte[] data;
	/**
	 * Set by the download task; thrown again in handleSent.
	 */
	public Throwable error;
	public AtomicReference<byte[]> response = new AtomicReference<>(); // downloaded response body
	public AtomicBoolean complete = new AtomicBoolean(); // set once the download task has finished
	/**
	 * Lower values are served first.
	 */
	public int priority;
}
