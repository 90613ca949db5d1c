/*
 * Tests downloading through DownloadService and the parts below it: DownloadQueueProcessor,
 * DownloadPool and Download. Most tests use a local HttpServer that answers each request with the
 * next handler taken from answers and records the exchange and its time. answer() builds handlers
 * that imitate a content server with an ETag, a Range/If-Range resume and an optional stall
 * partway through. setConnected switches the shadowed network and broadcasts the change, so tests
 * can drop and restore connectivity mid-download. Other tests drive Download and DownloadPool
 * directly to check back-off, completion and queue order without a server.
 */
package de.ixlavan.sophia.service.download;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.HandlerThread;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.ixlavan.sophia.SampleContent;
import de.ixlavan.sophia.stubs.AndroidHost;
import de.ixlavan.sophia.stubs.ContentServer;
import de.ixlavan.sophia.util.RemoteFileInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPOutputStream;

import static android.os.Looper.getMainLooper;
import static de.ixlavan.sophia.SampleContent.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    private static final int SIZE = 64 * 1024;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Handlers are used once each, in order. If none is left, remove throws, and the finally below
     * still closes the exchange.
     */
    private final Queue<HttpHandler> answers = new ConcurrentLinkedQueue<>();
    private final List<HttpExchange> requests = new CopyOnWriteArrayList<>();
    private final List<Long> times = new CopyOnWriteArrayList<>();
    /**
     * 64 KiB of random bytes from seed 1. bytes(2) gives different content of the same size, so a
     * rewritten file can be told apart.
     */
    private final byte[] data = bytes(1);
    private HttpServer server;
    private DownloadService service;
    private File target;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange);
            times.add(System.currentTimeMillis());
            try {
                answers.remove().handle(exchange);
            } finally {
                // Closing in finally ends the response even when a handler throws, so the client
                // never waits on an open exchange.
                exchange.close();
            }
        });
        server.start();
        AndroidHost.startServices();
        service = AndroidHost.getService(DownloadService.class);
        target = new File(app.getExternalCacheDir(), "file");
        // The active network is saved here so setConnected(true) can restore it after a test
        // removes it.
        network = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadsWholeFileThenStopsOnEmptyQueue() throws Exception {
        File zip = SampleContent.packageFile();
        try (ContentServer contentServer = new ContentServer(zip.getParentFile())) {
            // The whole file is fetched from a ContentServer. The file on disk must match the
            // package byte for byte, and the service stops itself once its queue is empty.
            DownloadProxy proxy = service.queue(new RemoteFileInfo(new URL(contentServer.getUrl() + zip.getName()), target, zip.length()));
            await(() -> proxy.getState() == DownloadState.COMPLETE);
        }
        assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(target.toPath()));
        await(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void losingConnectivityStopsAndRegainingResumesWithRange() throws Exception {
        CompletableFuture<Void> release = new CompletableFuture<>();
        // The first answer sends half the body and then stalls; the second serves whatever the
        // client asks for next.
        answer("\"a\"", data, SIZE / 2, release);
        answer("\"a\"", data, SIZE, null);
        DownloadProxy proxy = queue(SIZE);
        await(() -> proxy.getProgress() >= SIZE / 2);
        // Connectivity drops while the server stalls. Releasing it then lets the connection end,
        // and the download goes back to QUEUED.
        setConnected(false);
        release.complete(null);
        await(() -> proxy.getState() == DownloadState.QUEUED);
        // The pause lets writes settle, so the progress read next is final. It must equal the
        // bytes on disk and be below SIZE, with only one request made.
        Thread.sleep(100);
        long stopped = proxy.getProgress();
        assertEquals(1, requests.size());
        assertTrue(stopped < SIZE && stopped == target.length());

        setConnected(true);
        await(() -> proxy.getState() == DownloadState.COMPLETE);
        // The resume asks for the rest, e.g. "bytes=32768-" after 32768 bytes, and If-Range
        // carries the ETag seen first.
        assertEquals("bytes=" + stopped + "-", requests.get(1).getRequestHeaders().getFirst("Range"));
        assertEquals("\"a\"", requests.get(1).getRequestHeaders().getFirst("If-Range"));
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void connectedBroadcastDuringDownloadLetsItRun() throws Exception {
        CompletableFuture<Void> release = new CompletableFuture<>();
        answer("\"a\"", data, 8192, release);
        DownloadProxy proxy = queue(SIZE);
        await(() -> proxy.getProgress() >= 8192);
        // A connected broadcast while already connected must not restart the download: one request
        // delivers the whole file.
        setConnected(true);
        release.complete(null);
        await(() -> proxy.getState() == DownloadState.COMPLETE);
        assertEquals(1, requests.size());
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void changedValidatorAnsweredWholeRewritesFile() throws Exception {
        byte[] changed = bytes(2);
        // With no release, the first answer ends after SIZE / 2 bytes although its Content-Length
        // is SIZE.
        answer("\"a\"", data, SIZE / 2, null);
        // The second answer's ETag "b" differs from the If-Range "a", so the handler sends the
        // whole new body with 200. The download must rewrite the file from the start rather than
        // append.
        answer("\"b\"", changed, SIZE, null);
        DownloadProxy proxy = queue(SIZE);
        await(() -> proxy.getState() == DownloadState.COMPLETE);
        assertEquals("bytes=" + SIZE / 2 + "-", requests.get(1).getRequestHeaders().getFirst("Range"));
        assertEquals("\"a\"", requests.get(1).getRequestHeaders().getFirst("If-Range"));
        assertEquals(SIZE, proxy.getProgress());
        assertArrayEquals(changed, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void downloadQueuedAsTheLoopEndsIsStillProcessed() throws Exception {
        answer("\"a\"", data, SIZE, null);
        RemoteFileInfo file = info(SIZE);
        AtomicReference<DownloadProxy> late = new AtomicReference<>();
        // When getNext first finds the queue empty, this pool adds a request at that very moment,
        // like one arriving as the processing loop ends. The test passes only if that late
        // download still completes.
        DownloadPool pool = new DownloadPool(app.getCacheDir()) {
            @Override
            public Download getNext() {
                Download next = super.getNext();
                if (next == null && late.get() == null) {
                    late.set(addRequest(new DownloadRequest(file, null)));
                }
                return next;
            }
        };
        HandlerThread worker = new HandlerThread("downloads");
        worker.start();
        DownloadQueueProcessor processor = new DownloadQueueProcessor(worker.getLooper(), pool, null);
        // The processor is told a connection is available before onQueue starts processing on the
        // worker thread.
        processor.setConnectionAvailable(true);
        processor.onQueue();
        await(() -> late.get() != null && late.get().getState() == DownloadState.COMPLETE);
        worker.quit();
    }

    @Test
    public void unzipsGzipContent() throws Exception {
        answers.add(exchange -> {
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            // A length of 0 makes HttpServer send the body chunked; the file must hold the
            // decompressed bytes.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = new GZIPOutputStream(exchange.getResponseBody())) {
                out.write(data);
            }
        });
        DownloadProxy proxy = queue(SIZE);
        await(() -> proxy.getState() == DownloadState.COMPLETE);
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void tooLittleSpaceCancelsAndBadAnswerIsRetriedAfterDelay() throws Exception {
        // A size of Long.MAX_VALUE / 2 cannot fit on disk, so the download is cancelled and marked
        // failed before any request is sent.
        DownloadProxy huge = queue(Long.MAX_VALUE / 2);
        await(() -> huge.getState() == DownloadState.CANCELLED);
        assertTrue(huge.hasFailed());
        assertTrue(requests.isEmpty());

        // A 503 first marks the download failed. The retry comes after the delay, at least
        // RETRY_DELAY minus a 50 ms margin between the two request times, and success clears the
        // failed mark.
        answers.add(exchange -> exchange.sendResponseHeaders(503, -1));
        answer("\"a\"", data, SIZE, null);
        DownloadProxy proxy = queue(SIZE);
        await(proxy::hasFailed);
        await(() -> proxy.getState() == DownloadState.COMPLETE);
        assertTrue(times.get(1) - times.get(0) >= Download.RETRY_DELAY - 50);
        assertFalse(proxy.hasFailed());
    }

    @Test
    public void downloadBacksOffDoublingAndCancelsOnThirdFailureOrDiskError() throws Exception {
        // Back-off: the first failure requeues with a delay up to 1000 ms, the second raises it
        // above 1000 up to 2000 ms, and the third cancels. A disk error cancels at once.
        Download download = new Download(info(10), null);
        download.fail(DownloadFailReason.INVALID_SERVER_RESPONSE);
        assertEquals(DownloadState.QUEUED, download.getState());
        assertTrue(download.getDelay() > 0 && download.getDelay() <= 1000);
        download.fail(DownloadFailReason.INTERRUPTED);
        assertTrue(download.getDelay() > 1000 && download.getDelay() <= 2000);
        download.fail(DownloadFailReason.INTERRUPTED);
        assertTrue(download.isCancelled());

        Download disk = new Download(info(10), null);
        disk.fail(DownloadFailReason.DISK_IO);
        assertTrue(disk.isCancelled());

        // Completion counts only in STARTED. 10 of 10 in the initial state does not complete; in
        // STARTED, 9 of 10 does not either, until a delta of 1 brings it to 10.
        Download running = new Download(info(10), null);
        running.setProgress(10, 10);
        running.checkIfComplete();
        assertFalse(running.isComplete());
        running.setState(DownloadState.STARTED);
        running.setProgress(9, 0);
        running.checkIfComplete();
        assertFalse(running.isComplete());
        running.dispatchProgressDelta(1);
        running.checkIfComplete();
        assertTrue(running.isComplete());
    }

    @Test
    public void poolServesInOrderRepoolsAndDropsCancelled() throws Exception {
        DownloadPool pool = new DownloadPool(app.getCacheDir());
        // The first and fourth requests share a URL and target, so they merge into one download
        // and the queue size is 3.
        pool.addRequest(new DownloadRequest(info(1), null));
        DownloadProxy b = pool.addRequest(new DownloadRequest(new RemoteFileInfo(new URL("http://localhost/b"), target, 1), null));
        DownloadProxy c = pool.addRequest(new DownloadRequest(new RemoteFileInfo(new URL("http://localhost/c"), target, 1), null));
        pool.addRequest(new DownloadRequest(info(1), null));
        assertEquals(3, pool.getQueueSize());

        // getNext serves in insertion order and marks the download STARTED.
        Download first = pool.getNext();
        assertEquals(DownloadState.STARTED, first.getState());
        assertEquals(info(1).url, first.getFileInfo().url);
        // first goes back as QUEUED behind the others, and c is cancelled. The next download
        // served is b, which is then paused.
        pool.repool(first, DownloadState.QUEUED);
        c.cancel();
        Download second = pool.getNext();
        assertEquals(DownloadState.STARTED, b.getState());
        pool.repool(second, DownloadState.PAUSED);
        // Paused b and cancelled c are skipped, so first comes back and then the queue is empty.
        assertSame(first, pool.getNext());
        assertNull(pool.getNext());

        // A completed download leaves the pool, so a new request for the same URL gets a new
        // Download.
        pool.repool(first, DownloadState.COMPLETE);
        pool.addRequest(new DownloadRequest(info(1), null));
        assertNotSame(first, pool.getNext());
    }

    private DownloadProxy queue(long size) throws IOException {
        return service.queue(info(size));
    }

    private RemoteFileInfo info(long size) throws IOException {
        return new RemoteFileInfo(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/file"), target, size);
    }

    /** Answers like a content server with the ETag, up to cut; the rest follows once released. */
    private void answer(String etag, byte[] body, int cut, CompletableFuture<Void> release) {
        answers.add(exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            int start = range != null && etag.equals(exchange.getRequestHeaders().getFirst("If-Range"))
                    ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
            exchange.getResponseHeaders().set("ETag", etag);
            // 206 for a resumed range, otherwise 200; the length counts only the bytes from start
            // onwards.
            exchange.sendResponseHeaders(start > 0 ? 206 : 200, body.length - start);
            OutputStream out = exchange.getResponseBody();
            // The clamp keeps the count from going negative when the resume point lies past the
            // cut.
            out.write(body, start, Math.max(0, cut - start));
            out.flush();
            if (release != null) {
                release.join();
                out.write(body, cut, body.length - cut);
            }
        });
    }

    private void setConnected(boolean connected) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(connected ? network : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
    }

    private NetworkInfo network;

    private static byte[] bytes(long seed) {
        byte[] bytes = new byte[SIZE];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }
}
