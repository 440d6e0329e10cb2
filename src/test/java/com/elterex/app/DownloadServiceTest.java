/*
 * Robolectric tests for APK downloads: AndroidBridge.startDownload fills DownloadService.tasks and
 * asks for the service, and each test builds the service from the captured intent and waits for it
 * to stop itself. A local HTTP server serves a fixed 64 KiB body under several paths and records
 * each Range header, so the tests can check resuming from a .part file, a refused range, a short
 * answer and a pause. Notification content intents are fed back through the activity's newIntent
 * to resume or install.
 */
package com.elterex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The APK download service, started, paused and resumed from the page, installed from its notification. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /**
     * 64 KiB whose bytes follow i * 31 truncated to a byte, so a wrong offset in a resumed file
     * makes assertArrayEquals fail.
     */
    private static final byte[] BODY = new byte[64 * 1024];

    static {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) (i * 31);
        }
    }

    private HttpServer server;
    /** The Range header of each request that reached the server ("" for none). */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private MainActivity.AndroidBridge bridge;

    @Before
    public void start() throws Exception {
        // tasks and pendingInstallId are static, so values left over from an earlier test would
        // change the resume and install branches.
        DownloadService.tasks.clear();
        DownloadService.pendingInstallId = null;
        server = TestSupport.startServer();
        // A 302 with a relative Location, so the download has to follow a redirect to app.apk on
        // the same server.
        server.createContext("/redirect", exchange -> {
            exchange.getResponseHeaders().add("Location", "app.apk");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        // /app.apk sends the whole body; /short fails after half; /slow sends half, then trickles
        // the rest on a fresh start.
        server.createContext("/app.apk", exchange -> serve(exchange, false, false));
        server.createContext("/short", exchange -> serve(exchange, true, false));
        server.createContext("/slow", exchange -> serve(exchange, false, true));
        // FileProvider caches its roots by authority; a new provider drops those of an earlier test.
        Robolectric.buildContentProvider(FileProvider.class).create(RuntimeEnvironment.getApplication()
                .getPackageManager().resolveContentProvider("com.elterex.app.fileprovider", 0));
        // setup() runs onCreate, which registers the bridge each test drives.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        bridge = (MainActivity.AndroidBridge) shadowOf(main.webView).getJavascriptInterface("AndroidBridge");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * BODY, from the Range start when one is asked, and 416 for a start at its end; short sends
     * half, slow trickles the rest.
     */
    private void serve(HttpExchange exchange, boolean shortAnswer, boolean trickle) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        ranges.add(range == null ? "" : range);
        // Only the digits of the header are kept, so bytes=1000- gives 1000.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        // A start at or past the end, such as bytes=65536-, gets 416 with no body; the
        // refused-range test depends on this.
        if (from >= BODY.length) {
            exchange.sendResponseHeaders(416, -1);
            exchange.close();
            return;
        }
        // 206 for a range and 200 otherwise; the declared length is what remains, e.g. 65536 -
        // 1000 = 64536.
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, BODY.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            int half = BODY.length / 2;
            // /short and a fresh /slow request send half first; a resumed /slow request takes the
            // else branch and gets the rest at once.
            if (shortAnswer || (trickle && from == 0)) {
                out.write(BODY, from, half);
                out.flush();
                if (shortAnswer) {
                    // Throwing after half leaves the declared length unmet, so the client receives
                    // fewer bytes than announced.
                    throw new IOException("cut short");
                }
                // 32 writes of 1 KiB at 50 ms each, about 1.6 s, which leaves time for the test to
                // pause midway.
                for (int at = half; at < BODY.length; at += 1024) {
                    Thread.sleep(50);
                    out.write(BODY, at, 1024);
                    out.flush();
                }
            } else {
                out.write(BODY, from, BODY.length - from);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private DownloadService startService(Intent start) {
        assertEquals("com.elterex.app.download.START", start.getAction());
        // The service is built from the captured intent, and its create and startCommand run on
        // the test thread.
        return Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1).get();
    }

    /** Waits until the service's only task has ended and it stopped itself. */
    private DownloadTask runToEnd(DownloadService service, String id) throws InterruptedException {
        // Polls until the service has called stopSelf; the task stays in the static map for the
        // assertions.
        TestSupport.await(() -> shadowOf(service).isStoppedBySelf());
        return DownloadService.tasks.get(id);
    }

    private Intent notificationIntent(DownloadTask task) {
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // notifyId selects the task's notification, and the saved intent of its content
        // PendingIntent is what a tap would deliver.
        Notification notification = shadowOf(nm).getNotification(task.notifyId);
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private void drainStartedActivities() {
        // Empties the queue of started activities, so the next getNextStartedActivity returns the
        // installer intent.
        while (shadowOf(main).getNextStartedActivity() != null) { }
    }

    @Test
    public void pageStartsDownloadThroughRedirectAndDoneNotificationInstalls() throws Exception {
        // The loaded page gives startDownload a WebView URL to record as the referer.
        main.webView.loadUrl("https://portal.example/games");
        bridge.startDownload("game-1", TestSupport.base(server) + "/redirect", "game.apk", "Game");
        Intent start = shadowOf(main).getNextStartedService();
        assertEquals("game-1", start.getStringExtra("download_id"));
        DownloadTask task = runToEnd(startService(start), "game-1");
        assertEquals("done", task.status);
        assertEquals("https://portal.example/games", task.referer);
        File apk = DownloadService.getApkFile(main, "game-1");
        assertArrayEquals(BODY, Files.readAllBytes(apk.toPath()));

        Intent open = notificationIntent(task);
        assertEquals("game-1", open.getStringExtra("install_download_id"));
        // Allowing installs up front makes the install open the installer directly rather than the
        // unknown-sources settings.
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        drainStartedActivities();
        // newIntent runs onNewIntent, which passes install_download_id to
        // DownloadService.installApk.
        controller.newIntent(open);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is shared as a content: URI through the app's FileProvider.
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.elterex.app.fileprovider", install.getData().getAuthority());
        assertTrue(task.installLaunched);
    }

    @Test
    public void partFileResumesWithRange() throws Exception {
        File apk = DownloadService.getApkFile(main, "part-1");
        // A 1000-byte .part file next to the APK path stands for a download that was cut short
        // earlier.
        Files.write(new File(apk.getParentFile(), apk.getName() + ".part").toPath(), Arrays.copyOf(BODY, 1000));
        bridge.startDownload("part-1", TestSupport.base(server) + "/app.apk", "a.apk", "A");
        DownloadService service = startService(shadowOf(main).getNextStartedService());

        assertEquals("done", runToEnd(service, "part-1").status);
        // Only one request reached the server, and it asked for the rest starting at byte 1000.
        assertEquals(List.of("bytes=1000-"), ranges);
        assertArrayEquals(BODY, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void refusedRangeClearsPartFileSoTheRetryDownloadsAgain() throws Exception {
        File apk = DownloadService.getApkFile(main, "whole-1");
        File part = new File(apk.getParentFile(), apk.getName() + ".part");
        // The .part file already holds the whole body, so the resume asks for bytes from 65536 on
        // and the server answers 416.
        Files.write(part.toPath(), BODY);
        String url = TestSupport.base(server) + "/app.apk";
        bridge.startDownload("whole-1", url, "w.apk", "W");
        assertEquals("failed", runToEnd(startService(shadowOf(main).getNextStartedService()), "whole-1").status);
        // After the 416 the part file is gone, so the retry starts from zero, seen as "" (no
        // Range) in ranges.
        assertFalse(part.exists());

        bridge.startDownload("whole-1", url, "w.apk", "W");
        assertEquals("done", runToEnd(startService(shadowOf(main).getNextStartedService()), "whole-1").status);
        assertEquals(List.of("bytes=" + BODY.length + "-", ""), ranges);
        assertArrayEquals(BODY, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void answerShorterThanDeclaredFails() throws Exception {
        bridge.startDownload("short-1", TestSupport.base(server) + "/short", "s.apk", "S");
        DownloadService service = startService(shadowOf(main).getNextStartedService());

        DownloadTask task = runToEnd(service, "short-1");
        assertEquals("failed", task.status);
        // A short answer leaves no APK file behind.
        assertFalse(DownloadService.getApkFile(main, "short-1").exists());
    }

    @Test
    public void pauseEndsPausedAndPausedNotificationResumesToDone() throws Exception {
        bridge.startDownload("slow-1", TestSupport.base(server) + "/slow", "slow.apk", "Slow");
        DownloadService service = startService(shadowOf(main).getNextStartedService());
        File apk = DownloadService.getApkFile(main, "slow-1");
        File part = new File(apk.getParentFile(), apk.getName() + ".part");
        // Waits until the first half is on disk, so the pause lands while the trickle is still
        // running.
        TestSupport.await(() -> part.length() >= BODY.length / 2);

        // Called from the test thread, as the bridge thread would call it.
        bridge.pauseDownload("slow-1");
        DownloadTask task = runToEnd(service, "slow-1");
        assertEquals("paused", task.status);
        // The resume must ask for exactly this many bytes as its start.
        long kept = part.length();

        Intent resume = notificationIntent(task);
        assertEquals("slow-1", resume.getStringExtra("resume_download_id"));
        // The intent carries resume_download_id, and onNewIntent hands it to
        // DownloadService.resumeDownload, which requests the service again.
        controller.newIntent(resume);
        service = startService(shadowOf(main).getNextStartedService());
        assertEquals("done", runToEnd(service, "slow-1").status);
        // Two requests: the first had no Range, and the second resumed at the kept size.
        assertEquals(List.of("", "bytes=" + kept + "-"), ranges);
        assertArrayEquals(BODY, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void installWaitsForUnknownSourcesAndContinuesOnResume() throws Exception {
        // A finished APK written straight to its path, so only the install step is exercised.
        Files.write(DownloadService.getApkFile(main, "wait-1").toPath(), BODY);
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(false);
        // With installs not allowed, the id is held in pendingInstallId and the unknown-sources
        // settings screen opens.
        controller.newIntent(new Intent(main, MainActivity.class).putExtra("install_download_id", "wait-1"));
        assertEquals("wait-1", DownloadService.pendingInstallId);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(main).getNextStartedActivity().getAction());

        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        // pause().resume() runs onResume, which now finds the permission and continues the held
        // install.
        controller.pause().resume();
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        assertNull(DownloadService.pendingInstallId);
    }
}
