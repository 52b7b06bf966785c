// Stand-in for jcefmaven (me.friwi.jcefmaven): only what the client code names. It downloads nothing and holds no natives.
package me.friwi.jcefmaven;

import java.io.File;
import java.io.IOException;
import org.cef.CefApp;
import org.cef.CefSettings;

public class CefAppBuilder {
    private final CefSettings settings = new CefSettings();
    private File installDir = new File("jcef-bundle");
    private IProgressHandler progressHandler;

    public void setInstallDir(File installDir) { this.installDir = installDir; }
    public CefSettings getCefSettings() { return settings; }
    /**
     * Kept but never called; jcefmaven reports progress through it.
     */
    public void setProgressHandler(IProgressHandler handler) { this.progressHandler = handler; }

    /** This stand-in can neither fetch nor load a runtime: there is none installed. */
    public CefApp build() throws IOException {
        throw new IOException("No browser runtime (JCEF natives) installed in " + installDir.getAbsolutePath());
    }
}
