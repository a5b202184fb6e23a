/*
 * Checks DetailSelect's first start in an empty home folder: it should write uid.dat and a
 * properties file holding the defaults, and apply those defaults to static fields. It then checks
 * that a later start reads edited values back, clamping the volume of 9 to 5 and keeping the same
 * uid.
 */
package game.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import game.Censor;
import game.Client;
import game.MusicSystem;
import game.TestSupport;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DetailSelectTest {

    @AfterEach
    void tearDown() throws Exception {
        TestSupport.disposeWindows();
    }

    @Test
    void firstStartWritesTheFilesAndALaterStartReadsThem(@TempDir Path home) throws Exception {
        // IOUtil.getPath builds on user.home, so the client's folder is created inside the
        // temporary folder.
        System.setProperty("user.home", home.toString());
        DetailSelect.create();
        Path folder = home.resolve(".gameclient");
        assertTrue(Files.exists(folder.resolve("uid.dat")));
        Properties saved = new Properties();
        try(InputStream in = Files.newInputStream(folder.resolve("properties"))) {
            saved.load(in);
        }
        assertEquals("3", saved.getProperty("default-music-volume"));
        assertTrue(Censor.enabled);
        assertTrue(Client.middleMouseCamera);
        assertEquals(3, MusicSystem.defaultVolume);
        assertEquals(2, Client.interpolation);
        int uid = Client.uid;
        // Waits until the first window is showing before the file is edited and DetailSelect
        // starts again.
        TestSupport.window(DetailSelect.class);

        saved.setProperty("disable-censor", "true");
        saved.setProperty("default-music-volume", "9");
        try(OutputStream out = Files.newOutputStream(folder.resolve("properties"))) {
            saved.store(out, null);
        }
        DetailSelect.create();
        assertFalse(Censor.enabled);
        assertEquals(5, MusicSystem.defaultVolume);
        // The second start is expected to keep the uid of the first.
        assertEquals(uid, Client.uid);
    }
}
