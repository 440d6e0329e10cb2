/*
 * View ids for the error panel, retry button, root layout and WebView.
 */
package com.elterex.app;

public final class R$id {

  public static int errorView = 0x7f080051;

  public static int retryButton = 0x7f080072;

  public static int rootLayout = 0x7f080075;

  public static int webView = 0x7f0800b2;
}
