// Stand-in for JCEF (org.cef, the build with org.cef.event and a public CefBrowserOsr): only what the client code names; no browser engine.
package org.cef.event;

public class CefMouseEvent {
    public final int id, x, y, clickCount, button, modifiers;

    public CefMouseEvent(int id, int x, int y, int clickCount, int button, int modifiers) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.clickCount = clickCount;
        this.button = button;
        this.modifiers = modifiers;
    }
}
