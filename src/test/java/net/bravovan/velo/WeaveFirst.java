package net.bravovan.velo;

import net.minecraft.client.main.MixinWeaver;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/** Weaves the mixins before JUnit loads any test class, as the launcher does before any game class loads. */
public final class WeaveFirst implements LauncherSessionListener {
    @Override
    public void launcherSessionOpened(LauncherSession session) {
        try {
            MixinWeaver.weave();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
