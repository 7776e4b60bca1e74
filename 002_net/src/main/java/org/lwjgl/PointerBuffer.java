package org.lwjgl;

import java.nio.LongBuffer;

/** A buffer of native pointers, kept as 64-bit values in a {@link LongBuffer}. */
public class PointerBuffer {

  private final LongBuffer buffer;

  public PointerBuffer(LongBuffer buffer) {
    this.buffer = buffer;
  }

  public PointerBuffer put(long pointer) {
    buffer.put(pointer);
    return this;
  }

  public PointerBuffer flip() {
    buffer.flip();
    return this;
  }
}
