// Stand-in for the 1.8.9 game's client class (Calamus/Feather names): only what the legacy code names; stored state, no game logic.
package net.minecraft.client;

import java.io.File;

import net.minecraft.client.unnamed.ClientWorld;
import net.minecraft.client.unnamed.Framebuffer;
import net.minecraft.client.unnamed.GameOptions;
import net.minecraft.client.unnamed.ItemRenderer;
import net.minecraft.client.unnamed.NetHandler;
import net.minecraft.client.unnamed.TextureManager;
import net.minecraft.client.unnamed.WorldRenderer;
import net.minecraft.unmapped.C_06007608;
import net.minecraft.unmapped.C_23014920;
import net.minecraft.unmapped.C_23527099;
import net.minecraft.unmapped.C_24654288;
import net.minecraft.unmapped.C_43718703;
import net.minecraft.unmapped.C_85740840;
import net.minecraft.unmapped.C_87604186;

public class Minecraft {
    private static Minecraft instance;
    /** Frames per second as the host counted them (set by the launcher). */
    public static int fps;

    public C_85740840 f_70816363;
    public ClientWorld f_26407825;
    public C_23527099 f_28396371;
    public final GameOptions f_58088711 = new GameOptions();
    public C_23014920 f_21497584 = new C_23014920();
    public C_24654288 f_81460813;
    public boolean f_92501186 = true;
    public WorldRenderer f_48619021;
    public final File f_25803373;
    public int f_31800787 = 854, f_74192110 = 480;

    private final C_87604186 session;
    private final TextureManager textures = new TextureManager();
    private final ItemRenderer items = new ItemRenderer();
    private final Framebuffer framebuffer = new Framebuffer();
    public NetHandler netHandler;
    public boolean integratedServer;
    /** What the last m_16362034 was asked to start: folder, name, settings. */
    public Object[] startedWorld;
    public boolean running = true;
    public int mouseGrabs;

    public Minecraft(File runDir, C_87604186 session) {
        this.f_25803373 = runDir;
        this.session = session;
        instance = this;
    }

    public static Minecraft m_20213497() { return instance; }

    public static int m_10005242() { return fps; }

    /** Opens a screen (null closes): the old one is told it is removed, the new one gets the client, font and size. */
    public void m_52715402(C_85740840 screen) {
        // Null closes the screen here even with no world loaded, while the game opens its main
        // menu in that case.
        if (f_70816363 != null) f_70816363.m_47002234();
        f_70816363 = screen;
        if (screen != null) {
            C_43718703 sr = new C_43718703(this);
            screen.f_78495264 = this;
            screen.f_11884601 = f_21497584;
            screen.f_05230747 = sr.m_39119333();
            screen.f_07021018 = sr.m_16103615();
        }
    }

    public void m_57091929() { mouseGrabs++; }

    public NetHandler m_55181026() { return netHandler; }

    public ItemRenderer m_84598725() { return items; }

    public C_87604186 m_69521290() { return session; }

    public TextureManager m_65924382() { return textures; }

    public void m_16362034(String folder, String name, C_06007608 settings) { startedWorld = new Object[]{folder, name, settings}; }

    public void m_12353564() { running = false; }

    public Framebuffer m_17688331() { return framebuffer; }

    public boolean m_16222516() { return integratedServer; }
}
