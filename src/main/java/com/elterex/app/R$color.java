/*
 * Integer ids of the app's color resources, for launcher and window backgrounds.
 */
package com.elterex.app;

public final class R$color {

  public static int ic_launcher_background = 0x7f050033;

  public static int window_background = 0x7f050058;
}
