/*
 * An AutoCloseable whose close and free are both empty, so releasing it has no effect.
 */
package org.lwjgl.system;

public class Callback implements AutoCloseable {

  @Override
  public void close() {
  }

  public void free() {
    // nothing to release
  }
}
