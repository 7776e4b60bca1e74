/*
 * An enum of three platforms whose get always reports LINUX, whatever the host is.
 */
package org.lwjgl.system;

public enum Platform {
  LINUX, MACOSX, WINDOWS;

  public static Platform get() {
    return LINUX;
  }
}
