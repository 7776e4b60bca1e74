/*
 * An empty subclass of GLALL that adds no members of its own.
 */
package org.lwjgl.opengl;

public class ARBShaderImageLoadStore extends GLALL {}
