package net.bravovan.velo.client.browser;


import java.awt.Rectangle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.bravovan.velo.client.gui.media.MediaTextures;
import net.bravovan.velo.client.util.Keys;
import net.bravovan.velo.client.util.WindowFront;

import org.cef.CefClient;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefBrowserOsr;
import org.cef.browser.CefFrame;
import org.cef.browser.CefRequestContext;
import org.cef.event.CefKeyEvent;
import org.cef.event.CefMouseEvent;
import org.cef.event.CefMouseWheelEvent;
import org.cef.handler.CefDisplayHandlerAdapter;
import org.cef.handler.CefLifeSpanHandlerAdapter;
import org.cef.handler.CefLoadHandler;
import org.cef.handler.CefLoadHandlerAdapter;
import org.lwjgl.system.MemoryUtil;

/**
 * One embedded Chromium page, rendered offscreen into a texture and driven by the mouse and
 * keyboard.
 *
 * <p>CEF paints into a BGRA buffer it lends for the duration of the callback: the pixels are copied
 * out, swapped to the NativeImage's RGBA layout, and uploaded through MediaTextures. First paint and
 * any size change copy the whole frame; otherwise only CEF's reported dirty rects are copied.
 *
 * <p>When nobody has drawn the view recently, paints are skipped and the view is marked stale; its
 * next texture() call invalidates the page so a fresh frame arrives.
 */
public final class BrowserView {
    private static final List<BrowserView> ALL = new ArrayList<>();

    /** The OSR bridge. CEF invokes onPaint on its own thread. */
    private final class Page extends CefBrowserOsr {
        Page(CefClient client, String url, CefRequestContext ctx) { super(client, url, false, ctx); }

        /** Sets the view rect and tells CEF about the new size. */
        void resize(int w, int h) {
            browser_rect_.setBounds(0, 0, w, h);
            wasResized(w, h);
        }

        @Override public void onPopupShow(CefBrowser browser, boolean show) {
            popupShown = show;
            if (!show) {
                popup = null;
                invalidate(); // drop the popup out of the composite
            }
        }

        @Override public void onPopupSize(CefBrowser browser, Rectangle size) { popup = new Rectangle(size); }

        @Override public void onPaint(CefBrowser browser, boolean isPopup, Rectangle[] dirtyRects,
                                      ByteBuffer buffer, int w, int h) {
            paint(isPopup, buffer, w, h, dirtyRects);
        }

        void mouse(CefMouseEvent e) { sendMouseEvent(e); }
        void wheel(CefMouseWheelEvent e) { sendMouseWheelEvent(e); }
        void key(CefKeyEvent e) { sendKeyEvent(e); }
        void repaint() { invalidate(); } // asks CEF for a new frame (stale-view revival)
    }

    private final Page page;
    private final CefClient client;

    // Composited frame: the view buffer persists because CEF's dirty rects are partial.
    private int width, height;
    private ByteBuffer pixels;     // RGBA, pixelsW x pixelsH
    private int pixelsW, pixelsH;
    private boolean dirty;
    /** Last time texture() ran. Written by the mc thread, read by the CEF paint thread. */
    private volatile long lastSeen = System.nanoTime();
    /** Set when paint() skipped a frame; the next texture() call repaints. */
    private volatile boolean stale;
    /**
     * Popup widget state (e.g. an open select box): onPopupShow and onPopupSize report it, and popup
     * paints are composited into the view buffer at the reported position.
     */
    private Rectangle popup;
    private boolean popupShown;

    // GPU side: one managed texture, freed by dispose().
    private class_1011 image;
    private class_2960 texId;
    private class_1043 texture;

    // State, written on CEF threads and read on the mc thread.
    private volatile String url = "", title = "";
    private volatile boolean loading, canBack, canForward;
    private volatile String loadError;
    private boolean closed;
    private int buttons; // mask of mouse buttons currently held

    /** Request context shared by all private views. */
    private static CefRequestContext incognitoContext;
    private final boolean incognito;
    public boolean incognito() { return incognito; }

    private static CefRequestContext incognitoContext() {
        // A context is created the first time, and again once no open view is private. Later
        // private views opened while one is still alive share that view's context.
        if (incognitoContext == null || ALL.stream().noneMatch(v -> v.incognito)) {
            // Fresh context, created again once no private view is open.
            incognitoContext = CefRequestContext.createContext(null);
        }
        return incognitoContext;
    }

    private BrowserView(String startUrl, int w, int h, boolean incognito) {
        this.incognito = incognito;
        // The initial size has a floor of 64 but no cap, unlike resize(), which also caps at
        // 3840x2160.
        width = Math.max(64, w);
        height = Math.max(64, h);
        url = startUrl;

        client = CefRuntime.app().createClient();
        client.addDisplayHandler(new CefDisplayHandlerAdapter() {
            @Override public void onAddressChange(CefBrowser browser, CefFrame frame, String address) {
                // A null frame is treated as the main frame.
                if (frame == null || frame.isMain()) url = address; // iframes never report over the page's url
            }
            @Override public void onTitleChange(CefBrowser browser, String t) { title = t == null ? "" : t; }
        });
        client.addLoadHandler(new CefLoadHandlerAdapter() {
            @Override public void onLoadingStateChange(CefBrowser browser, boolean l, boolean b, boolean f) {
                loading = l;
                canBack = b;
                canForward = f;
                // A new load starting clears the previous error. Once loading ends, any error set
                // by onLoadError stays visible.
                if (l) loadError = null;
            }
            @Override public void onLoadError(CefBrowser browser, CefFrame frame, CefLoadHandler.ErrorCode code,
                                              String text, String failedUrl) {
                // ERR_ABORTED, for example from stop() or a navigation superseding another, is not
                // shown as an error.
                if (frame != null && frame.isMain() && code != CefLoadHandler.ErrorCode.ERR_ABORTED) {
                    loadError = text == null || text.isBlank() ? String.valueOf(code) : text;
                }
            }
        });
        // New-window requests load in this same browser.
        client.addLifeSpanHandler(new CefLifeSpanHandlerAdapter() {
            @Override public boolean onBeforePopup(CefBrowser browser, CefFrame frame, String targetUrl, String targetFrameName) {
                // A blank or null target is dropped. Either way the new window is cancelled.
                if (targetUrl != null && !targetUrl.isBlank()) browser.loadURL(targetUrl);
                return true; // cancel the popup window
            }
        });

        page = new Page(client, startUrl, incognito ? incognitoContext() : null);
        // The view rect must be set before createImmediately so that the first frame comes at the
        // requested size.
        page.resize(width, height);
        page.createImmediately();
        page.setFocus(true);
    }

    public static BrowserView open(String url, int w, int h) { return open(url, w, h, false); }

    public static BrowserView open(String url, int w, int h, boolean incognito) {
        if (!CefRuntime.ensure()) return null;
        BrowserView view = new BrowserView(url, w, h, incognito);
        ALL.add(view);
        return view;
    }

    /** Runs on CEF's paint thread while its buffer is lent to us; everything is copied out. */
    private synchronized void paint(boolean isPopup, ByteBuffer bgra, int w, int h, Rectangle[] dirtyRects) {
        if (closed) return;
        // This check reads lastSeen, which the mc thread writes. A view undrawn for 500 ms stops
        // copying frames, so hidden pages cost only CEF's own rendering.
        if (!seenRecently()) {
            // Nobody is drawing this view: skip the copy and let the next texture() call ask for a new frame.
            stale = true;
            return;
        }
        if (!isPopup) {
            // Both the view buffer and the upload size follow CEF's painted size, not
            // width/height. The two can differ until the paint after a resize arrives.
            boolean fresh = pixels == null || pixelsW != w || pixelsH != h;
            if (fresh) {
                // The buffer is direct so that texture() can memCopy from its native address. It
                // is ordered little-endian so that the ints written by swap land as R,G,B,A bytes.
                pixels = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.LITTLE_ENDIAN);
                pixelsW = w;
                pixelsH = h;
            }
            // A full copy is taken on first paint or a size change, on empty or null dirty rects,
            // and whenever a popup is shown. In that last case the fresh view frame would
            // otherwise keep stale popup pixels outside the dirty rects.
            if (fresh || dirtyRects == null || dirtyRects.length == 0 || popupShown) {
                convert(bgra, w, h, pixels, 0, 0, w);
            } else {
                for (Rectangle d : dirtyRects) {
                    int x0 = Math.max(0, d.x), y0 = Math.max(0, d.y);
                    int x1 = Math.min(w, d.x + d.width), y1 = Math.min(h, d.y + d.height);
                    if (x1 > x0 && y1 > y0) convertRegion(bgra, w, pixels, x0, y0, x1 - x0, y1 - y0);
                }
            }
        } else if (popup != null && pixels != null && popupShown) {
            // Composite the popup at its rect, clipped to what the view can hold.
            int px = Math.max(0, popup.x), py = Math.max(0, popup.y);
            // The copy is clipped to the popup's own width and to the room left in the view. A
            // popup at x=700 in an 800-wide view copies at most 100 columns per row.
            int cw = Math.min(w, pixelsW - px), ch = Math.min(h, pixelsH - py);
            if (cw > 0 && ch > 0) {
                // Rows are read from the start of CEF's popup buffer, so a negative popup.x or
                // popup.y clamps the destination without skipping source pixels.
                IntBuffer src = bgra.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
                IntBuffer dst = pixels.asIntBuffer();
                int[] row = new int[cw];
                for (int y = 0; y < ch; y++) {
                    src.get(y * w, row, 0, cw);
                    swap(row, cw);
                    dst.put((py + y) * pixelsW + px, row, 0, cw);
                }
            }
        }
        dirty = true;
    }

    /** Converts a w x h BGRA buffer into RGBA at (ox, oy) of the output image (stride outW). */
    private static void convert(ByteBuffer bgra, int w, int h, ByteBuffer out, int ox, int oy, int outW) {
        IntBuffer src = bgra.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
        IntBuffer dst = out.asIntBuffer();
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            src.get(y * w, row, 0, w);
            swap(row, w);
            dst.put((oy + y) * outW + ox, row, 0, w);
        }
    }

    private static void convertRegion(ByteBuffer bgra, int w, ByteBuffer out, int x, int y, int rw, int rh) {
        IntBuffer src = bgra.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
        IntBuffer dst = out.asIntBuffer();
        int[] row = new int[rw];
        for (int yy = y; yy < y + rh; yy++) {
            src.get(yy * w + x, row, 0, rw);
            swap(row, rw);
            // Indexing dst with yy * w + x is only correct because this path runs only when
            // pixelsW == w. On any size change, paint() takes the full-frame branch instead.
            dst.put(yy * w + x, row, 0, rw); // output stride == source stride
        }
    }

    /** BGRA int (A<<24|R<<16|G<<8|B) -> RGBA int; alpha forced opaque. */
    private static void swap(int[] row, int n) {
        for (int x = 0; x < n; x++) {
            int v = row[x];
            // Packed as a little-endian int, CEF's BGRA bytes read as A<<24|R<<16|G<<8|B. Green
            // stays in place, red (bits 16-23) drops to the low byte and blue moves up to bits
            // 16-23. Written back little-endian, the bytes come out as R,G,B,A. For example
            // 0x80112233 (R=0x11, G=0x22, B=0x33) becomes 0xFF332211.
            row[x] = 0xFF000000 | (v & 0x0000FF00) | (v >>> 16 & 0xFF) | (v & 0xFF) << 16;
        }
    }

    /** Whether texture() ran within the last half second. */
    boolean seenRecently() { return System.nanoTime() - lastSeen < 500_000_000L; }

    /**
     * Uploads the current frame and returns a drawable reference, or null before the first paint.
     *
     * <p>Calling it flags this view as seen, which keeps seenRecently true while the view is drawn.
     * A stale view asks the page for a new frame here.
     */
    public MediaTextures.Tex texture() {
        if (closed) return null;
        lastSeen = System.nanoTime();
        // The stale flag is cleared before repaint so that a paint arriving in between can set it
        // again rather than be lost.
        if (stale) { stale = false; page.repaint(); }
        synchronized (this) {
            if (dirty && pixels != null) {
                dirty = false;
                // The GPU texture is recreated only when the frame size changes. Otherwise the same
                // NativeImage is overwritten and re-uploaded.
                if (image == null || image.method_4307() != pixelsW || image.method_4323() != pixelsH) {
                    releaseTexture();
                    image = new class_1011(pixelsW, pixelsH, false);
                    MediaTextures.Tex tex = MediaTextures.register(image, "velo browser");
                    texId = tex.id();
                    texture = (class_1043) class_310.method_1551().method_1531().method_4619(texId);
                }
                // Raw copy of the whole RGBA frame into the NativeImage's memory.
                long pointer = image.method_67769();
                int bytes = pixelsW * pixelsH * 4;
                // This copies exactly pixelsW*pixelsH*4 bytes. It relies on the image having just been
                // matched to pixelsW x pixelsH above.
                MemoryUtil.memCopy(MemoryUtil.memAddress(pixels), pointer, bytes);
                texture.method_4524();
            }
            // Before any paint there is no texId, so null is returned. Afterwards the last uploaded
            // frame is returned even when nothing changed.
            return texId == null ? null : new MediaTextures.Tex(texId, pixelsW, pixelsH);
        }
    }

    private void releaseTexture() {
        if (texId != null) {
            class_310.method_1551().method_1531().method_4615(texId);
            texId = null;
            texture = null;
            image = null;
        }
    }

    // ---- Sizing ----

    /** Resizing the OSR bridge makes the page re-layout; the next paint arrives at the new size. */
    public void resize(int w, int h) {
        // The size is clamped to 64..3840 by 64..2160 before comparing, so out-of-range requests
        // that clamp to the current size do nothing.
        w = Math.max(64, Math.min(3840, w));
        h = Math.max(64, Math.min(2160, h));
        if (w == width && h == height) return;
        width = w;
        height = h;
        page.resize(w, h);
    }

    public int width() { return width; }
    public int height() { return height; }

    // ---- Input: pixel coordinates inside the view ----

    public void mouseMove(int x, int y) {
        page.mouse(new CefMouseEvent(503, x, y, 0, 0, buttons | mods())); // 503: mouse moved
    }

    /** Cursor left the view. */
    public void mouseExit() {
        page.mouse(new CefMouseEvent(505, 0, 0, 0, 0, mods())); // 505: mouse exited
    }

    /** button: 0 = left, 1 = right, 2 = middle. */
    public void mouseButton(int x, int y, int button, boolean pressed, int clicks) {
        // Swaps right and middle between the index used here (1 = right, 2 = middle) and CEF's
        // numbering. Left stays 0.
        int cef = button == 1 ? 2 : button == 2 ? 1 : button;
        // These are the held-button mask bits for left 16, middle 32 and right 64. The mask is
        // kept across calls so that moves while dragging carry the pressed buttons.
        int mask = cef == 0 ? 16 : cef == 1 ? 32 : 64;
        buttons = pressed ? buttons | mask : buttons & ~mask;
        page.setFocus(true); // a click into the page hands it the keyboard
        // 1 is a press and 0 a release. The click count is at least 1 even if the caller passes 0.
        page.mouse(new CefMouseEvent(pressed ? 1 : 0,
                x, y, Math.max(1, clicks), cef, buttons | mods()));
    }

    public void wheel(int x, int y, double amount) {
        page.wheel(new CefMouseWheelEvent(0, x, y, amount, mods()));
    }

    // ---- Input: keys. Arguments are GLFW codes. ----

    /** Sends a key press or release; Enter additionally sends a carriage-return character event. */
    public void key(int glfwKey, boolean pressed) {
        // The GLFW code doubles as the key char. Text input comes through typed(), so this char
        // only carries the key identity.
        CefKeyEvent e = new CefKeyEvent(pressed ? 1 : 0,
                glfwKey, (char) glfwKey, mods());
        e.scancode = WindowFront.scanCodeForGlfw(glfwKey);
        page.key(e);
        // Without this event the page would see the Enter key but no '\r' character, and some
        // inputs would never submit.
        if (pressed && (glfwKey == 257 || glfwKey == 335)) { // Enter or keypad Enter
            CefKeyEvent ch = new CefKeyEvent(2, glfwKey, '\r', mods());
            ch.scancode = e.scancode;
            page.key(ch);
        }
    }

    /** A typed character, sent as a character event. */
    public void typed(char c) {
        page.key(new CefKeyEvent(2, c, c, mods()));
    }

    public void focus(boolean focused) {
        page.setFocus(focused);
    }

    /** Modifier bits from the held shift, ctrl and alt keys. */
    private static int mods() {
        int m = 0;
        // Shift sets bit 1, ctrl bit 2 and alt bit 4. Either left or right shift or ctrl counts,
        // but only one alt key is checked.
        if (Keys.isKeyDown(225) || Keys.isKeyDown(229)) {
            m |= 1;
        }
        if (Keys.isKeyDown(224) || Keys.isKeyDown(228)) {
            m |= 2;
        }
        if (Keys.isKeyDown(226)) m |= 4;
        return m;
    }

    public static int glfw(int key) { return Keys.toGlfw(key); }

    // ---- Navigation and script ----

    public void load(String target) { loadError = null; page.loadURL(target); }
    public void back() { if (page.canGoBack()) page.goBack(); }
    public void forward() { if (page.canGoForward()) page.goForward(); }
    public void reload() { page.reload(); }
    public void stop() { page.stopLoad(); }

    /** Page zoom level; 0 = default. */
    public void zoom(double level) { page.setZoomLevel(level); }

    /** Fire-and-forget: runs the script in the page; no result is returned. */
    public void js(String code) { page.executeJavaScript(code, page.getURL(), 0); }

    // ---- State accessors (updated by CEF callbacks) ----

    public String url() { return url; }
    public String title() { return title; }
    public boolean loading() { return loading; }
    public boolean canBack() { return canBack; }
    public boolean canForward() { return canForward; }
    /** Non-null while the last navigation failed loading (cleared when a new one starts). */
    public String loadError() { return loadError; }
    public boolean closed() { return closed; }

    public void dispose() {
        if (closed) return;
        closed = true;
        ALL.remove(this);
        try {
            // Close errors are swallowed so that the texture is still released and the view is
            // still removed.
            page.close(true);
            client.dispose();
        } catch (Throwable ignored) {
        }
        releaseTexture();
    }

    static boolean anyOpen() { return !ALL.isEmpty(); }

    /** True while some view is actually being drawn. */
    static boolean anySeen() {
        for (BrowserView v : ALL) if (v.seenRecently()) return true;
        return false;
    }

    static void closeAll() {
        // This iterates over a copy because dispose() removes each view from ALL.
        for (BrowserView view : new ArrayList<>(ALL)) view.dispose();
    }
}
