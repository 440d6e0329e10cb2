/*
 * Handles the retry button: hides the error panel, shows the WebView again and loads the web_url
 * string resource, not the last page visited.
 */
package com.elterex.app;

import android.view.View;

public final class RetryClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public RetryClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.errorView.setVisibility(View.GONE);
        activity.webView.setVisibility(View.VISIBLE);
        activity.webView.loadUrl(activity.getString(R$string.web_url));
    }
}
