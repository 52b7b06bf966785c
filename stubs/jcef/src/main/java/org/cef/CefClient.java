// Stand-in for JCEF (org.cef, the build with org.cef.event and a public CefBrowserOsr): only what the client code names; no browser engine.
package org.cef;

import java.util.ArrayList;
import java.util.List;
import org.cef.handler.CefDisplayHandler;
import org.cef.handler.CefLifeSpanHandler;
import org.cef.handler.CefLoadHandler;

public class CefClient {
    private final List<CefDisplayHandler> displayHandlers = new ArrayList<>();
    private final List<CefLoadHandler> loadHandlers = new ArrayList<>();
    private final List<CefLifeSpanHandler> lifeSpanHandlers = new ArrayList<>();
    private boolean disposed;

    CefClient() {}

    /**
     * Handlers are only stored; JCEF calls them, this never does.
     */
    public CefClient addDisplayHandler(CefDisplayHandler handler) {
        displayHandlers.add(handler);
        return this;
    }

    public CefClient addLoadHandler(CefLoadHandler handler) {
        loadHandlers.add(handler);
        return this;
    }

    public CefClient addLifeSpanHandler(CefLifeSpanHandler handler) {
        lifeSpanHandlers.add(handler);
        return this;
    }

    public void dispose() {
        disposed = true;
    }
}
