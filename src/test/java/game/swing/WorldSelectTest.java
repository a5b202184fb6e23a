/*
 * Runs the world list end to end against a local HTTP server that holds a version list, a model,
 * an animation and a worlds entry pointing back at the server. It clicks World 1, then checks the
 * client frame, the load status, the requests made and the stored model, and finally opens
 * DevTools with F12.
 */
package game.swing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import game.Client;
import game.TestSupport;

import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldSelectTest {

    private HttpServer server;

    @AfterEach
    void tearDown() throws Exception {
        Client.ondemand.stop();
        server.stop(0);
        TestSupport.disposeWindows();
        // validate and dev are static, so they are reset here to keep this test's values from
        // reaching other tests.
        Client.validate = true;
        Client.dev = false;
    }

    @Test
    void aWorldStartsTheClientWhichLoadsEveryFile(@TempDir Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        byte[] model = TestSupport.storeFile("model 0", 1);
        byte[] anim = TestSupport.storeFile("anim 0", 1);
        byte[] list = TestSupport.versionList(new byte[][][] {{model}, {anim}, {}, {TestSupport.storeFile("map 0", 1)}},
                new byte[] {1}, new byte[0], new byte[] {0, 1}, new byte[0]);
        List<String> requests = new CopyOnWriteArrayList<>();
        // The version list also names a file under index 3, but files has no 3/0 entry, which
        // gives the one failure the status line counts.
        Map<String, byte[]> files = new ConcurrentHashMap<>(Map.of("versionlist", list, "0/0", model, "1/0", anim));
        server = TestSupport.serve(files, requests, false);
        String base = TestSupport.base(server);
        // This entry needs the server's base URL, which is known only once the server is bound, so
        // it is added after serve.
        files.put("worlds", ("1 " + base + "\n").getBytes());
        System.setProperty("webhost", base);
        Client.validate = false;

        // Checked exceptions from create are rethrown unchecked so that invokeAndWait reports
        // them.
        SwingUtilities.invokeAndWait(() -> {
            try {
                WorldSelect.create(true);
            } catch(Exception e) {
                throw new RuntimeException(e);
            }
        });
        WorldSelect worlds = TestSupport.window(WorldSelect.class);
        SwingUtilities.invokeAndWait(() -> TestSupport.find(worlds, JButton.class, b -> b.getText().equals("World 1")).doClick());
        JFrame client = TestSupport.window(JFrame.class);
        assertEquals("World 1 - low detail", client.getTitle());
        JLabel status = TestSupport.find(client, JLabel.class, l -> true);
        // This polls because the count text keeps changing while files arrive.
        TestSupport.waitFor(() -> status.getText().equals("2 files loaded, 1 failed"));
        assertEquals(base, Client.filehost);
        assertTrue(Client.lowMemory);
        assertTrue(requests.containsAll(List.of("0/0", "1/0", "3/0")));
        assertArrayEquals(model, Client.filestore[1].get(0));

        Client.dev = true;
        // dev is set first, then the F12 binding on the root pane is fired directly.
        SwingUtilities.invokeLater(() -> client.getRootPane().getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0)).actionPerformed(null));
        TestSupport.window(DevTools.class);
    }
}
