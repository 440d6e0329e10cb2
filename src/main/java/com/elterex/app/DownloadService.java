/*
 * Runs downloads as a foreground service and drives the install flow for finished APKs. Tasks live
 * in the static tasks map keyed by download id, and a START intent carrying download_id makes
 * onStartCommand submit that task to a two-thread pool, guarded by the task's started flag.
 * updateNotification turns each task's status string into its own notification; done and paused
 * ones open MainActivity with an install or resume extra. resumeDownload resets a paused or failed
 * task and sends a fresh START intent, and installApk opens the system installer on the cached APK
 * or first sends the user to the unknown-sources setting. stopIfIdle ends the service once no task
 * is running or pending.
 */
package com.elterex.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadService extends Service {

    /**
     * Shared registry of tasks keyed by downloadId, read and written from pool threads, the main
     * thread and the static helpers, so it is a concurrent map.
     */
    public static final ConcurrentHashMap<String, DownloadTask> tasks = new ConcurrentHashMap<>();
    /**
     * Counter for per-task notification ids; incrementAndGet makes the first task 101, keeping
     * them clear of the foreground notification id 1.
     */
    public static final AtomicInteger idGenerator = new AtomicInteger(100);
    /**
     * Download id whose install is waiting for the install-unknown-apps permission; installApk
     * sets it when the permission is missing and clears it once that id's installer is launched.
     */
    public static volatile String pendingInstallId = null;

    /**
     * Built in onCreate with two threads, so at most two downloads run at once and further ones
     * queue; shut down in onDestroy.
     */
    public ExecutorService executor;
    /**
     * Ensures startForeground is called only on the first onStartCommand of this instance;
     * onDestroy resets it.
     */
    public volatile boolean serviceStarted = false;

    /**
     * Maps a download id to its cached APK under the app's external Downloads folder in
     * apk_install_cache, creating the folder on demand. Every character other than letters,
     * digits, underscore and hyphen becomes an underscore, e.g. "a/b.c" gives "a_b_c.apk", so the
     * id cannot add path separators.
     */
    public static File getApkFile(Context ctx, String downloadId) {
        File dir = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "apk_install_cache");
        if (!dir.exists()) dir.mkdirs();
        String safe = downloadId.replaceAll("[^a-zA-Z0-9_\\-]", "_");
        return new File(dir, safe + ".apk");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newFixedThreadPool(2);
        // The "game_download" channel at low importance carries both the foreground notification
        // and every per-task notification; creating it again with the same id on a later onCreate
        // updates it rather than adding a second channel.
        NotificationChannel channel = new NotificationChannel(
                "game_download",
                getString(R$string.download_channel_name),
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription(getString(R$string.download_channel_desc));
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.createNotificationChannel(channel);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground promptly, so
        // this runs before the intent is looked at and covers every start, including resumes; id 1
        // is kept for this ongoing notification.
        if (!serviceStarted) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "game_download")
                    .setSmallIcon(R$mipmap.ic_launcher_foreground)
                    .setContentTitle(getString(R$string.app_name))
                    .setContentText(getString(R$string.download_service_running))
                    .setOngoing(true);
            startForeground(1, builder.build());
            serviceStarted = true;
        }

        // Only the START action with a known id launches work; a null intent or unknown id leaves
        // just the foreground notification.
        if (intent != null && "com.elterex.app.download.START".equals(intent.getAction())) {
            String id = intent.getStringExtra("download_id");
            DownloadTask task = id == null ? null : tasks.get(id);
            // The started flag stops repeated START intents for one id from submitting a second
            // runner; resumeDownload clears it so a resume can submit again.
            if (task != null && !task.started) {
                task.started = true;
                // If both pool threads are busy the runner waits in the executor's queue.
                executor.submit(new TaskRunnable(this, 2, task));
            }
        }

        // With START_NOT_STICKY the system does not restart a killed service, so interrupted tasks
        // come back only through resumeDownload or a new START.
        return START_NOT_STICKY;
    }

    /**
     * Returns quietly on a blank id and toasts when the cached file is missing or zero bytes.
     * Without install permission it records the id in pendingInstallId and opens this app's
     * unknown-sources settings instead. On success it marks the task's installLaunched; any
     * exception is logged with the file path and toasted.
     */
    public static void installApk(Context ctx, String downloadId) {
        try {
            if (downloadId == null || downloadId.trim().isEmpty()) return;

            File file = getApkFile(ctx, downloadId);
            if (!file.exists() || file.length() == 0) {
                showToast(ctx, "安装包不存在或已被清理");
                return;
            }

            PackageManager pm = ctx.getPackageManager();
            if (!pm.canRequestPackageInstalls()) {
                pendingInstallId = downloadId;
                showToast(ctx, "请先允许本应用安装未知应用，开启后自动继续安装");
                Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + ctx.getPackageName()));
                settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(settings);
                return;
            }

            // The authority is the package name plus ".fileprovider"; its path config must cover
            // apk_install_cache, otherwise getUriForFile throws and the catch below reports the
            // failure.
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK is needed because ctx may not be an Activity; the read grant lets the
            // installer open the content URI.
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(install);

            DownloadTask task = tasks.get(downloadId);
            if (task != null) task.installLaunched = true;
            // Clearing only on a matching id keeps a pending install queued for a different
            // download.
            if (downloadId.equals(pendingInstallId)) {
                pendingInstallId = null;
            }
        } catch (Exception e) {
            Log.w("GameHub", "[下载服务] 拉起安装失败: " + downloadId + " file=" + getApkFile(ctx, downloadId).getAbsolutePath(), e);
            showToast(ctx, "拉起安装失败，请重试");
        }
    }

    /**
     * The request code is the hash of "install_" plus the id, so each download gets its own
     * PendingIntent and the "install_"/"resume_" prefixes keep the two kinds apart for one id;
     * FLAG_UPDATE_CURRENT refreshes the extras on a matching one.
     */
    public static PendingIntent buildOpenPendingIntent(
            @NonNull ContextWrapper cw,
            String downloadId
    ) {
        Intent open = new Intent(cw, MainActivity.class);
        open.setAction(Intent.ACTION_VIEW);
        open.putExtra("install_download_id", downloadId);
        // SINGLE_TOP delivers to a MainActivity already on top through onNewIntent instead of
        // stacking another copy.
        open.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );

        return PendingIntent.getActivity(
                cw,
                ("install_" + downloadId).hashCode(),
                open,
                PendingIntent.FLAG_IMMUTABLE
                        | PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    /**
     * Posts or replaces the task's notification under task.notifyId according to status. Done and
     * failed are dismissible and drop the bar, paused stays until tapped, pending shows an
     * indeterminate bar, and any other status, including "running", stays ongoing with a
     * percentage or indeterminate bar. Exceptions are only logged, so the caller is not disturbed.
     */
    public static void updateNotification(@NonNull ContextWrapper cw, @NonNull DownloadTask task) {
        try {
            NotificationManager nm =
                    (NotificationManager) cw.getSystemService(Context.NOTIFICATION_SERVICE);

            if (nm == null) return;

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(cw, "game_download")
                            .setSmallIcon(R$mipmap.ic_launcher_foreground)
                            .setContentTitle(task.title);

            // setProgress(0, 0, false) removes the progress bar; tapping opens MainActivity with
            // install_download_id.
            if ("done".equals(task.status)) {
                builder
                        .setContentText(
                                cw.getString(
                                        R$string.download_notif_done
                                )
                        )
                        .setProgress(0, 0, false)
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .setContentIntent(
                                buildOpenPendingIntent(
                                        cw,
                                        task.downloadId
                                )
                        );

            } else if ("failed".equals(task.status)) {
                builder
                        .setContentText(
                                cw.getString(
                                        R$string.download_notif_failed
                                )
                        )
                        .setProgress(0, 0, false)
                        .setAutoCancel(true)
                        .setOngoing(false);

            } else if ("paused".equals(task.status)) {
                // progress is read as a percentage from 0 to 100, e.g. 42 draws a bar at 42 of 100
                // and fills 42 into the format string.
                if (task.sizeKnown) {
                    builder
                            .setContentText(
                                    cw.getString(
                                            R$string.download_notif_paused,
                                            task.progress
                                    )
                            )
                            .setProgress(
                                    100,
                                    task.progress,
                                    false
                            );
                } else {
                    builder
                            .setContentText(
                                    cw.getString(
                                            R$string.download_notif_paused_no_size
                                    )
                            )
                            .setProgress(0, 0, false);
                }
                // Not ongoing and not auto-cancelled, so the notification stays until tapped,
                // which routes the resume through MainActivity with resume_download_id.
                builder
                        .setOngoing(false)
                        .setAutoCancel(false)
                        .setContentIntent(
                                buildResumePendingIntent(
                                        cw,
                                        task.downloadId
                                )
                        );

            } else if ("pending".equals(task.status)) {
                // setOnlyAlertOnce keeps repeated updates from sounding or vibrating again.
                builder
                        .setContentText(
                                cw.getString(
                                        R$string.download_notif_pending
                                )
                        )
                        .setProgress(0, 0, true)
                        .setOngoing(true)
                        .setOnlyAlertOnce(true);

            } else {
                if (task.sizeKnown) {
                    builder
                            .setContentText(
                                    cw.getString(
                                            R$string.download_notif_running,
                                            task.progress
                                    )
                            )
                            .setProgress(
                                    100,
                                    task.progress,
                                    false
                            );
                } else {
                    builder
                            .setContentText(
                                    cw.getString(
                                            R$string.download_notif_running_no_size
                                    )
                            )
                            .setProgress(0, 0, true);
                }
                builder
                        .setOngoing(true)
                        .setOnlyAlertOnce(true);
            }

            // Reusing the task's notifyId replaces its previous notification in place.
            nm.notify(
                    task.notifyId,
                    builder.build()
            );

        } catch (Exception e) {
            Log.w(
                    "GameHub",
                    "[下载服务] 通知更新失败",
                    e
            );
        }
    }

    /**
     * Only paused or failed tasks are restarted; a blank or unknown id, or any other status, is
     * ignored.
     */
    public static void resumeDownload(Context ctx, String downloadId) {
        if (downloadId == null || downloadId.trim().isEmpty()) {
            return;
        }

        DownloadTask task = tasks.get(downloadId);

        if (task == null) {
            return;
        }

        if (
                !"paused".equals(task.status)
                        && !"failed".equals(task.status)
        ) {
            return;
        }

        task.paused = false;
        task.status = "pending";
        // Clearing started is what lets onStartCommand pass its started check and submit the task
        // again.
        task.started = false;
        // Size is reset because it is learned again when the download restarts.
        task.sizeKnown = false;

        try {
            Intent intent = new Intent(
                    ctx,
                    DownloadService.class
            );
            intent.setAction("com.elterex.app.download.START");
            intent.putExtra(
                    "download_id",
                    downloadId
            );

            // onStartCommand answers this by calling startForeground; if starting the service
            // throws, the error is only logged and the task stays pending.
            ctx.startForegroundService(intent);

        } catch (Exception e) {
            Log.w(
                    "GameHub",
                    "[下载服务] 继续任务失败: "
                            + downloadId,
                    e
            );
        }
    }

    /**
     * Same shape as buildOpenPendingIntent but with the resume_download_id extra and a request
     * code from "resume_" plus the id, so it never reuses an install intent for the same download.
     */
    public static PendingIntent buildResumePendingIntent(
            @NonNull ContextWrapper cw,
            String downloadId
    ) {
        Intent resume = new Intent(
                cw,
                MainActivity.class
        );

        resume.setAction(
                Intent.ACTION_VIEW
        );
        resume.putExtra(
                "resume_download_id",
                downloadId
        );
        resume.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );

        return PendingIntent.getActivity(
                cw,
                (
                        "resume_"
                                + downloadId
                ).hashCode(),
                resume,
                PendingIntent.FLAG_IMMUTABLE
                        | PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    public static void showToast(Context ctx, String msg) {
        // Hands msg to TaskRunnable mode 1 on the main looper, so pool threads can call this
        // safely for UI work.
        new Handler(Looper.getMainLooper()).post(new TaskRunnable(ctx, 1, msg));
    }

    /**
     * Returns while any task is running or pending; paused, failed and done tasks do not keep the
     * service alive. stopForeground(true) removes only notification id 1, leaving per-task
     * notifications in place.
     */
    public void stopIfIdle() {
        for (DownloadTask task : tasks.values()) {
            if ("running".equals(task.status) || "pending".equals(task.status)) {
                return;
            }
        }
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts downloads still running on the pool.
        if (executor != null) executor.shutdownNow();
        serviceStarted = false;
        super.onDestroy();
    }
}
