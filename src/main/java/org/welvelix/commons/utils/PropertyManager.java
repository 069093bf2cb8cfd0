package org.welvelix.commons.utils;

/**
 * Reads the settings of the portal from the JVM system properties.
 */
public class PropertyManager {

  /** Property enabling the developer mode. */
  public static final String DEVELOPING = "exo.developing";

  private PropertyManager() {
  }

  public static String getProperty(String name) {
    return System.getProperty(name);
  }

  /**
   * @return Whether the developer mode is enabled, thanks to {@value #DEVELOPING} set to {@code true}.
   */
  public static boolean isDevelopping() {
    return Boolean.getBoolean(DEVELOPING);
  }
}
