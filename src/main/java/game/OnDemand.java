/*
 * Loads per-store version and checksum tables plus model, map, animation and midi indexes from an
 * archive, then runs a background thread that resolves file requests for four stores. A request
 * enters queued and active, and the thread looks it up in the local filestore and validates it.
 * Failures move to missing and are downloaded by a thread pool with at most 80 downloads in
 * flight; finished downloads are written back to the filestore. Every resolved request ends in
 * complete, where the caller drains it with poll. read must run before request, since request and
 * the thread index the tables it builds.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class OnDemand implements Runnable {

	public boolean reading = false;
	public boolean running = true;
	public byte[] modelAttributes;
	public CRC32 crc = new CRC32();
	/**
	 * Holds resolved requests; the comparator orders by ascending priority, so logged-in requests
	 * at -2 are polled before default ones at 0.
	 */
	public final java.util.Queue<OnDemandRequest> complete = new PriorityBlockingQueue<>(128, Comparator.comparingInt(o -> o.priority));
	public final java.util.Queue<OnDemandRequest> queued = new PriorityBlockingQueue<>(128, Comparator.comparingInt(o -> o.priority));
	public final java.util.Queue<OnDemandRequest> missing = new PriorityBlockingQueue<>(128, Comparator.comparingInt(o -> o.priority));
	/**
	 * Holds requests handed to the thread pool, in submit order; handleSent consumes them only
	 * from the front.
	 */
	public LinkedList<OnDemandRequest> sent = new LinkedList<>();
	/**
	 * Holds every request not yet returned by poll; request uses it to drop duplicates and
	 * remaining reports its size.
	 */
	public LinkedList<OnDemandRequest> active = new LinkedList<>();
	public int exceptions;
	public int[] animIndex;
	public int[] mapFlags;
	public int[] mapIndices;
	public int[] mapLandFile;
	public int[] mapLocFile;
	public int[] midiFlags;
	/**
	 * The first index is the store, in the order read loads them: model, anim, midi, map.
	 */
	public int[][] storeChecksums = new int[4][];
	public int[][] storeVersions = new int[4][];
	public OutputStream out;
	public String message = "";

	private final ExecutorService service;
	/**
	 * Counts queued positive-priority requests that are not yet resolved; run turns it into the
	 * loading message.
	 */
	public AtomicInteger extras;
	/**
	 * Counts download tasks in flight; it is raised after each submit and lowered by the task when
	 * it ends.
	 */
	public AtomicInteger limiter;

	public OnDemand() {
		service = Executors.newCachedThreadPool();
		extras = new AtomicInteger();
		limiter = new AtomicInteger();
	}

	/**
	 * Version entries take two bytes and checksum entries four, so a 200-byte version file gives
	 * 100 files. The loader thread starts last because it reads these tables.
	 */
	public void read(Archive archive) {
		String[] versionFiles = {"model_version", "anim_version", "midi_version", "map_version"};
		for(int i = 0; i < 4; i++) {
			byte[] data = archive.read(versionFiles[i]);
			int count = data.length / 2;
			Buffer buffer = Buffer.wrap(data);
			storeVersions[i] = new int[count];
			for(int j = 0; j < count; j++) {
				storeVersions[i][j] = buffer.readU16();
			}
		}
		String[] checksumFiles = {"model_crc", "anim_crc", "midi_crc", "map_crc"};
		for(int i = 0; i < 4; i++) {
			byte[] data = archive.read(checksumFiles[i]);
			int count = data.length / 4;
			Buffer buffer = Buffer.wrap(data);
			storeChecksums[i] = new int[count];
			for(int j = 0; j < count; j++) {
				storeChecksums[i][j] = buffer.read32();
			}
		}
		// model_index is padded with zero flags up to the model count when it is shorter than
		// model_version.
		byte[] data = archive.read("model_index");
		int count = storeVersions[0].length;
		modelAttributes = new byte[count];
		for(int i = 0; i < count; i++) {
			if(i < data.length) {
				modelAttributes[i] = data[i];
			} else {
				modelAttributes[i] = 0;
			}
		}
		data = archive.read("map_index");
		Buffer buffer = Buffer.wrap(data);
		// Each map entry takes 7 bytes: region id, land file and loc file as u16 values, then a
		// one-byte flag.
		count = data.length / 7;
		mapIndices = new int[count];
		mapLandFile = new int[count];
		mapLocFile = new int[count];
		mapFlags = new int[count];
		for(int i = 0; i < count; i++) {
			mapIndices[i] = buffer.readU16();
			mapLandFile[i] = buffer.readU16();
			mapLocFile[i] = buffer.readU16();
			mapFlags[i] = buffer.readU();
		}
		data = archive.read("anim_index");
		buffer = Buffer.wrap(data);
		count = data.length / 2;
		animIndex = new int[count];
		for(int j = 0; j < count; j++){
			animIndex[j] = buffer.readU16();
		}
		data = archive.read("midi_index");
		buffer = Buffer.wrap(data);
		count = data.length;
		midiFlags = new int[count];
		for(int k = 0; k < count; k++){
			midiFlags[k] = buffer.readU();
		}
		running = true;
		Thread thread = new Thread(this);
		thread.setDaemon(true);
		thread.setPriority(2);
		thread.start();
	}
	
	public int remaining() {
		return active.size();
	}
	
	public void stop() {
		running = false;
	}	

	public void request(int store, int file) {
		request(store, file, 0);
	}

	/**
	 * Out-of-range ids, files with version 0 and files already active are ignored. Once logged in,
	 * the given priority is replaced by -2.
	 */
	public void request(int store, int file, int priority) {
		if(store < 0 || store >= storeVersions.length || file < 0 || file >= storeVersions[store].length) {
			return;
		}
		if(storeVersions[store][file] == 0) {
			return;
		}
		for(OnDemandRequest next : active) {
			if(next.store == store && next.file == file) {
				return;
			}
		}
		OnDemandRequest request = new OnDemandRequest();
		request.store = store;
		request.file = file;
		if(Client.loggedIn) {
			priority = -2;
		}
		request.priority = priority;
		queued.add(request);
		active.push(request);
	}

	/**
	 * 0 - valid
	 * 1 - crc mismatch
	 * 2 - version mismatch
	 * 3 - no data
	 * */
	private int validate(int version, int checksum, byte[] data) {
		// When validation is off every input counts as valid, even null data; handleQueued then
		// still sends null data to missing.
		if(Client.validate) {
			if(data != null && data.length >= 2) {
				int end = data.length - 2;
				// The last two bytes hold the version, big-endian; trailing bytes 0x01 0x2C give
				// 300.
				int v = ((data[end] & 0xff) << 8) + (data[end + 1] & 0xff);
				if(v != version) {
					return 2;
				} else {
					crc.reset();
					// The CRC covers everything except the two trailing version bytes.
					crc.update(data, 0, end);
					if((int) crc.getValue() != checksum) {
						return 1;
					}
					return 0;
				}
			}
			return 3;
		}
		return 0;
	}

	public int getStoreSize(int store) {
		return storeVersions[store].length;
	}
	
	public int getAnimationCount() {
		return animIndex.length;
	}
	
	public int getModelFlags(int modelID) {
		return modelAttributes[modelID] & 0xff;
	}

	@Override
	public void run() {
		int lastExtras = 0;
		try {
			while(running) {
				try {
					Thread.sleep(20);
				} catch(Exception exception) {}
				reading = true;
				// Only handleQueued sets reading, so extra passes run only while new requests keep
				// arriving, at most 100 per 20 ms tick.
				for(int i = 0; i < 100 && reading; i++) {
					reading = false;
					handleQueued();
					handleMissing();
					handleSent();
				}
				int extras = this.extras.get();
				// The message is rebuilt only when the count changes, not on every tick.
				if(lastExtras != extras) {
					if(extras == 0) {
						message = "";
					} else {
						message = String.format("Loading extra files (%d remaining)", extras);
					}
					lastExtras = extras;
				}
			}
		} catch(Exception exception) {
			System.out.println("od_ex " + exception.getMessage());
		}
	}

	private void handleQueued() {
		OnDemandRequest r;
		while ((r = queued.poll()) != null) {
			reading = true;
			if (r.priority > 0) {
				extras.incrementAndGet();
			}
			byte[] data = null;
			// filestore slot 0 is not used for these stores; store n lives in slot n + 1.
			if (Client.filestore[0] != null) {
				data = Client.filestore[r.store + 1].get(r.file);
			}
			int response = validate(storeVersions[r.store][r.file], storeChecksums[r.store][r.file], data);
			if (response != 0) {
				if (Client.dev) {
					System.out.print("od invalid: " + r.store + ", " + r.file + " reason: ");
					if (response == 1) {
						System.out.println("crc mismatch");
					} else if (response == 2) {
						System.out.println("version mismatch");
					} else if (response == 3) {
						System.out.println("no data");
					}
				}
				data = null;
			}
			if (data == null) {
				missing.add(r);
				continue;
			}
			r.data = data;
			if (r.priority > 0) {
				extras.decrementAndGet();
			}
			complete.add(r);
		}
	}

	/**
	 * Used when validation is off: fetches the relative path "store/file" through Client.openURL
	 * instead of the HTTPS file host.
	 */
	private void handleMissingLocal() {
		while (limiter.get() < 80) {
			OnDemandRequest request = missing.poll();
			if (request == null) {
				return;
			}
			sent.add(request);
			service.submit(() -> {
				try (InputStream in = Client.openURL(String.format("%d/%d", request.store, request.file))) {
					try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
						byte[] buffer = new byte[8192];
						int read;
						while ((read = in.read(buffer)) != -1) {
							baos.write(buffer, 0, read);
						}
						request.response.set(baos.toByteArray());
					}
				} catch (Throwable t) {
					// The error is not thrown here; handleSent rethrows it on the loader thread.
					request.error = t;
				}
				request.complete.set(true);
				limiter.decrementAndGet();
			});
			limiter.incrementAndGet();
			if (Client.dev) {
				System.out.println("od req: " + request.store + ", " + request.file);
			}
		}
	}

	private void handleMissing() {
		if (!Client.validate) {
			handleMissingLocal();
			return;
		}
		// This loop stops taking requests once 80 downloads are in flight; the rest wait in
		// missing for a later pass.
		while (limiter.get() < 80) {
			OnDemandRequest request = missing.poll();
			if (request == null) {
				return;
			}
			sent.add(request);
			service.submit(() -> {
				try {
					URL url = new URL(String.format("%s/%d/%d", Client.filehost, request.store, request.file));
					HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
					conn.connect();
					// A status other than 200 becomes an IOException, which is recorded as the
					// request's error.
					if (conn.getResponseCode() != 200) {
						conn.disconnect();
						throw new IOException(conn.getResponseMessage());
					}
					try (InputStream in = conn.getInputStream()) {
						try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
							byte[] buffer = new byte[8192];
							int read;
							while ((read = in.read(buffer)) != -1) {
								baos.write(buffer, 0, read);
							}
							request.response.set(baos.toByteArray());
						}
					}
				} catch (Throwable t) {
					request.error = t;
				}
				request.complete.set(true);
				limiter.decrementAndGet();
			});
			limiter.incrementAndGet();
			if (Client.dev) {
				System.out.println("od req: " + request.store + ", " + request.file);
			}
		}
	}

	/**
	 * This loop stops at the first unfinished request, so results are published in submit order
	 * even when later downloads finish first.
	 */
	private void handleSent() {
		Iterator<OnDemandRequest> it = sent.iterator();
		while (it.hasNext()) {
			OnDemandRequest r = it.next();
			if (!r.complete.get()) {
				return;
			}
			try {
				if (r.error != null) {
					throw r.error;
				}
				r.data = r.response.get();
				if (r.data == null || r.data.length == 0) {
					if (Client.dev) {
						System.out.println("od resp empty: " + r.store + ", " + r.file);
					}
					// An empty response is not stored, but the finally block still moves the
					// request to complete.
					continue;
				}
				Client.filestore[r.store + 1].put(r.file, r.data);
				if (Client.dev) {
					System.out.println("od resp: " + r.store + ", " + r.file + " size: " + r.data.length);
				}
			} catch (Throwable t) {
				if (Client.dev) {
					t.printStackTrace();
				}
				// A failed download still reaches complete through the finally block, with its
				// data left as it was.
				exceptions++;
			} finally {
				it.remove();
				if (r.priority > 0) {
					extras.decrementAndGet();
				}
				complete.add(r);
			}
		}
	}

	/**
	 * This decompression buffer is static, so every instance shares it.
	 */
	private static final byte[] buffer = new byte[16384];

	/**
	 * Returns null when nothing is ready. The request leaves active here, and its data is replaced
	 * by the gunzipped bytes; if gunzipping fails, the stack trace is printed and the data is left
	 * unchanged.
	 */
	public OnDemandRequest poll() {
		OnDemandRequest r = complete.poll();
		if (r == null) {
			return null;
		}
		active.remove(r);
		try {
			try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(r.data))) {
				try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
					int read;
					while ((read = gz.read(buffer)) != -1) {
						baos.write(buffer, 0, read);
					}
					r.data = baos.toByteArray();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return r;
	}
	
	public int getMapFile(int type, int x, int y) {
		// The region id packs y above x; x=50, y=50 gives 12850. Type 0 selects the land file, and
		// any other type the loc file.
		int id = (y << 8) + x;
		for(int i = 0; i < mapIndices.length; i++) {
			if(mapIndices[i] == id) {
				if(type == 0) {
					return mapLandFile[i];
				}
				return mapLocFile[i];
			}
		}
		// -1 means no region matches the id.
		return -1;
	}	

    public boolean mapFileExists(int file) {
        // Only the loc file column is searched, not the land files.
        return IntStream.range(0, mapIndices.length).anyMatch(k -> mapLocFile[k] == file);
    }

	public boolean midiExists(int i) {
		// A midi counts as present only when its flag byte is exactly 1.
		return midiFlags[i] == 1;
	}
}
