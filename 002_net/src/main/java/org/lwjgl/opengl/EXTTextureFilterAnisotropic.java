/*
 * Holds the two anisotropic-filtering enum values as plain int constants.
 */
package org.lwjgl.opengl;

public class EXTTextureFilterAnisotropic {
  public static final int GL_TEXTURE_MAX_ANISOTROPY_EXT = 34046;
  public static final int GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT = 34047;
}
