/*
 * Integer id of the launcher background drawable resource.
 */
package com.elterex.app;

public final class R$drawable {

  public static int ic_launcher_background = 0x7f070057;
}
