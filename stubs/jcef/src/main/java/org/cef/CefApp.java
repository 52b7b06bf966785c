// Stand-in for JCEF (org.cef, the build with org.cef.event and a public CefBrowserOsr): only what the client code names; no browser engine.
package org.cef;

public class CefApp {
    private boolean disposed;
    private long loopWorkCalls;

    protected CefApp() {}

    public CefClient createClient() {
        return new CefClient();
    }

    /** Counts the calls; there is no message loop behind it. */
    public void doMessageLoopWork(long delayMs) {
        loopWorkCalls++;
    }

    /**
     * Only flags; JCEF shuts down.
     */
    public void dispose() {
        disposed = true;
    }
}
