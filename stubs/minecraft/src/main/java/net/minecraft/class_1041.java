// Stand-in for the host game's net.minecraft.class_1041 (the game window): stored size and scale, no real window.
package net.minecraft;

public class class_1041 {
    public long handle;
    /**
     * getWidth and getHeight give the framebuffer size here, unlike the game's window.
     */
    public int framebufferWidth = 1708;
    public int framebufferHeight = 960;
    public int scaleFactor = 2;
    public int refreshRate = 60;

    /** getHandle() */
    public long method_4490() { return handle; }
    /** getWidth() */
    public int method_4480() { return framebufferWidth; }
    /** getHeight() */
    public int method_4507() { return framebufferHeight; }
    /** getFramebufferWidth() */
    public int method_4489() { return framebufferWidth; }
    /** getFramebufferHeight() */
    public int method_4506() { return framebufferHeight; }
    /** getScaledWidth() */
    public int method_4486() { return (int) Math.ceil(framebufferWidth / (double) scaleFactor); }
    /** getScaledHeight() */
    public int method_4502() { return (int) Math.ceil(framebufferHeight / (double) scaleFactor); }
    /** getScaleFactor() */
    public double method_4495() { return scaleFactor; }
    /** getRefreshRate() */
    public int method_22092() { return refreshRate; }
}
