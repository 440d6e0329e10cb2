package com.elterex.app;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

public final class DownloadStartListener implements DownloadListener {
    public final MainActivity activity;

    public DownloadStartListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.webkit.DownloadListener
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // A null url, blob: or data: URL goes to the unsupported toast. Blob and data URLs live
        // only inside the page and cannot be fetched by DownloadManager.
        if (url != null && !url.startsWith("blob:") && !url.startsWith("data:")) {
            try {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimeType);
                // The name is guessed from URL, Content-Disposition and MIME type, and is used for
                // both the notification title and the file.
                String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                request.setTitle(fileName);
                request.setDescription(activity.getString(R$string.app_name));
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Saves to the app's own external files dir, in Downloads/apk_install_cache.
                request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS + "/apk_install_cache", fileName);
                // DownloadManager fetches outside the WebView, so the cookies, user agent and
                // referer are copied over for the server to see the same session.
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null) {
                    request.addRequestHeader("Cookie", cookie);
                }
                if (userAgent != null) {
                    request.addRequestHeader("User-Agent", userAgent);
                }
                // Use the popup WebView's page as referer when one is open
                WebView secondary = activity.secondaryWebView;
                String referer = (secondary == null ? activity.webView : secondary).getUrl();
                if (referer != null) {
                    request.addRequestHeader("Referer", referer);
                }
                // Only the latest id is kept; a second download overwrites it.
                activity.downloadId = ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
                Toast.makeText(activity, R$string.downloading, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // Fall back to letting another app handle the URL
                try {
                    // Reached when building or enqueueing fails, e.g. Request rejects non-http(s)
                    // URIs. Another app gets the URL, and if none can take it, a failure toast is
                    // shown.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e2) {
                    Toast.makeText(activity, R$string.download_failed, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Toast.makeText(activity, R$string.download_unsupported, Toast.LENGTH_SHORT).show();
        }
    }
}
