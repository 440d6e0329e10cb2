/*
 * Integer id of the app's theme style resource.
 */
package com.elterex.app;

public final class R$style {

  public static int Theme_WebApp = 0x7f0e010a;
}
