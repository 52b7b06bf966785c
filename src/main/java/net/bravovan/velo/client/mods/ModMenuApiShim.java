package net.bravovan.velo.client.mods;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.BravoVan;

/** When Mod Menu isn't loaded, mods that talk to its API would find nothing.
 *  So the shim generates the API's classes as bytecode - ConfigScreenFactory,
 *  UpdateChannel, UpdateInfo, UpdateChecker and ModMenuApi - writes them under
 *  the game dir and adds them to the class path, with createModsScreen and
 *  createModsButtonText answered by Velo's list and Velo's label. */
@Environment(EnvType.CLIENT)
public final class ModMenuApiShim {
    private ModMenuApiShim() {}

    /** The API is there if the shim installed it or Mod Menu itself is loaded. */
    public static boolean available() {
        // ModConfigs consults this before reading any "modmenu" entrypoints, since those classes
        // would not resolve without one of the two sources.
        return installed || net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("modmenu");
    }

    /**
     * Set only after every class is written and the directory is on the class path, so a failed
     * install leaves available() false.
     */
    private static boolean installed;

    public static synchronized void install() {
        // When the real Mod Menu is loaded its own classes already serve the API, so nothing is
        // generated; a second call after success also returns here.
        if (installed || net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("modmenu")) return;
        try {
            // Taken from the loaded class rather than written out, so the descriptors match
            // whatever name the screen class has at runtime; for a class a.b.C the internal name
            // is a/b/C and the descriptor La/b/C;.
            String screen = net.minecraft.class_437.class.getName().replace('.', '/');
            String text = net.minecraft.class_2561.class.getName().replace('.', '/');
            String screenDesc = "L" + screen + ";";
            Path dir = net.fabricmc.loader.api.FabricLoader.getInstance().getGameDir()
                    .resolve(".velo").resolve("modmenu-api");
            // All five files are written before the directory joins the class path, so none is
            // missing when a class is first loaded.
            write(dir, "ConfigScreenFactory", factory(screenDesc));
            write(dir, "UpdateChannel", updateChannel());
            write(dir, "UpdateInfo", updateInfo());
            write(dir, "UpdateChecker", updateChecker());
            write(dir, "ModMenuApi", api(screenDesc, "L" + text + ";"));
            // Uses the loader's internal launcher to extend the class path; any failure here or in
            // writing lands in the catch below.
            net.fabricmc.loader.impl.launch.FabricLauncherBase.getLauncher().addToClassPath(dir);
            installed = true;
            // Log once the client has started, when the count is known.
            net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents.CLIENT_STARTED.register(client ->
                    BravoVan.LOGGER.info("Velo Mods: Mod Menu API served by Velo - {} mods bring a settings screen",
                            ModConfigs.settingsCount()));
        } catch (Throwable e) {
            // Without the API the settings buttons stay hidden; startup goes on.
            BravoVan.LOGGER.warn("Velo: couldn't provide the Mod Menu API - mods' settings buttons stay hidden", e);
        }
    }

    /**
     * Internal-name form with slashes, used both as the file path under dir and as the prefix of
     * every generated class name.
     */
    private static final String PKG = "com/terraformersmc/modmenu/api/";

    private static void write(Path dir, String name, byte[] bytes) throws java.io.IOException {
        // PKG's slashes make nested directories, so createDirectories builds the whole package
        // path before the file is written, replacing any existing file.
        Path file = dir.resolve(PKG + name + ".class");
        Files.createDirectories(file.getParent());
        Files.write(file, bytes);
    }

    /**
     * COMPUTE_FRAMES makes ASM build the stack map frames that Java 17 class files require, and
     * COMPUTE_MAXS lets every visitMaxs(0, 0) below stand as a placeholder.
     */
    private static org.objectweb.asm.ClassWriter iface(String name) {
        org.objectweb.asm.ClassWriter cw = new org.objectweb.asm.ClassWriter(org.objectweb.asm.ClassWriter.COMPUTE_MAXS
                | org.objectweb.asm.ClassWriter.COMPUTE_FRAMES);
        cw.visit(org.objectweb.asm.Opcodes.V17, org.objectweb.asm.Opcodes.ACC_PUBLIC | org.objectweb.asm.Opcodes.ACC_INTERFACE
                | org.objectweb.asm.Opcodes.ACC_ABSTRACT, PKG + name, null, "java/lang/Object", null);
        return cw;
    }

    private static byte[] factory(String screenDesc) {
        org.objectweb.asm.ClassWriter cw = iface("ConfigScreenFactory");
        cw.visitAnnotation("Ljava/lang/FunctionalInterface;", true).visitEnd();
        // The single abstract method create takes the parent screen and returns a screen;
        // ModConfigs' opener finds this method by name and one parameter.
        cw.visitMethod(org.objectweb.asm.Opcodes.ACC_PUBLIC | org.objectweb.asm.Opcodes.ACC_ABSTRACT, "create",
                "(" + screenDesc + ")" + screenDesc, null, null).visitEnd();
        cw.visitEnd();
        return cw.toByteArray();
    }

    private static byte[] updateChecker() {
        org.objectweb.asm.ClassWriter cw = iface("UpdateChecker");
        cw.visitMethod(org.objectweb.asm.Opcodes.ACC_PUBLIC | org.objectweb.asm.Opcodes.ACC_ABSTRACT, "checkForUpdates",
                "()Lcom/terraformersmc/modmenu/api/UpdateInfo;", null, null).visitEnd();
        cw.visitEnd();
        return cw.toByteArray();
    }

    private static byte[] updateInfo() {
        org.objectweb.asm.ClassWriter cw = iface("UpdateInfo");
        int access = org.objectweb.asm.Opcodes.ACC_PUBLIC | org.objectweb.asm.Opcodes.ACC_ABSTRACT;
        cw.visitMethod(access, "isUpdateAvailable", "()Z", null, null).visitEnd();
        cw.visitMethod(access, "getDownloadLink", "()Ljava/lang/String;", null, null).visitEnd();
        cw.visitMethod(access, "getUpdateChannel", "()Lcom/terraformersmc/modmenu/api/UpdateChannel;", null, null).visitEnd();
        cw.visitEnd();
        return cw.toByteArray();
    }

    /** A final class with ALPHA, BETA and RELEASE constants, each its own
     *  instance created in the static initializer. */
    private static byte[] updateChannel() {
        org.objectweb.asm.ClassWriter cw = new org.objectweb.asm.ClassWriter(org.objectweb.asm.ClassWriter.COMPUTE_MAXS
                | org.objectweb.asm.ClassWriter.COMPUTE_FRAMES);
        String self = PKG + "UpdateChannel";
        cw.visit(org.objectweb.asm.Opcodes.V17, org.objectweb.asm.Opcodes.ACC_PUBLIC | org.objectweb.asm.Opcodes.ACC_FINAL,
                self, null, "java/lang/Object", null);
        for (String c : new String[]{"ALPHA", "BETA", "RELEASE"}) {
            cw.visitField(org.objectweb.asm.Opcodes.ACC_PUBLIC | org.objectweb.asm.Opcodes.ACC_STATIC
                    | org.objectweb.asm.Opcodes.ACC_FINAL, c, "L" + self + ";", null, null).visitEnd();
        }
        // Private, so the only instances are the three made by the static initializer.
        org.objectweb.asm.MethodVisitor init = cw.visitMethod(org.objectweb.asm.Opcodes.ACC_PRIVATE,
                "<init>", "()V", null, null);
        init.visitCode();
        init.visitVarInsn(org.objectweb.asm.Opcodes.ALOAD, 0);
        init.visitMethodInsn(org.objectweb.asm.Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        init.visitInsn(org.objectweb.asm.Opcodes.RETURN);
        init.visitMaxs(0, 0);
        init.visitEnd();
        org.objectweb.asm.MethodVisitor cl = cw.visitMethod(
                org.objectweb.asm.Opcodes.ACC_STATIC, "<clinit>", "()V", null, null);
        cl.visitCode();
        for (String c : new String[]{"ALPHA", "BETA", "RELEASE"}) {
            // NEW allocates, DUP keeps a second reference, the constructor call consumes one and
            // PUTSTATIC stores the other, so the stack is empty again after each constant.
            cl.visitTypeInsn(org.objectweb.asm.Opcodes.NEW, self);
            cl.visitInsn(org.objectweb.asm.Opcodes.DUP);
            cl.visitMethodInsn(org.objectweb.asm.Opcodes.INVOKESPECIAL, self, "<init>", "()V", false);
            cl.visitFieldInsn(org.objectweb.asm.Opcodes.PUTSTATIC, self, c, "L" + self + ";");
        }
        cl.visitInsn(org.objectweb.asm.Opcodes.RETURN);
        cl.visitMaxs(0, 0);
        cl.visitEnd();
        cw.visitEnd();
        return cw.toByteArray();
    }

    private static byte[] api(String screenDesc, String textDesc) {
        org.objectweb.asm.ClassWriter cw = iface("ModMenuApi");
        String factory = "Lcom/terraformersmc/modmenu/api/ConfigScreenFactory;";
        // Default bodies, so implementers never meet an abstract method.
        defaultReturnNull(cw, "getModConfigScreenFactory", "()" + factory);
        // Every instance method gets a body, so ModConfigs' reflective getMethod calls succeed
        // even on implementers that override none of them.
        defaultReturnNull(cw, "getUpdateChecker",
                "()Lcom/terraformersmc/modmenu/api/UpdateChecker;");
        defaultEmptyMap(cw, "getProvidedConfigScreenFactories");
        defaultEmptyMap(cw, "getProvidedUpdateCheckers");
        // Modpack badges are ignored.
        org.objectweb.asm.MethodVisitor badges = cw.visitMethod(org.objectweb.asm.Opcodes.ACC_PUBLIC,
                "attachModpackBadges", "(Ljava/util/function/Consumer;)V", null, null);
        badges.visitCode();
        badges.visitInsn(org.objectweb.asm.Opcodes.RETURN);
        badges.visitMaxs(0, 0);
        badges.visitEnd();
        // The generated static methods call straight into ModConfigs, found by its runtime name,
        // so the screen and label come from Velo's code.
        String bridge = ModConfigs.class.getName().replace('.', '/');
        org.objectweb.asm.MethodVisitor open = cw.visitMethod(
                org.objectweb.asm.Opcodes.ACC_PUBLIC | org.objectweb.asm.Opcodes.ACC_STATIC,
                "createModsScreen", "(" + screenDesc + ")" + screenDesc, null, null);
        open.visitCode();
        // In a static method local slot 0 holds the first argument, the parent screen, which is
        // passed through unchanged.
        open.visitVarInsn(org.objectweb.asm.Opcodes.ALOAD, 0);
        // The final false marks ModConfigs as a class, not an interface.
        open.visitMethodInsn(org.objectweb.asm.Opcodes.INVOKESTATIC, bridge, "openModsScreen",
                "(" + screenDesc + ")" + screenDesc, false);
        open.visitInsn(org.objectweb.asm.Opcodes.ARETURN);
        open.visitMaxs(0, 0);
        open.visitEnd();
        org.objectweb.asm.MethodVisitor label = cw.visitMethod(
                org.objectweb.asm.Opcodes.ACC_PUBLIC | org.objectweb.asm.Opcodes.ACC_STATIC,
                "createModsButtonText", "()" + textDesc, null, null);
        // No arguments to load; the returned text is whatever modsButtonText builds.
        label.visitCode();
        label.visitMethodInsn(org.objectweb.asm.Opcodes.INVOKESTATIC, bridge, "modsButtonText",
                "()" + textDesc, false);
        label.visitInsn(org.objectweb.asm.Opcodes.ARETURN);
        label.visitMaxs(0, 0);
        label.visitEnd();
        cw.visitEnd();
        return cw.toByteArray();
    }

    private static void defaultReturnNull(org.objectweb.asm.ClassWriter cw, String name, String desc) {
        org.objectweb.asm.MethodVisitor mv = cw.visitMethod(org.objectweb.asm.Opcodes.ACC_PUBLIC, name, desc, null, null);
        mv.visitCode();
        // The returned null is what ModConfigs reads as "no settings screen" for a mod that
        // doesn't override this.
        mv.visitInsn(org.objectweb.asm.Opcodes.ACONST_NULL);
        mv.visitInsn(org.objectweb.asm.Opcodes.ARETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /** A default method returning Map.of(). */
    private static void defaultEmptyMap(org.objectweb.asm.ClassWriter cw, String name) {
        org.objectweb.asm.MethodVisitor mv = cw.visitMethod(org.objectweb.asm.Opcodes.ACC_PUBLIC, name, "()Ljava/util/Map;", null, null);
        mv.visitCode();
        // The true flag is needed because Map.of is a static method declared on an interface. The
        // empty map gives ModConfigs no entries to add.
        mv.visitMethodInsn(org.objectweb.asm.Opcodes.INVOKESTATIC, "java/util/Map", "of", "()Ljava/util/Map;", true);
        mv.visitInsn(org.objectweb.asm.Opcodes.ARETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }
}
