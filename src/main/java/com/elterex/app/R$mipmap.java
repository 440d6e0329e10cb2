/*
 * Launcher icon ids; ic_launcher_foreground is the small icon on download notifications.
 */
package com.elterex.app;

public final class R$mipmap {

  public static int ic_launcher = 0x7f0c0000;

  public static int ic_launcher_foreground = 0x7f0c0001;

  public static int ic_launcher_round = 0x7f0c0002;
}
