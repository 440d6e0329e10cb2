/*
 * Holds one download's request data and live state, shared through DownloadService.tasks by
 * download threads, notification code and the resume and install helpers; mutable fields are
 * volatile so each thread sees the latest write.
 */
package com.elterex.app;

import java.net.HttpURLConnection;

public final class DownloadTask {
    public final String downloadId;
    public volatile String downloadUrl;
    public volatile String cookies;
    public volatile String fileName;
    /** Sent with each request; set by whoever creates the task. */
    public volatile String userAgent;
    public volatile String referer;
    public final String title;
    /**
     * Each task takes the next value of the shared counter, giving distinct notification ids such
     * as 101, 102 and so on.
     */
    public final int notifyId = DownloadService.idGenerator.incrementAndGet();
    /**
     * Status strings checked by the service are pending, running, paused, failed and done.
     */
    public volatile String status = "pending";
    public volatile int progress = 0;
    public volatile boolean sizeKnown = false;
    public volatile boolean started = false;
    public volatile boolean paused = false;
    public volatile HttpURLConnection connection = null;
    public volatile boolean installLaunched = false;
    public DownloadTask(String downloadId, String downloadUrl, String cookies, String fileName, String title) {
        this.downloadId = downloadId;
        this.downloadUrl = downloadUrl;
        this.cookies = cookies;
        this.fileName = fileName;
        this.title = title;
    }
}
