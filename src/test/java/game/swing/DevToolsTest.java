/*
 * Checks that the version list DevTools builds from the cache agrees with the cached files. The
 * test fills stores 1 to 4 with gzipped files and loads a matching list into Client.ondemand, then
 * clicks btnVersions. It reads the twelve files that the click writes into the working folder and
 * zips them into a new list. A fresh OnDemand using that list should then serve all six files from
 * the cache with no errors.
 */
package game.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import game.Archive;
import game.Client;
import game.FileStore;
import game.OnDemand;
import game.OnDemandRequest;
import game.TestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DevToolsTest {

    @Test
    void rebuiltVersionListAcceptsTheCachedFiles(@TempDir Path cache) throws Exception {
        byte[][][] stores = {
            {TestSupport.storeFile("model 0", 3), TestSupport.storeFile("model 1", 1)},
            {TestSupport.storeFile("anim 0", 2)},
            {TestSupport.storeFile("midi 0", 1)},
            {TestSupport.storeFile("map 0", 1), TestSupport.storeFile("map 1", 4)}};
        for(int i = 0; i < 5; i++) {
            Client.filestore[i] = new FileStore(cache.resolve(String.valueOf(i)));
        }
        for(int store = 0; store < 4; store++) {
            for(int file = 0; file < stores[store].length; file++) {
                // Store s's files go into filestore[s + 1], the layout the other tests use as
                // well.
                Client.filestore[store + 1].put(file, stores[store][file]);
            }
        }
        Client.ondemand = new OnDemand();
        Client.ondemand.read(new Archive(TestSupport.versionList(stores, new byte[] {1, 1}, new byte[0], new byte[] {0, 1}, new byte[] {1})));
        // Stopped at once, since only the list it read is needed.
        Client.ondemand.stop();

        // The click runs on the event thread, and invokeAndWait waits until it is done.
        SwingUtilities.invokeAndWait(() -> new DevTools().btnVersions.doClick());

        Map<String, byte[]> entries = new LinkedHashMap<>();
        for(String store : new String[] {"model", "anim", "midi", "map"}) {
            for(String kind : new String[] {"_version", "_crc", "_index"}) {
                // Relative paths, so the files are read from the working folder.
                entries.put(store + kind, Files.readAllBytes(Paths.get(store + kind)));
            }
        }
        OnDemand ondemand = new OnDemand();
        ondemand.read(new Archive(TestSupport.zip(entries)));
        assertEquals(1, ondemand.getAnimationCount());
        // Port 1 on localhost is not expected to answer, so any download would fail and count as
        // an exception; zero exceptions shows that every file came from the cache.
        Client.filehost = "https://localhost:1";
        Client.validate = true;
        for(int store = 0; store < 4; store++) {
            for(int file = 0; file < stores[store].length; file++) {
                ondemand.request(store, file);
            }
        }
        // Two models, one anim, one midi and two maps make six requests.
        for(OnDemandRequest request : TestSupport.poll(ondemand, 6)) {
            assertEquals(new String[] {"model", "anim", "midi", "map"}[request.store] + " " + request.file, new String(request.data));
        }
        assertEquals(0, ondemand.exceptions);
        ondemand.stop();
    }
}
