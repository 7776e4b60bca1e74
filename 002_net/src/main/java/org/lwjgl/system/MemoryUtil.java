/*
 * Allocation helpers backed by direct, native-order ByteBuffers from the JVM. memFree does
 * nothing, so the garbage collector reclaims them. Several entry points are native methods.
 * memRealloc copies into a new buffer rather than resizing in place. The string readers copy bytes
 * out of a duplicate, so the caller's buffer position is left as it was.
 */
package org.lwjgl.system;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;

public class MemoryUtil {

  public static final long NULL = 0;

  public static native long memAddress0(final Buffer buffer);

  public static native long nmemAllocChecked(final long size);

  public static native void nmemFree(final long address);

  public static ByteBuffer memAlloc(final int size) {
    return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
  }

  public static ByteBuffer memRealloc(final ByteBuffer buffer, final int size) {
    final ByteBuffer realloc = memAlloc(size);
    if (buffer != null) {
      // Rewinding moves the caller's buffer to position 0, so the copy always starts at its first
      // byte.
      buffer.rewind();
      // Copies at most the new size. For example, a 16-byte source into size 8 copies 8 bytes, and
      // into size 32 copies 16 bytes and leaves the rest zero, as allocateDirect returns zeroed
      // memory.
      final int limit = Math.min(size, buffer.remaining());
      final ByteBuffer source = buffer.duplicate();
      source.limit(source.position() + limit);
      realloc.put(source);
      // put advanced the position, so rewinding lets the caller read from index 0.
      realloc.rewind();
    }
    return realloc;
  }

  public static IntBuffer memAllocInt(final int size) {
    return memAlloc(size << 2).asIntBuffer();
  }

  public static FloatBuffer memAllocFloat(final int size) {
    return memAlloc(size << 2).asFloatBuffer();
  }

  public static void memFree(final Buffer ignored) {
    // dont do anything, the gc will reclaim this memory.
  }

  static native ByteBuffer nNewBuffer(final long address, final int capacity);

  public static IntBuffer memIntBuffer(final long address, final int capacity) {
    // Wraps native memory of capacity ints as capacity * 4 bytes. The order is set before
    // asIntBuffer because the view takes the order of the byte buffer.
    return nNewBuffer(address, capacity << 2).order(ByteOrder.nativeOrder()).asIntBuffer();
  }

  public static FloatBuffer memFloatBuffer(final long address, final int capacity) {
    return nNewBuffer(address, capacity << 2).order(ByteOrder.nativeOrder()).asFloatBuffer();
  }

  public static String memUTF8(final ByteBuffer buffer, final int size) {
    byte[] result = new byte[size];
    // Reads through a duplicate so the source position does not move. This throws if fewer than
    // size bytes remain.
    buffer.duplicate().get(result, 0, size);
    return new String(result, StandardCharsets.UTF_8);
  }

  public static String memASCII(final ByteBuffer buffer, final int size) {
    byte[] result = new byte[size];
    buffer.duplicate().get(result, 0, size);
    return new String(result, StandardCharsets.US_ASCII);
  }

  // stub: always returns an empty string
  public static String memUTF8(final long address) {
    return "";
  }
}
