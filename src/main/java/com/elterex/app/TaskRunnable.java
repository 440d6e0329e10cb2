/*
 * Runs one of several small jobs as a Runnable, picked by taskKind, with target and payload cast
 * to the types that kind expects. Kind 0 passes a string to the bridge, 1 shows a short toast, 3
 * loads a URL into whichever of the activity's two web views exist, and 4 and every other value
 * start an Intent from a web view client's activity. Kind 2 runs a resumable HTTP download into a
 * .part file beside the final APK file, follows redirects by hand, reports progress through the
 * service's notification and renames the part file when it is complete. If target or payload does
 * not match the kind, the cast in run throws ClassCastException.
 */
package com.elterex.app;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 按 taskKind 分派执行的通用 Runnable。
 */
public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch in run; any value outside 0 to 4 goes to the default branch.
     */
    public final int taskKind;
    public final Object target;
    public final Object payload;

    /**
     * Arguments come in the order target, kind, payload, which is not the order of the fields.
     */
    public TaskRunnable(Object target, int taskKind, Object payload) {
        this.taskKind = taskKind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (taskKind) {
            case 0: {
                // Kind 0 hands the bridge target and the string payload to the bridge's static
                // dispatcher.
                MainActivity.AndroidBridge.dispatchInterceptExternal((MainActivity.AndroidBridge) target, (String) payload);
                break;
            }
            case 1: {
                Toast.makeText((Context) target, (String) payload, Toast.LENGTH_SHORT).show();
                break;
            }
            case 2: {
                DownloadService service = (DownloadService) target;
                DownloadTask task = (DownloadTask) payload;
                // A task already paused at start only reports that state; no connection is opened
                // on this path.
                if (task.paused) {
                    task.status = "paused";
                    DownloadService.updateNotification(service, task);
                } else {
                    task.status = "running";
                    DownloadService.updateNotification(service, task);

                    HttpURLConnection conn = null;
                    try {
                        // A non-empty final file counts as a finished download, so it is marked
                        // done without a network request.
                        File finalFile = DownloadService.getApkFile(service, task.downloadId);
                        if (finalFile.exists() && finalFile.length() > 0) {
                            task.status = "done";
                            task.progress = 100;
                            DownloadService.updateNotification(service, task);
                            service.stopIfIdle();
                            return;
                        }

                        // The current length of the .part file becomes the resume offset; for
                        // example, a 3,000,000-byte part file yields Range: bytes=3000000-.
                        File tempFile = new File(finalFile.getParentFile(), finalFile.getName() + ".part");
                        long existingBytes = tempFile.exists() ? tempFile.length() : 0;

                        String currentUrl = task.downloadUrl;
                        int redirectCount = 0;
                        int responseCode = -1;
                        // Redirects are followed by hand so that cookies, headers and Range are
                        // applied again on each hop. After five redirects the loop ends with the
                        // last 3xx code still in responseCode, and the status check below turns
                        // that into a failure.
                        while (redirectCount < 5) {
                            URL u = new URL(currentUrl);
                            conn = (HttpURLConnection) u.openConnection();
                            // The live connection is stored on the task, presumably so a cancel
                            // from another thread can disconnect it and unblock a pending read.
                            task.connection = conn;
                            conn.setConnectTimeout(15000);
                            conn.setReadTimeout(30000);
                            // Automatic following is off so the Location header can be read below.
                            conn.setInstanceFollowRedirects(false);

                            if (task.userAgent != null && !task.userAgent.isEmpty()) {
                                conn.setRequestProperty("User-Agent", task.userAgent);
                            }
                            try {
                                // Cookies come from the WebView cookie store for the current hop's
                                // URL; if the lookup throws, the request is sent without cookies.
                                String cookies = CookieManager.getInstance().getCookie(currentUrl);
                                if (cookies != null && !cookies.isEmpty()) {
                                    conn.setRequestProperty("Cookie", cookies);
                                }
                            } catch (Exception ignored) { }
                            if (task.referer != null && !task.referer.isEmpty()) {
                                conn.setRequestProperty("Referer", task.referer);
                            }

                            if (existingBytes > 0) {
                                conn.setRequestProperty("Range", "bytes=" + existingBytes + "-");
                            }

                            responseCode = conn.getResponseCode();
                            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
                                    || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                                    || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                                    || responseCode == 307 || responseCode == 308) {
                                String location = conn.getHeaderField("Location");
                                conn.disconnect();
                                task.connection = null;
                                if (location == null || location.isEmpty()) {
                                    throw new IOException("重定向缺少 Location: HTTP " + responseCode);
                                }
                                // Location is resolved against the current URL, so a relative
                                // value such as /files/app.apk keeps the current scheme and host.
                                URL baseUrl = new URL(currentUrl);
                                URL nextUrl = new URL(baseUrl, location);
                                currentUrl = nextUrl.toString();
                                redirectCount++;
                                continue;
                            }
                            break;
                        }

                        long downloaded = 0;
                        long total = -1;
                        boolean append = false;

                        // 206 means the server honoured Range: total is the offset plus the
                        // remaining length (for example 3,000,000 + 7,000,000 = 10,000,000), and
                        // new bytes are appended.
                        if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                            long contentLength = conn.getContentLengthLong();
                            if (contentLength > 0) {
                                total = existingBytes + contentLength;
                            }
                            downloaded = existingBytes;
                            append = true;
                        } else if (responseCode >= 200 && responseCode < 300) {
                            total = conn.getContentLengthLong();
                            downloaded = 0;
                        } else {
                            // A refused Range (416) means the partial file can't be continued, so
                            // it is cleared and the next try downloads from the start.
                            if (responseCode == 416) tempFile.delete();
                            throw new IOException("HTTP " + responseCode);
                        }

                        // When the length is unknown, progress is never updated in the loop below.
                        task.sizeKnown = total > 0;

                        long lastNotifyTime = 0;
                        try (InputStream in = conn.getInputStream();
                             FileOutputStream out = new FileOutputStream(tempFile, append)) {
                            byte[] buffer = new byte[16384];
                            int read;
                            while ((read = in.read(buffer)) != -1) {
                                // Pause is checked after each read, and the chunk just read is
                                // dropped, so the part file holds only bytes that were counted in
                                // downloaded.
                                if (task.paused) {
                                    break;
                                }
                                out.write(buffer, 0, read);
                                downloaded += read;

                                if (total > 0) {
                                    // Percent is downloaded*100/total, capped at 100; for example,
                                    // 5,000,000 of 10,000,000 gives 50.
                                    int progress = (int) Math.min(100, (downloaded * 100 / total));
                                    task.progress = progress;
                                }
                                // Updates are limited to one per 400 ms of elapsedRealtime;
                                // lastNotifyTime starts at 0, so the first chunk triggers an
                                // update.
                                long now = SystemClock.elapsedRealtime();
                                if (now - lastNotifyTime >= 400) {
                                    DownloadService.updateNotification(service, task);
                                    lastNotifyTime = now;
                                }
                            }
                            out.flush();
                        }

                        // A paused download keeps its part file, so the next run resumes it with a
                        // Range request.
                        if (task.paused) {
                            task.status = "paused";
                            DownloadService.updateNotification(service, task);
                        } else {
                            // 校验文件完整性：若声明了总大小且实际下载量不足，抛出异常
                            if (total > 0 && downloaded < total) {
                                throw new IOException("下载不完整: " + downloaded + "/" + total);
                            }
                            // An existing final file is deleted before the part file is renamed
                            // onto its name, and only a successful rename marks the task done.
                            if (finalFile.exists()) finalFile.delete();
                            if (tempFile.renameTo(finalFile)) {
                                task.status = "done";
                                task.progress = 100;
                                DownloadService.updateNotification(service, task);
                            } else {
                                throw new IOException("重命名失败");
                            }
                        }
                    } catch (Exception e) {
                        // An exception raised while the task is paused, such as one from an
                        // interrupted read, is reported as paused rather than failed, so the part
                        // file stays resumable.
                        if (task.paused) {
                            task.status = "paused";
                            DownloadService.updateNotification(service, task);
                        } else {
                            Log.w("ElterexApp", "[下载服务] 失败: " + task.downloadId + " - " + e);
                            task.status = "failed";
                            DownloadService.updateNotification(service, task);
                        }
                    } finally {
                        // This runs on every outcome of the attempt, including the early return
                        // for an existing file, so stopIfIdle is called twice on that path.
                        task.connection = null;
                        if (conn != null) {
                            try {
                                conn.disconnect();
                            } catch (Exception ignored) { }
                        }
                        service.stopIfIdle();
                    }
                }
                break;
            }
            case 3: {
                MainActivity activity = (MainActivity) target;
                String url = (String) payload;
                // Each web view is checked on its own, so the URL loads in whichever exist and
                // nothing happens if neither does.
                if (activity.webView != null) {
                    activity.webView.loadUrl(url);
                }
                if (activity.secondaryWebView != null) {
                    activity.secondaryWebView.loadUrl(url);
                }
                break;
            }
            case 4: {
                // Kind 4 expects an AppWebViewClient as target; the default branch does the same
                // work for a LoginAwareWebViewClient.
                MainActivity activity = ((AppWebViewClient) target).activity;
                Intent intent = (Intent) payload;
                try {
                    // startActivity can throw, for example ActivityNotFoundException when no app
                    // handles the intent; the error is logged and the activity's no-app toast is
                    // shown.
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("ElterexApp", "启动QQ客户端失败", e);
                    activity.showNoAppToast();
                }
                break;
            }
            default: {
                // Every kind other than 0 to 4 lands here, so an unexpected kind with a target of
                // another class throws ClassCastException on this cast.
                MainActivity activity = ((LoginAwareWebViewClient) target).activity;
                Intent intent = (Intent) payload;
                try {
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("ElterexApp", "启动QQ客户端失败", e);
                    activity.showNoAppToast();
                }
                break;
            }
        }
    }
}
