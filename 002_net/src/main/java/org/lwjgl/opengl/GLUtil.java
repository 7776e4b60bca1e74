package org.lwjgl.opengl;

import org.lwjgl.system.Callback;

public class GLUtil {

  public static Callback setupDebugMessageCallback() {
    // no debug callback is installed.
    return null;
  }

}
