package org.lwjgl.opengl;

/**
 * Common base of the GL version and extension classes of this stand-in. The renderers reach GL
 * through those class names; the device's native code binds what they call.
 */
public class GLALL {}
