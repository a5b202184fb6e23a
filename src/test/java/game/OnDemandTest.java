/*
 * Tests OnDemand against a temporary cache and a local HTTPS server that serves only model files 1
 * and 2. Each setUp builds a version list in which model files 0 to 2 have versions 1 to 3 and
 * model file 3 has version 0. It points Client's stores and file host at these fixtures and reads
 * the list into a fresh OnDemand, and tearDown stops both it and the server. The tests cover cache
 * checks by version and CRC, downloads into the cache, failed downloads, priority order, repeated
 * and version-zero requests, and the index lookups.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OnDemandTest {

	private final List<String> requests = new CopyOnWriteArrayList<>();
	private HttpServer server;
	private OnDemand ondemand;
	private byte[] model0, model1, model2;

	@BeforeEach
	void setUp(@TempDir Path cache) throws Exception {
		for(int i = 0; i < 5; i++) {
			// Each test gets a fresh temporary folder, so the stores start empty.
			Client.filestore[i] = new FileStore(cache.resolve(String.valueOf(i)));
		}
		model0 = TestSupport.storeFile("model 0", 1);
		model1 = TestSupport.storeFile("model 1", 2);
		model2 = TestSupport.storeFile("model 2", 3);
		byte[] anim0 = TestSupport.storeFile("anim 0", 1);
		byte[] midi0 = TestSupport.storeFile("midi 0", 1);
		// Region x=50, y=52: land file 4, loc file 7, flag 0.
		byte[] mapIndex = {52, 50, 0, 4, 0, 7, 0};
		// A null entry stands for a file of version 0. The model store has four files, the anim
		// store one, the midi store two and the map store none.
		byte[] list = TestSupport.versionList(new byte[][][] {{model0, model1, model2, null}, {anim0}, {midi0, null}, {}},
				new byte[] {(byte) 0x85}, mapIndex, new byte[] {0, 1}, new byte[] {1, 0});
		// Any path other than 0/1 and 0/2 gets a 404. Every path asked for is logged into
		// requests.
		server = TestSupport.serve(Map.of("0/1", model1, "0/2", model2), requests, true);
		Client.filehost = TestSupport.base(server);
		Client.validate = true;
		Client.loggedIn = false;
		ondemand = new OnDemand();
		ondemand.read(new Archive(list));
	}

	@AfterEach
	void tearDown() {
		ondemand.stop();
		server.stop(0);
		Client.validate = true;
	}

	@Test
	void validCacheIsServedAndMismatchesAreDownloadedIntoTheCache() throws Exception {
		// Model 0 matches the list exactly. Model 1 has the right content but version 1 where the
		// list says 2. Model 2 keeps its version bytes but fails its CRC, so only files 1 and 2
		// should be downloaded.
		Client.filestore[1].put(0, model0);
		Client.filestore[1].put(1, TestSupport.storeFile("model 1", 1));
		byte[] badCrc = model2.clone();
		// Flips a bit inside the gzipped part, while the two trailing version bytes stay as they
		// are.
		badCrc[10] ^= 1;
		Client.filestore[1].put(2, badCrc);
		for(int file = 0; file < 3; file++) {
			ondemand.request(0, file);
		}
		List<OnDemandRequest> polled = TestSupport.poll(ondemand, 3);
		for(OnDemandRequest request : polled) {
			assertEquals("model " + request.file, new String(request.data));
		}
		// Sorted because the two downloads may finish in either order.
		assertEquals(List.of("0/1", "0/2"), requests.stream().sorted().toList());
		assertArrayEquals(model1, Client.filestore[1].get(1));
		assertArrayEquals(model2, Client.filestore[1].get(2));
		assertEquals(0, ondemand.exceptions);
	}

	@Test
	void withValidationOffAnyCachedFileIsUsed() throws Exception {
		Client.validate = false;
		Client.filestore[1].put(1, TestSupport.storeFile("old model 1", 1));
		ondemand.request(0, 1);
		assertEquals("old model 1", new String(TestSupport.poll(ondemand, 1).get(0).data));
		assertTrue(requests.isEmpty());
	}

	@Test
	void failedDownloadComesBackWithNoData() throws Exception {
		// Anim file 0 is neither cached nor served, so the request comes back with null data,
		// counts one exception and writes nothing into filestore[2].
		ondemand.request(1, 0);
		assertNull(TestSupport.poll(ondemand, 1).get(0).data);
		assertEquals(List.of("1/0"), requests);
		assertEquals(1, ondemand.exceptions);
		assertNull(Client.filestore[2].get(0));
	}

	@Test
	void lowerPriorityValuesComeFirst() throws Exception {
		Client.filestore[1].put(0, model0);
		Client.filestore[1].put(1, model1);
		Client.filestore[1].put(2, model2);
		// Priorities 3, 1 and 2 for files 0, 1 and 2 should come back in the order 1, 2, 0.
		ondemand.request(0, 0, 3);
		ondemand.request(0, 1, 1);
		ondemand.request(0, 2, 2);
		// Waiting until all three are complete means the poll order reflects priority rather than
		// which read finished first.
		TestSupport.waitFor(() -> ondemand.complete.size() == 3);
		assertEquals(List.of(1, 2, 0), TestSupport.poll(ondemand, 3).stream().map(r -> r.file).toList());
	}

	@Test
	void pendingAndVersionZeroFilesAreNotQueued() throws Exception {
		Client.filestore[1].put(0, model0);
		// A second request for a file that is still pending, and a request for version-0 file 3,
		// are both expected to leave just one request outstanding.
		ondemand.request(0, 0);
		ondemand.request(0, 0);
		ondemand.request(0, 3);
		assertEquals(1, ondemand.remaining());
		// Taken back before the next test's cache replaces this one's.
		TestSupport.poll(ondemand, 1);
	}

	@Test
	void versionListLookups() {
		// With the map index from setUp, type 0 gives the land file 4 and type 1 gives the loc
		// file 7; with the coordinates swapped there is no entry, so the result is -1.
		assertEquals(4, ondemand.getMapFile(0, 50, 52));
		assertEquals(7, ondemand.getMapFile(1, 50, 52));
		assertEquals(-1, ondemand.getMapFile(0, 52, 50));
		assertTrue(ondemand.mapFileExists(7));
		assertFalse(ondemand.mapFileExists(4));
		assertTrue(ondemand.midiExists(0));
		assertFalse(ondemand.midiExists(1));
		// File 0 takes the first byte of the model index, and file 3, which lies past the index,
		// is expected to give 0.
		assertEquals(0x85, ondemand.getModelFlags(0));
		assertEquals(0, ondemand.getModelFlags(3));
	}
}
