package net.bravovan.velo.client.nowplaying;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Presses a Windows media key (179 play/pause, 176 next, 177 previous) for players the media session can't reach. */
@Environment(EnvType.CLIENT)
public final class MediaKeys {
    private MediaKeys() {}

    public static void press(int vk) {
        // Does nothing off Windows. The process is started without waiting, and its output is
        // discarded.
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) return;
        try {
            new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-Command",
                    "(New-Object -ComObject WScript.Shell).SendKeys([char]" + vk + ")")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        } catch (java.io.IOException ignored) {
            // no PowerShell: nothing to press with
        }
    }
}
