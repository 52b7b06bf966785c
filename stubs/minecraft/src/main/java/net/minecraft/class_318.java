// Stand-in for the host game's net.minecraft.class_318: only what the client code names; no game logic.
package net.minecraft;

public class class_318 {
    /** Screenshot files written, in order (the stand-in renders nothing, so each picture is blank at the window's size). */
    public static final java.util.List<java.io.File> SAVED = new java.util.concurrent.CopyOnWriteArrayList<>();

    private static class_1011 blank() {
        class_1041 window = class_310.method_1551().method_22683();
        return new class_1011(Math.max(1, window.method_4489()), Math.max(1, window.method_4506()), false);
    }

    /** takeScreenshot(framebuffer, callback) */
    public static void method_1663(class_276 framebuffer, java.util.function.Consumer<class_1011> callback) { callback.accept(blank()); }

    /** saveScreenshot(gameDir, name, framebuffer, downscale, messageReceiver): writes screenshots/name. */
    public static void method_22690(java.io.File gameDir, String name, class_276 framebuffer, int downscale, java.util.function.Consumer<class_2561> messageReceiver) {
        // A null name gets no dated file name here, unlike the game.
        java.io.File file = new java.io.File(new java.io.File(gameDir, "screenshots"), name);
        try (class_1011 image = blank()) {
            file.getParentFile().mkdirs();
            image.method_4314(file.toPath());
            SAVED.add(file);
            messageReceiver.accept(class_2561.method_43470("Saved screenshot as " + file.getName()));
        } catch (java.io.IOException e) {
            messageReceiver.accept(class_2561.method_43470("Couldn't save screenshot: " + e.getMessage()));
        }
    }
}
