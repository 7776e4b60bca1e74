/*
 * A per-thread bump allocator over one 512 KiB direct buffer. push records the current offset as a
 * frame, malloc carves aligned slices forward from it, and pop or close rewinds to that offset,
 * releasing everything allocated since. Callers pair stackPush with close, usually through
 * try-with-resources, and slices must not be used after their frame is popped, since later
 * allocations reuse the same bytes.
 */
package org.lwjgl.system;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.LongBuffer;

import org.lwjgl.PointerBuffer;

public class MemoryStack implements AutoCloseable {

  private static final int SIZE = 512 * 1024;
  private static final ThreadLocal<MemoryStack> TLS = ThreadLocal.withInitial(MemoryStack::new);

  public static MemoryStack stackGet() {
    return TLS.get();
  }

  public static MemoryStack stackPush() {
    return TLS.get().push();
  }

  private final ByteBuffer arena = ByteBuffer.allocateDirect(SIZE).order(ByteOrder.nativeOrder());
  private final int[] frames = new int[256];
  private int frameIndex = 0;
  private int pointer = 0;

  /**
   * Saves the current offset as a new frame. More than 256 nested pushes without pops overrun the
   * frames array.
   */
  public MemoryStack push() {
    frames[frameIndex++] = pointer;
    return this;
  }

  /**
   * Rewinds to the offset saved by the matching push. Calling it without an earlier push indexes
   * the frames array at -1 and throws.
   */
  public MemoryStack pop() {
    pointer = frames[--frameIndex];
    return this;
  }

  @Override
  public void close() {
    pop();
  }

  private int align(final int pointer, int alignment) {
    // Rounds up to a multiple of a power-of-two alignment. For example, pointer 13 with alignment
    // 8 gives (13 + 7) & ~7 = 16.
    return (pointer + (alignment - 1)) & ~(alignment - 1);
  }

  public ByteBuffer malloc(final int size) {
    int align = this.align(pointer, 8);
    pointer = align + size;

    // simple validation
    if (pointer > SIZE) {
      throw new OutOfMemoryError("MemoryStack overflow: needed " + pointer + " of " + SIZE);
    }

    // duplicate shares the arena's bytes but has its own position and limit, and slice then makes
    // index 0 the aligned start with capacity equal to size.
    ByteBuffer buffer = this.arena.duplicate();
    buffer.position(align).limit(align + size);
    // slice resets the byte order to big-endian, so native order is set again here.
    return buffer.slice().order(ByteOrder.nativeOrder());
  }

  public ByteBuffer calloc(final int size) {
    ByteBuffer buffer = malloc(size);
    for (int i = 0; i < size; i++) { // dumb zeroing
      buffer.put(i, (byte) 0);
    }
    return buffer;
  }

  public IntBuffer mallocInt(final int count) {
    // Converts the int count to bytes, for example 3 ints into 12 bytes. The view keeps the native
    // order of the slice.
    return malloc(count << 2).asIntBuffer();
  }

  public IntBuffer callocInt(final int count) {
    return calloc(count << 2).asIntBuffer();
  }

  public LongBuffer mallocLong(final int count) {
    return malloc(count << 3).asLongBuffer();
  }

  public LongBuffer callocLong(final int count) {
    return calloc(count << 3).asLongBuffer();
  }

  public PointerBuffer mallocPointer(final int count) {
    // Each pointer takes 8 bytes, held as a long.
    return new PointerBuffer(malloc(count << 3).asLongBuffer());
  }

  public PointerBuffer callocPointer(final int count) {
    return new PointerBuffer(calloc(count << 3).asLongBuffer());
  }

  public PointerBuffer pointers(long... pointers) {
    PointerBuffer buffer = mallocPointer(pointers.length);
    for (long address : pointers) {
      buffer.put(address);
    }
    buffer.flip();
    return buffer;
  }
}
