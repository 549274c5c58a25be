package com.eclipsesource.v8;

/**
 * Stand-in for the J2V8 engine's runtime (a patched J2V8 whose native library is Android-only):
 * only the members the app calls. It runs no JavaScript; like J2V8's, a runtime belongs to the
 * thread that created it, and only that thread may release it.
 */
public class V8 {
    private final Thread thread = Thread.currentThread();
    private boolean released;

    /** A runtime whose native library was loaded from soPath. */
    public static V8 createV8RuntimeForSyvonix(String globalAlias, String soPath) {
        return new V8();
    }

    public boolean isReleased() {
        return released;
    }

    /**
     * reportMemoryLeaks is ignored; J2V8 then throws on leaked handles.
     */
    public void release(boolean reportMemoryLeaks) {
        if (Thread.currentThread() != thread) {
            throw new Error("Invalid V8 thread access: " + Thread.currentThread().getName() + " is not " + thread.getName());
        }
        released = true;
    }
}
