// Stand-in for JCEF (org.cef, the build with org.cef.event and a public CefBrowserOsr): only what the client code names; no browser engine.
package org.cef.event;

public class CefMouseWheelEvent {
    public final int id, x, y, modifiers;
    public final double delta;

    public CefMouseWheelEvent(int id, int x, int y, double delta, int modifiers) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.delta = delta;
        this.modifiers = modifiers;
    }
}
