/*
 * Ids of the app's XML resources: file paths and network security config.
 */
package com.elterex.app;

public final class R$xml {

  public static int file_paths = 0x7f100000;

  public static int network_security_config = 0x7f100001;
}
