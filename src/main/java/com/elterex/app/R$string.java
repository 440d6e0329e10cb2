/*
 * Ids of the app's string resources, resolved through getString. updateNotification picks a
 * download_notif entry from a task's status; the running and paused entries take the progress
 * percentage as a format argument, while their no_size variants take none. web_url is the page
 * RetryClickListener loads.
 */
package com.elterex.app;

public final class R$string {

  public static int app_name = 0x7f0d001c;

  public static int download_channel_desc = 0x7f0d001d;

  public static int download_channel_name = 0x7f0d001e;

  public static int download_complete = 0x7f0d001f;

  public static int download_failed = 0x7f0d0020;

  public static int download_notif_done = 0x7f0d0021;

  public static int download_notif_failed = 0x7f0d0022;

  public static int download_notif_paused = 0x7f0d0023;

  public static int download_notif_paused_no_size = 0x7f0d0024;

  public static int download_notif_pending = 0x7f0d0025;

  public static int download_notif_running = 0x7f0d0026;

  public static int download_notif_running_no_size = 0x7f0d0027;

  public static int download_service_running = 0x7f0d0028;

  public static int download_unsupported = 0x7f0d0029;

  public static int downloading = 0x7f0d002a;

  public static int load_error = 0x7f0d002d;

  public static int no_app_to_open = 0x7f0d002e;

  public static int retry = 0x7f0d002f;

  public static int web_url = 0x7f0d0032;
}
