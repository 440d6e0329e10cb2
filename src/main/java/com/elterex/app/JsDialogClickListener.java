/*
 * Resolves a pending JavaScript dialog result from a button click: action 0 confirms, any other
 * value cancels, so one class serves both buttons; the dialog's which argument is not consulted.
 */
package com.elterex.app;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsDialogClickListener implements DialogInterface.OnClickListener {

    public final int action;
    public final JsResult jsResult;

    public JsDialogClickListener(JsResult jsResult, int action) {
        this.action   = action;
        this.jsResult = jsResult;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (action == 0) {
            jsResult.confirm();
        } else {
            jsResult.cancel();
        }
    }
}
