/*
 * A typed mutable holder. set stores a value and returns the same instance for chaining, and get
 * returns it, which is null until set. The two static instances are shared by all callers.
 */
package org.lwjgl.system;

//shared library extract path, explicit OpenCL init
public class Configuration<T> {

    public static final Configuration<String> SHARED_LIBRARY_EXTRACT_DIRECTORY = new Configuration<>();
    public static final Configuration<Boolean> OPENCL_EXPLICIT_INIT = new Configuration<>();

    private T value;

    public Configuration<T> set(T value) {
        this.value = value;
        return this;
    }

    public T get() {
        return value;
    }
}
