/*
 * Tests InstallerService as it drives DownloadService and ContentService to fetch and install the
 * sample package. The package is fetched from a local ContentServer, or from ad-hoc HttpServers
 * that stall, advertise a huge size or serve nothing. The monitor records every installer state
 * and each progress step as a whole percent; tests wait with SampleContent.await, which idles the
 * main looper between checks. content() points the app's content server preference at a URL and
 * returns the first tab content built from it. The tests cover upgrading over an old version,
 * skipping a version already installed, cancelling a queued download, joining a running install,
 * failure cases and the service connection.
 */
package de.ixlavan.sophia.service;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import de.ixlavan.sophia.SampleContent;
import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.service.download.DownloadProxy;
import de.ixlavan.sophia.service.download.DownloadState;
import de.ixlavan.sophia.stubs.AndroidHost;
import de.ixlavan.sophia.stubs.ContentServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import static android.os.Looper.getMainLooper;
import static de.ixlavan.sophia.service.Installer.InstallerState.*;
import static de.ixlavan.sophia.SampleContent.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InstallerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lists let the test read while monitor callbacks add entries without a
     * ConcurrentModificationException.
     */
    private final List<Installer.InstallerState> states = new CopyOnWriteArrayList<>();
    private final List<Long> progress = new CopyOnWriteArrayList<>();
    private final InstallerMonitor monitor = new InstallerMonitor() {
        @Override
        public void onInstallerStateChanged(Installer installer, Installer.InstallerState state) {
            states.add(state);
        }

        @Override
        public void onInstallerProgress(Installer installer, long bytes, long size) {
            // Progress is kept as an integer percent; 512 of 1024 bytes gives 50, and a finished
            // download ends at 100.
            progress.add(bytes * 100 / size);
        }
    };
    private ContentServer server;
    private InstallerService service;
    private ContentService contentService;

    @Before
    public void setUp() throws IOException {
        server = new ContentServer(SampleContent.packageFile().getParentFile());
        AndroidHost.startServices();
        service = AndroidHost.getService(InstallerService.class);
        contentService = AndroidHost.getService(ContentService.class);
        // Idles the main looper so that work posted while the services start runs before the test.
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void upgradeSilentlyReplacesOldVersionAndSkipsInstalledOne() throws Exception {
        // Version 1.0 is installed locally first. After the upgrade only 1.1 is listed, and no
        // installer stays registered for it.
        contentService.installContent(new ContentIdentifier(1, 0), SampleContent.packageFile());
        AppConfig.TabContent tab = content(server.getUrl());
        service.upgradeSilently(tab, monitor);
        await(() -> states.contains(COMPLETE));
        assertEquals(Arrays.asList(STARTED, COMPLETE), states);
        assertEquals(Long.valueOf(100), progress.get(progress.size() - 1));
        assertEquals(Arrays.asList(SampleContent.CONTENT), Arrays.asList(contentService.getInstalledContentVersions(1)));
        assertFalse(service.hasInstaller(SampleContent.CONTENT));

        // With the server closed, a second upgrade still reports COMPLETE and never STARTED, so
        // the installed 1.1 is not fetched again.
        states.clear();
        server.close();
        service.upgradeSilently(tab, monitor);
        await(() -> !states.isEmpty());
        assertEquals(Arrays.asList(COMPLETE), states);
    }

    @Test
    public void cancelImmediatelyCancelsQueuedDownload() throws Exception {
        // The current network is saved, then removed and broadcast, so the download service sees
        // no connectivity and the download stays queued.
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        NetworkInfo network = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        connectivity.setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppConfig.TabContent tab = content(server.getUrl());
        Installer installer = service.createInstaller(tab, true);
        installer.addInstallerMonitor(monitor);
        installer.start();
        String url = tab.getPackageUrl().toString();
        // A download proxy for the package URL shows that the installer has reached the download
        // queue.
        await(() -> service.getDownloadService().getDownloadProxy(url) != null);
        assertTrue(service.hasInstaller(SampleContent.CONTENT));
        // Cancelling while queued must end both the installer and its download in CANCELLED.
        installer.cancelImmediately();
        DownloadProxy download = service.getDownloadService().getDownloadProxy(url);
        await(() -> states.contains(CANCELLED) && download.getState() == DownloadState.CANCELLED);

        // Restoring the network afterwards must not revive the cancelled download. The sleep gives
        // worker threads time to act before the states and installed versions are checked.
        connectivity.setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList(STARTED, CANCELLED), states);
        assertEquals(0, contentService.getInstalledContentVersions(1).length);
        assertFalse(service.hasInstaller(SampleContent.CONTENT));
    }

    @Test
    public void secondInstallOfARunningOneJoinsIt() throws Exception {
        // The slow server answers HEAD with the length only. A GET receives the first 8192 bytes,
        // then blocks until release completes, so the first install stays mid-download.
        byte[] zip = Files.readAllBytes(SampleContent.packageFile().toPath());
        CompletableFuture<Void> release = new CompletableFuture<>();
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod());
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(zip.length));
            // A length of -1 tells HttpServer to send no body; otherwise the body has exactly
            // zip.length bytes.
            exchange.sendResponseHeaders(200, head ? -1 : zip.length);
            if (!head) {
                exchange.getResponseBody().write(zip, 0, 8192);
                exchange.getResponseBody().flush();
                release.join();
                exchange.getResponseBody().write(zip, 8192, zip.length - 8192);
            }
            exchange.close();
        });
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.start();
        List<Installer.InstallerState> joined = new CopyOnWriteArrayList<>();
        try {
            AppConfig.TabContent tab = content("http://127.0.0.1:" + slow.getAddress().getPort() + "/");
            service.upgradeSilently(tab, monitor);
            // The first progress report shows the download is running before the second upgrade is
            // asked for.
            await(() -> !progress.isEmpty());
            service.upgradeSilently(tab, new InstallerMonitorAdapter() {
                @Override
                public void onInstallerStateChanged(Installer installer, Installer.InstallerState state) {
                    joined.add(state);
                }
            });
            // The pause gives the second request time to join before the server sends the rest.
            Thread.sleep(200);
            release.complete(null);
            await(() -> joined.contains(COMPLETE) || joined.contains(FAILED));
        } finally {
            slow.stop(0);
        }
        assertEquals(Arrays.asList(STARTED, COMPLETE), states);
        assertEquals(Arrays.asList(COMPLETE), joined);
        // Exactly one HEAD and one GET reached the server, so the joined install started no
        // download of its own and still saw COMPLETE.
        assertEquals(Arrays.asList("HEAD", "GET"), requests);
        assertEquals(Arrays.asList(SampleContent.CONTENT), Arrays.asList(contentService.getInstalledContentVersions(1)));
    }

    @Test
    public void unreachableMissingOrUndownloadablePackageFails() throws Exception {
        // This server advertises a Content-Length of Long.MAX_VALUE / 2 with no body, a package
        // far too large to download.
        HttpServer huge = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        huge.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(Long.MAX_VALUE / 2));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        huge.start();
        String hugeUrl = "http://127.0.0.1:" + huge.getAddress().getPort() + "/";
        // The server is closed right after its URL is taken, so nothing listens there. The empty
        // server serves the cache directory, which lacks the package.
        ContentServer gone = new ContentServer(app.getCacheDir());
        String goneUrl = gone.getUrl();
        gone.close();
        try (ContentServer empty = new ContentServer(app.getCacheDir())) {
            // Unreachable, missing and too large: each URL must give STARTED then FAILED, and none
            // installs a version.
            for (String url : new String[] {goneUrl, empty.getUrl(), hugeUrl}) {
                states.clear();
                service.upgradeSilently(content(url), monitor);
                await(() -> states.contains(FAILED));
                assertEquals(Arrays.asList(STARTED, FAILED), states);
            }
        } finally {
            huge.stop(0);
        }
        assertEquals(0, contentService.getInstalledContentVersions(1).length);
    }

    @Test
    public void connectionWaitsForBothInnerServices() throws Exception {
        // The service is built directly, not through AndroidHost, so its inner service connections
        // start from scratch.
        Intent intent = new Intent(app, InstallerService.class);
        InstallerService fresh = Robolectric.buildService(InstallerService.class, intent).get();
        fresh.onCreate();
        List<InstallerService> connected = new CopyOnWriteArrayList<>();
        InstallerService.InstallerServiceConnection connection = new InstallerService.InstallerServiceConnection(new ServiceConsumer<InstallerService>() {
            @Override
            public void onServiceConnected(InstallerService s) {
                connected.add(s);
            }

            @Override
            public void onServiceDisconnected() {
            }
        });
        // The consumer is not called when the binder arrives. Only after the main looper runs,
        // once the inner ContentService and DownloadService are bound, is it called with the
        // service.
        connection.onServiceConnected(null, fresh.onBind(intent));
        assertTrue(connected.isEmpty());
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList(fresh), connected);
        assertNotNull(fresh.getContentService());
        assertNotNull(fresh.getDownloadService());
    }

    /**
     * commit writes the preference at once, so AppConfig.getContents reads the new URL; the first
     * tab content then carries it as its package source.
     */
    private AppConfig.TabContent content(String url) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(AppConfig.PREF_CONTENT_SERVER_URL, url).commit();
        return AppConfig.getContents(app).get(0);
    }
}
