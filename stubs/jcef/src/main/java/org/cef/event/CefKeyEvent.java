// Stand-in for JCEF (org.cef, the build with org.cef.event and a public CefBrowserOsr): only what the client code names; no browser engine.
package org.cef.event;

public class CefKeyEvent {
    public final int id, keyCode, modifiers;
    public final char keyChar;
    public long scancode;

    public CefKeyEvent(int id, int keyCode, char keyChar, int modifiers) {
        this.id = id;
        this.keyCode = keyCode;
        this.keyChar = keyChar;
        this.modifiers = modifiers;
    }
}
