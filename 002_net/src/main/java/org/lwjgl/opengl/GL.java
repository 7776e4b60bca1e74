/*
 * Declares two static native methods that return GLCapabilities, with no Java logic.
 */
package org.lwjgl.opengl;

public class GL {

    public static native GLCapabilities createCapabilities();
    public static native GLCapabilities getCapabilities();

}
