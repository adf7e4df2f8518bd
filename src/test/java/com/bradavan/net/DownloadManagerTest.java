/*
 * Exercises DownloadManager's Volley text and file downloads and DownloadTask against an
 * HttpServer on a free local port. The server's single handler logs each request as method,
 * X-Token header and body. It answers /big with 20000 bytes, /missing with a 404, and anything
 * else with "got " plus the body. The shared callback turns each result into a string in events,
 * so tests wait on the size of events and then compare whole lists. Both logs are synchronized
 * lists because the server and download threads write to them.
 */
package com.bradavan.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.bradavan.ar.recognition.ArTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.volley.NetworkDispatcher;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Downloads through Volley and DownloadTask against a small HTTP server on 127.0.0.1 that records
 * what each request carried.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    @Rule
    public TemporaryFolder folders = new TemporaryFolder();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The body returned for /big, filled with the byte 3 in startServer; it is also the expected
     * file content.
     */
    private final byte[] big = new byte[20000];
    private HttpServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        Arrays.fill(big, (byte) 3);
        // Port 0 lets the system pick a free port, and url() reads it back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is read before answering, so a POST's parameters land in the log, e.g.
            // "POST t1 a=1&".
            String body = new String(exchange.getRequestBody().readAllBytes());
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Token") + " " + body);
            String path = exchange.getRequestURI().getPath();
            byte[] answer = path.equals("/big") ? big : ("got " + body).getBytes();
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private URL url(String path) throws Exception {
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    private static HashMap<String, String> map(String key, String value) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(key, value);
        return map;
    }

    private final IDownloadManagerCallback callback = new IDownloadManagerCallback() {
        public void onSuccess(DownloadResponseInfo info) {
            // onSuccess is called for failures too: when isSuccess is false, the entry is "failed
            // " plus the inner exception's message.
            events.add(info.isSuccess() ? "success " + info.getDownloadFileTextContent() : "failed " + info.getInnerException().getMessage());
        }
        public void onError(Exception ex) { events.add("error"); }
        public void onProgress(int progress) { events.add("progress " + progress); }
    };


    @Test
    public void textAndFileDownloadsCarryTheHeadersAndPostParameters() throws Exception {
        final List<String> completed = Collections.synchronizedList(new ArrayList<String>());
        DownloadManager manager = new DownloadManager(context, new IDownloadManagerListener() {
            public void onDownloadCompleted(DownloadResponseInfo info) { completed.add("done"); }
            public void onDownloadProgress(int progress) { }
        });
        // The POST parameters arrive at the server as key=value& with a trailing &, so the server
        // sees "a=1&" and answers "got a=1&".
        DownloadRequestInfo text = new DownloadRequestInfo(url("/text"), map("a", "1"), DownloadRequestInfo.DownloadFileMode.GetTextFileContent);
        text.setHeaders(map("X-Token", "t1"));
        manager.download_volley(text, callback);
        await(() -> events.size() == 1);
        assertEquals(Arrays.asList("success got a=1&"), events);
        // A text request with no headers is sent all the same.
        manager.download_volley(new DownloadRequestInfo(url("/plain"), null, DownloadRequestInfo.DownloadFileMode.GetTextFileContent), callback);
        await(() -> events.size() == 2);
        // Removing the second event brings the count back to 1, so the next wait is again for size
        // 2.
        assertEquals("success got ", events.remove(1));

        File file = new File(folders.getRoot(), "out.bin");
        DownloadRequestInfo post = new DownloadRequestInfo(url("/file"), map("b", "2"), DownloadRequestInfo.DownloadFileMode.WriteTempFile, file.getPath());
        post.setHeaders(map("X-Token", "t2"));
        manager.download_volley_file(post, callback);
        // The file download adds the event at index 1, giving size 2; its content goes to the
        // given path, not into the event.
        await(() -> events.size() == 2);
        assertEquals("got b=2&", new String(Files.readAllBytes(file.toPath())));
        // A plain file request needs neither.
        manager.download_volley_file(new DownloadRequestInfo(url("/big"), null, DownloadRequestInfo.DownloadFileMode.WriteTempFile, file.getPath()), callback);
        await(() -> events.size() == 3);
        assertArrayEquals(big, Files.readAllBytes(file.toPath()));
        // Requests with no parameters go out as GET with an empty body and no X-Token.
        assertEquals(Arrays.asList("POST t1 a=1&", "GET null ", "POST t2 b=2&", "GET null "), requests);
        // The manager's listener hears of each of the four downloads.
        assertEquals(4, completed.size());

        // With no path, a text download goes to a temp file of the cache folder.
        manager.download_volley(new DownloadRequestInfo(url("/temp"), null, DownloadRequestInfo.DownloadFileMode.WriteTempFile), callback);
        await(() -> events.size() == 4);
        // In WriteTempFile mode the event shows null text, and the body is written to a download_
        // file in the cache folder.
        assertEquals("success null", events.get(3));
        File[] temp = context.getCacheDir().listFiles((dir, name) -> name.startsWith("download_"));
        assertEquals("got ", new String(Files.readAllBytes(temp[0].toPath())));
        // Every download goes through one queue: its four network threads.
        assertEquals(4, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count());
    }

    @Test
    public void downloadTaskReportsProgressAndAFailedAnswerOnce() throws Exception {
        File file = new File(folders.getRoot(), "model.tflite");
        new DownloadTask(context, file.getPath(), new DownloadRequestInfo(url("/big"), null, DownloadRequestInfo.DownloadFileMode.WriteTempFile), callback).execute();
        await(() -> events.contains("success null"));
        // Progress is reported in whole percentages of the 20000 bytes, ending at 100 before the
        // single success.
        assertEquals(Arrays.asList("progress 20", "progress 40", "progress 61", "progress 81", "progress 100", "success null"), events);
        assertArrayEquals(big, Files.readAllBytes(file.toPath()));

        events.clear();
        File missing = new File(folders.getRoot(), "missing.tflite");
        new DownloadTask(context, missing.getPath(), new DownloadRequestInfo(url("/missing"), null, DownloadRequestInfo.DownloadFileMode.WriteTempFile), callback).execute();
        // After the first event, a short sleep and an idle of the main looper give any second
        // report time to arrive before the list is checked.
        await(() -> !events.isEmpty());
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("failed Server returned HTTP 404 Not Found"), events);
        // A 404 leaves no file behind, and only two requests have reached the server so far.
        assertFalse(missing.exists());
        assertEquals(2, requests.size());

        // A cancelled task lets the CPU sleep again.
        new DownloadTask(context, file.getPath(), new DownloadRequestInfo(url("/big"), null, DownloadRequestInfo.DownloadFileMode.WriteTempFile), callback).execute().cancel(true);
        // Cancelling with interruption must leave the latest wake lock released.
        await(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
