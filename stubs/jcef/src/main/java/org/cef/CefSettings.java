// Stand-in for JCEF (org.cef, the build with org.cef.event and a public CefBrowserOsr): only what the client code names; no browser engine.
package org.cef;

public class CefSettings {
    public boolean windowless_rendering_enabled;
    public String root_cache_path;
}
