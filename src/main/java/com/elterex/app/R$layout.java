/*
 * Integer id of the main activity's layout resource.
 */
package com.elterex.app;

public final class R$layout {

  public static int activity_main = 0x7f0b001c;
}
