// Stand-in for JCEF (org.cef, the build with org.cef.event and a public CefBrowserOsr): only what the client code names; no browser engine.
package org.cef.browser;

import org.cef.handler.CefRequestContextHandler;

public class CefRequestContext {
    private final CefRequestContextHandler handler;

    private CefRequestContext(CefRequestContextHandler handler) {
        this.handler = handler;
    }

    public static CefRequestContext createContext(CefRequestContextHandler handler) {
        return new CefRequestContext(handler);
    }
}
