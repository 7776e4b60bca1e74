/*
 * A plain holder of public mutable fields: boolean flags for versions and extensions, and long
 * values for function entries, which nothing in this class sets.
 */
package org.lwjgl.opengl;

public class GLCapabilities {
  // modern versions
  public boolean OpenGL31;
  public boolean OpenGL33;
  public boolean OpenGL40;
  public boolean OpenGL43;
  public boolean OpenGL45;

  // function addresses
  public long glDebugMessageControl;
  public long glTexStorage3D;

  // extensions
  public boolean GL_EXT_texture_filter_anisotropic;
  public boolean GL_ARB_buffer_storage;
  public boolean GL_ARB_copy_buffer;
  public boolean GL_ARB_map_buffer_range;
  public boolean GL_ARB_shader_image_load_store;
}
