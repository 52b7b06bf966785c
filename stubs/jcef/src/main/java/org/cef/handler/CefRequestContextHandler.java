// Stand-in for JCEF (org.cef, the build with org.cef.event and a public CefBrowserOsr): only what the client code names; no browser engine.
package org.cef.handler;

public interface CefRequestContextHandler {
}
