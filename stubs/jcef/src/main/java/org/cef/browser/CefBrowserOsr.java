// Stand-in for JCEF (org.cef, the build with org.cef.event and a public CefBrowserOsr): only what the client code names; no browser engine.
package org.cef.browser;

import java.awt.Rectangle;
import java.nio.ByteBuffer;
import org.cef.CefClient;
import org.cef.event.CefKeyEvent;
import org.cef.event.CefMouseEvent;
import org.cef.event.CefMouseWheelEvent;

/** Off-screen browser: keeps what it is told (url, size, focus, zoom, last input); nothing is ever painted. */
public class CefBrowserOsr implements CefBrowser {
    protected final Rectangle browser_rect_ = new Rectangle(0, 0, 1, 1);
    private final CefClient client;
    private final boolean transparent;
    private final CefRequestContext context;
    private String url;
    private boolean created, focused, closed;
    private double zoomLevel;
    /** No engine keeps a history here: set by whoever drives the stand-in. */
    public boolean canGoBack, canGoForward;
    private int resizedWidth, resizedHeight, invalidations;
    private Object lastInput;
    private String lastScript;

    public CefBrowserOsr(CefClient client, String url, boolean transparent, CefRequestContext context) {
        this.client = client;
        this.url = url;
        this.transparent = transparent;
        this.context = context;
    }

    public void createImmediately() { created = true; }
    public void setFocus(boolean enable) { focused = enable; }
    public void wasResized(int width, int height) { resizedWidth = width; resizedHeight = height; }
    public void invalidate() { invalidations++; }

    public void onPopupShow(CefBrowser browser, boolean show) {}
    public void onPopupSize(CefBrowser browser, Rectangle size) {}
    public void onPaint(CefBrowser browser, boolean popup, Rectangle[] dirtyRects, ByteBuffer buffer, int width, int height) {}

    public void sendMouseEvent(CefMouseEvent e) { lastInput = e; }
    public void sendMouseWheelEvent(CefMouseWheelEvent e) { lastInput = e; }
    public void sendKeyEvent(CefKeyEvent e) { lastInput = e; }

    @Override public void loadURL(String url) { this.url = url; }
    public String getURL() { return url; }
    public boolean canGoBack() { return canGoBack; }
    /**
     * No-op; JCEF navigates history here.
     */
    public void goBack() {}
    public boolean canGoForward() { return canGoForward; }
    public void goForward() {}
    public void reload() {}
    public void stopLoad() {}
    public void setZoomLevel(double level) { zoomLevel = level; }
    /**
     * Only records the code; JCEF runs it.
     */
    public void executeJavaScript(String code, String url, int line) { lastScript = code; }
    public void close(boolean force) { closed = true; }
}
