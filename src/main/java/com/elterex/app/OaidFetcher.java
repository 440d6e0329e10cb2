/*
 * Looks up a device advertising identifier (OAID) for MainActivity and blocks while doing so,
 * sleeping between rounds, so it should not run on the UI thread. Each of up to three rounds tries
 * the activity's fetchOaid channels, two content providers through queryOpenId, two SDK classes
 * loaded by reflection and two more providers by query and then call, stopping at the first
 * non-empty result. A value found is validated before being stored as "oaid" in
 * activity.deviceInfo. When notifyWebView is set the device info JSON is then pushed to the page,
 * and the activity's stopped flag lets the closing extra calls run only once.
 */
package com.elterex.app;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

public final class OaidFetcher implements Runnable {

    public final MainActivity activity;
    public final boolean notifyWebView;

    public OaidFetcher(MainActivity activity, boolean notifyWebView) {
        this.activity      = activity;
        this.notifyWebView = notifyWebView;
    }

    @Override
    public void run() {
        // 最多尝试 3 次
        String oaid = "";
        // The loop ends after three rounds or as soon as oaid is non-empty; each channel below is
        // guarded by isEmpty, so later channels are skipped once one succeeds.
        for (int attempt = 0; attempt < 3 && oaid.isEmpty(); attempt++) {
            oaid = activity.fetchOaid("msa");

            if (oaid.isEmpty()) {
                oaid = activity.fetchOaid("manufacturer");
            }

            if (oaid.isEmpty()) {
                oaid = activity.fetchOaid("gms");
            }

            if (oaid.isEmpty()) {
                // OPPO/一加 OpenId ContentProvider
                oaid = activity.queryOpenId("content://com.heytap.openid.provider/openid");
            }

            if (oaid.isEmpty()) {
                // 荣耀 OpenId ContentProvider
                oaid = activity.queryOpenId("content://com.hihonor.openid.provider/openid");
            }

            if (oaid.isEmpty()) {
                // 华为 HMS Ads Kit，按类名反射调用
                try {
                    // A missing class or failed call throws; catching Throwable also covers
                    // NoClassDefFoundError, and the next channel simply runs.
                    Object info = Class.forName("com.huawei.android.hms.ads.identifier.AdvertisingIdClient")
                            .getMethod("getAdvertisingIdInfo", Context.class).invoke(null, activity);
                    if (info != null) {
                        Object id = info.getClass().getMethod("getId").invoke(info);
                        if (id instanceof String && !((String) id).isEmpty()) {
                            oaid = (String) id;
                        }
                    }
                } catch (Throwable t) { }
            }

            if (oaid.isEmpty()) {
                // vivo IdentifierManager，反射调用
                try {
                    // Same pattern as above: any failure is swallowed and oaid stays empty.
                    Object id = Class.forName("com.vivo.identifier.IdentifierManager")
                            .getMethod("getOAID", Context.class).invoke(null, activity);
                    if (id instanceof String && !((String) id).isEmpty()) {
                        oaid = (String) id;
                    }
                } catch (Throwable t) { }
            }

            if (oaid.isEmpty()) {
                // vivo ContentProvider：先 query 读 Cursor，再 call 读 Bundle
                final String[] vivoUris = {
                        "content://com.vivo.openid.provider/openid",
                        "content://com.bbk.application.provider/openid"
                };
                // Each URI is tried first through query and then through call; the break checks
                // skip the rest once a value is found.
                for (String uriStr : vivoUris) {
                    if (!oaid.isEmpty()) break;
                    try {
                        Uri uri = Uri.parse(uriStr);
                        // The package name goes in as a selection argument.
                        Cursor c = activity.getContentResolver().query(
                                uri, null, null, new String[]{activity.getPackageName()}, null);
                        if (c != null) {
                            try {
                                // Only the first row is read.
                                if (c.moveToFirst()) {
                                    // 依次读 openid/oaid/id/identifier 列，最后取首列
                                    String[] cols = {"openid", "oaid", "id", "identifier"};
                                    for (String col : cols) {
                                        // getColumnIndex returns -1 for an absent column, so
                                        // missing names are skipped.
                                        int idx = c.getColumnIndex(col);
                                        if (idx >= 0) {
                                            String v = c.getString(idx);
                                            if (v != null && !v.isEmpty()) { oaid = v; break; }
                                        }
                                    }
                                    // Fallback for a provider with unknown column names: take the
                                    // first column of the first row.
                                    if (oaid.isEmpty() && c.getColumnCount() > 0) {
                                        String v = c.getString(0);
                                        if (v != null && !v.isEmpty()) oaid = v;
                                    }
                                }
                            } finally { c.close(); }
                        }
                    } catch (Throwable t) { }
                    if (!oaid.isEmpty()) break;
                    try {
                        Uri uri = Uri.parse(uriStr);
                        Bundle callArgs = new Bundle();
                        callArgs.putString("package_name", activity.getPackageName());
                        // call throws when the provider is absent or rejects the method; the catch
                        // moves on to the next URI.
                        Bundle res = activity.getContentResolver().call(
                                uri, "get_openid", null, callArgs);
                        if (res != null) {
                            // 依次尝试 res 里的常见 key
                            String[] keys = {"openid", "oaid", "id", "identifier", "result"};
                            for (String k : keys) {
                                String v = res.getString(k);
                                if (v != null && !v.isEmpty()) { oaid = v; break; }
                            }
                        }
                    } catch (Throwable t) { }
                }
                // Logged in each round where every channel came back empty.
                if (oaid.isEmpty()) {
                    Log.w("GameHub", "所有 OAID 获取方式均失败");
                }
            }

            // attempt < 2 means no sleep after the last round, so total sleep is at most 1600 ms;
            // an interrupt ends the retries at once.
            if (oaid.isEmpty() && attempt < 2) {
                // 等 800ms 再重试
                try { Thread.sleep(800); } catch (InterruptedException ignored) { break; }
            }
        }

        // Validation runs only when a value was found and deviceInfo exists; the page is notified
        // even if the value is then rejected.
        if (!oaid.isEmpty() && activity.deviceInfo != null) {
            // 丢弃空白、"unknown" 等无效值
            if (oaid.trim().isEmpty()) {
                Log.w("GameHub", "OAID 校验未通过，丢弃无效值: " + oaid);
            } else {
                String raw = oaid.trim();
                String rawLower = raw.toLowerCase();
                // Case-insensitive placeholder values are rejected.
                if (rawLower.equals("unknown") || rawLower.equals("null") || rawLower.equals("none")) {
                    Log.w("GameHub", "OAID 校验未通过，丢弃无效值: " + oaid);
                } else {
                    // Hyphens are dropped only for the length and zero checks: a 36-character UUID
                    // becomes 32 characters and passes, while "0000-0000-0000-0000" becomes 16
                    // zeros and is rejected by the all-zero test.
                    String cleaned = raw.replace("-", "");
                    if (cleaned.length() < 16 || cleaned.length() > 128) {
                        Log.w("GameHub", "OAID 校验未通过，丢弃无效值: " + oaid);
                    } else if (cleaned.matches("^0+$")) {
                        Log.w("GameHub", "OAID 校验未通过，丢弃无效值: " + oaid);
                    } else {
                        try {
                            // The stored value is the trimmed form that passed the checks.
                            activity.deviceInfo.put("oaid", raw);
                        } catch (Exception ignored) {}
                    }
                }
            }
            if (notifyWebView) {
                String diJson = activity.deviceInfo == null ? "{}" : activity.deviceInfo.toString();
                // JSONObject.quote turns the JSON into a JavaScript string literal, so the page
                // callback receives a string it must parse; if the callback is undefined nothing
                // runs, and errors inside it are swallowed.
                String js = "javascript:" +
                        "if(window.onNativeDeviceInfoUpdated){" +
                        "try{window.onNativeDeviceInfoUpdated(" + JSONObject.quote(diJson) + ")}catch(e){}" +
                        "}";
                // Posted with TaskRunnable mode 3 onto the UI thread, because WebView calls must
                // happen there.
                activity.runOnUiThread(new TaskRunnable(activity, 3, js));
            }
        }

        // 仅首次执行：再调用一遍各通道，结果不使用
        if (!activity.stopped) {
            activity.stopped = true;
            activity.fetchOaid("msa");
            activity.fetchOaid("manufacturer");
            activity.fetchOaid("gms");
        }
    }
}
