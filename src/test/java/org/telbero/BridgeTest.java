package org.telbero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.xwalk.core.XWalkView;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private MainActivity activity;
    private ShadowWebView web;
    private bridge bridge;
    private File root;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The web view is the content view's only child, set by setContentView.
        XWalkView view = (XWalkView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = shadowOf(view);
        // Returns the same object MainActivity registered under the name "bridge".
        bridge = (bridge) web.getJavascriptInterface("bridge");
        root = new File(activity.getFilesDir(), "root");
        root.mkdirs();
    }

    private String uri(String name) {
        return Uri.fromFile(new File(root, name)).toString();
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /** Waits for the page's callback for this id and returns what the bridge handed it. */
    private String answer(int id) throws Exception {
        // For "window.callback(3, 1, 'rename completed')" this prefix is stripped along with the
        // final parenthesis, leaving "1, 'rename completed'".
        String prefix = "window.callback(" + id + ", ";
        // About ten seconds in all: 1000 polls 10 ms apart, idling the main looper so posted
        // callbacks run.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only the last evaluated script is seen, so each test waits for one id before
            // starting the next call.
            String js = web.getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix)) return js.substring(prefix.length(), js.length() - 1);
            Thread.sleep(10);
        }
        throw new AssertionError("no callback for " + id);
    }

    @Test
    public void startRegistersBridgeAndLoadsPage() throws Exception {
        assertEquals("com.ellatix.kreapub", MainActivity.PACKAGE_NAME);
        assertTrue(bridge != null);
        assertEquals("file:///android_asset/www/index.html", web.getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("www/index.html")) {
            // The page must define the callback the bridge calls, with the same three arguments.
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("window.callback = function (id, status, result)"));
        }
    }

    @Test
    public void memoryStorageAndFolders() {
        long total = bridge.total_memory();
        assertTrue(bridge.free_memory() > 0 && bridge.free_memory() <= total);
        assertTrue(bridge.getStorage().startsWith("file:///"));
        assertTrue(bridge.getStorage().endsWith("/Android/data/com.ellatix.kreapub/files/"));
        assertFalse(bridge.exists(uri("a/b/c")));
        assertTrue(bridge.mk_dir(uri("a/b/c")));
        assertTrue(bridge.exists(uri("a/b/c")));
    }

    @Test
    public void lsListsEveryFileUnderFolder() throws Exception {
        write(new File(root, "books/one.txt"), "1");
        write(new File(root, "books/sub/two.txt"), "2");
        new File(root, "books/empty").mkdirs();
        bridge.ls(uri("books"), 1);
        String listed = answer(1);
        assertTrue(listed.startsWith("1, ["));
        // The list comes as JSON with slashes escaped, so the expected URI is escaped the same
        // way.
        assertTrue(listed.contains(uri("books/one.txt").replace("/", "\\/")));
        assertTrue(listed.contains(uri("books/sub/two.txt").replace("/", "\\/")));
        // Exactly two "file:" entries: the files found at any depth, and neither the empty folder
        // nor the listed folder itself.
        assertEquals(2, listed.split("file:").length - 1);
        bridge.ls(uri("missing"), 2);
        // A missing folder still reports success, with an empty list.
        assertEquals("1, []", answer(2));
    }

    @Test
    public void moveAndRemove() throws Exception {
        write(new File(root, "from.txt"), "moved");
        bridge.move(uri("from.txt"), uri("to.txt"), 3);
        assertEquals("1, 'rename completed'", answer(3));
        assertFalse(new File(root, "from.txt").exists());
        assertEquals("moved", new String(Files.readAllBytes(new File(root, "to.txt").toPath()), "UTF-8"));
        bridge.move(uri("from.txt"), uri("again.txt"), 9);
        // Moving a file that is no longer there reports status 0.
        assertEquals("0, 'rename error'", answer(9));

        bridge.rm_file(uri("to.txt"), 4);
        assertEquals("1, true", answer(4));
        assertFalse(new File(root, "to.txt").exists());
        bridge.rm_file(uri("to.txt"), 5);
        // Removing a file a second time reports 0, false.
        assertEquals("0, false", answer(5));

        write(new File(root, "tree/sub/leaf.txt"), "x");
        // rm_dir removes a folder that still holds subfolders and files.
        bridge.rm_dir(uri("tree"), 6);
        assertEquals("1, true", answer(6));
        assertFalse(new File(root, "tree").exists());
    }

    @Test
    public void downloadSavesUrlOrReportsError() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/book.epub", exchange -> {
            byte[] body = "book bytes".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            bridge.download("http://127.0.0.1:" + server.getAddress().getPort() + "/book.epub", uri("book.epub"), 7);
            assertEquals("1, 'download completed'", answer(7));
            assertEquals("book bytes", new String(Files.readAllBytes(new File(root, "book.epub").toPath()), "UTF-8"));
        } finally {
            server.stop(0);
        }
        int closed;
        // Binding port 0 takes a free port; closing the socket leaves nothing listening there, so
        // the download cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        bridge.download("http://127.0.0.1:" + closed + "/book.epub", uri("other.epub"), 8);
        // A failed connection reports status 0 through the same callback.
        assertEquals("0, 'download error'", answer(8));
    }
}
