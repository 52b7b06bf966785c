package net.bravovan.velo.client.mods;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.api.metadata.CustomValue;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.minecraft.class_2561;
import net.minecraft.class_437;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.gui.VeloModsScreen;
import net.bravovan.velo.client.gui.drawer.VeloDrawerScreen;

/** The client's mods read from inside the game and handed to Velo's own mod
 *  browser: what's loaded, what tells us about it, and the settings screen a
 *  mod brought along, collected from the "modmenu" entrypoints. */
@Environment(EnvType.CLIENT)
public final class ModConfigs {
    private ModConfigs() {}

    /**
     * jar is null unless the mod was loaded from a .jar sitting directly in mods/. core is true
     * only for ids in CORE.
     */
    @Environment(EnvType.CLIENT)
    public record Mod(String id, String name, String version, String description, String authors,
                      String iconPath, ModContainer container, Path jar,
                      boolean library, boolean core) {}

    /** Mods that can't be switched off. */
    private static final Set<String> CORE = Set.of("minecraft", "java", "fabricloader", "fabric-api",
            "velo-client", "mixinextras", "osl", "pylon");

    /**
     * Builds a fresh list on every call. java, minecraft and fabricloader are left out,
     * velo-client comes first and the rest are ordered by name, ignoring case.
     */
    public static List<Mod> mods() {
        List<Mod> out = new ArrayList<>();
        Path modsDir = FabricLoader.getInstance().getGameDir().resolve("mods").toAbsolutePath().normalize();
        for (ModContainer c : FabricLoader.getInstance().getAllMods()) {
            if (c.getContainingMod().isPresent()) continue; // nested into another mod; counted once
            ModMetadata meta = c.getMetadata();
            String id = meta.getId();
            if (id.equals("java") || id.equals("minecraft") || id.equals("fabricloader")) continue;
            // Only mods loaded from a .jar directly in the mods folder have a
            // switch to flip.
            Path jar = null;
            // Every matching path overwrites jar, so when there are several the last one wins. A
            // directory, or a jar in a subfolder, leaves jar null.
            if (c.getOrigin().getKind() == ModOrigin.Kind.PATH) {
                for (Path p : c.getOrigin().getPaths()) {
                    Path abs = p.toAbsolutePath().normalize();
                    if (abs.getParent() != null && abs.getParent().equals(modsDir) && abs.getFileName().toString().endsWith(".jar")) jar = abs;
                }
            }
            StringBuilder authors = new StringBuilder();
            // Joins author names with ", " and puts no separator before the first: authors A and B
            // give "A, B", and no authors give an empty string.
            meta.getAuthors().forEach(a -> authors.append(authors.isEmpty() ? "" : ", ").append(a.getName()));
            // A library is recognised by what the loader found: builtin mods,
            // loom-generated ones, fabric-* modules other than Fabric API itself,
            // or a "library" badge in the modmenu custom value.
            boolean library = (id.startsWith("fabric-") && !id.equals("fabric-api"))
                    || meta.getType().equals("builtin") || meta.containsCustomValue("fabric-loom:generated");
            // A modmenu value that isn't an object, or a badges value that isn't an array, is
            // skipped without error. Non-string badges are ignored, and library keeps the value
            // derived above.
            CustomValue custom = meta.containsCustomValue("modmenu") ? meta.getCustomValue("modmenu") : null;
            if (custom != null && custom.getType() == CustomValue.CvType.OBJECT) {
                CustomValue badges = custom.getAsObject().get("badges");
                if (badges != null && badges.getType() == CustomValue.CvType.ARRAY)
                    for (CustomValue badge : badges.getAsArray())
                        if (badge.getType() == CustomValue.CvType.STRING && "library".equals(badge.getAsString())) library = true;
            }
            // The icon is asked for at 64 pixels and is null when the mod has none.
            out.add(new Mod(id, meta.getName(), meta.getVersion().getFriendlyString(), meta.getDescription(),
                    authors.toString(), meta.getIconPath(64).orElse(null), c, jar, library, CORE.contains(id)));
        }
        // false sorts before true, so negating the match puts velo-client first whatever its name.
        out.sort(Comparator.<Mod, Boolean>comparing(m -> !m.id().equals("velo-client"))
                .thenComparing(m -> m.name().toLowerCase(Locale.ROOT)));
        return out;
    }

    public static int settingsCount() { return factories().size(); }

    /**
     * velo-client always gets Velo's drawer and ignores the parent screen. Any other id without a
     * collected factory gives null.
     */
    public static Function<class_437, class_437> configFor(String modId) {
        if (modId.equals("velo-client")) return parent -> new VeloDrawerScreen().full();
        return factories().get(modId);
    }

    private static Map<String, Function<class_437, class_437>> factories;

    /**
     * Built once on the first call and cached even when empty. If the API isn't available on that
     * first call, the empty map stays for the rest of the run. The method is synchronized so two
     * threads can't fill it at once.
     */
    private static synchronized Map<String, Function<class_437, class_437>> factories() {
        if (factories != null) return factories;
        factories = new HashMap<>();
        if (!ModMenuApiShim.available()) return factories;
        for (EntrypointContainer<Object> entry : FabricLoader.getInstance().getEntrypointContainers("modmenu", Object.class)) {
            String owner = entry.getProvider().getMetadata().getId();
            try {
                Object api = entry.getEntrypoint();
                Object own = call(api, "getModConfigScreenFactory"); // the entrypoint's own mod
                // put overwrites while provided screens use putIfAbsent, so a mod's own screen
                // wins whichever entrypoint is read first.
                if (own != null) factories.put(owner, opener(own));
                // Screens a mod provides for other mods; a screen already
                // registered for that id is kept.
                Object provided = call(api, "getProvidedConfigScreenFactories");
                if (provided instanceof Map<?, ?> map)
                    for (Map.Entry<?, ?> mapEntry : map.entrySet())
                        if (mapEntry.getKey() instanceof String id && mapEntry.getValue() != null)
                            factories.putIfAbsent(id, opener(mapEntry.getValue()));
            } catch (Throwable e) {
                // Any failure, linkage errors included, skips only the rest of this entrypoint.
                // Factories it added before the failure stay.
                BravoVan.LOGGER.debug("Velo Mods: no settings screen from {}", owner, e);
            }
        }
        return factories;
    }

    /**
     * Looks up a public no-argument method on the runtime class. NoSuchMethodException goes to the
     * caller's catch.
     */
    private static Object call(Object target, String name) throws Exception {
        Method m = target.getClass().getMethod(name);
        m.setAccessible(true);
        return m.invoke(target);
    }

    private static Function<class_437, class_437> opener(Object factory) {
        return parent -> {
            try {
                // Find create(screen) by name and arity instead of going
                // through a typed interface.
                for (Method m : factory.getClass().getMethods()) {
                    // The first public one-argument create found is used. With none found, or on
                    // any exception while opening, the caller gets null.
                    if (m.getName().equals("create") && m.getParameterCount() == 1) {
                        m.setAccessible(true);
                        return (class_437) m.invoke(factory, parent);
                    }
                }
                return null;
            } catch (Throwable e) {
                BravoVan.LOGGER.warn("Velo Mods: a mod's settings screen failed to open", e);
                return null;
            }
        };
    }

    // -- enabling/disabling --------------------------------------------------

    /** Nothing here unloads a running mod. Switching one off renames its jar
     *  to .disabled, which takes effect next start, and is refused for core
     *  mods and mods that aren't a plain .jar in mods/. The pending note
     *  records those flips. */
    private static final Map<String, Boolean> PENDING = new HashMap<>();

    /**
     * True unless the mod was switched off since launch.
     */
    public static boolean enabledNextStart(Mod mod) {
        Boolean pending = PENDING.get(mod.id());
        return pending == null ? true : pending;
    }

    /** A mod was switched off since launch, so a restart is needed. */
    public static boolean restartNeeded() { return !PENDING.isEmpty(); }

    /** null on success, or why it can't be switched. */
    public static String setEnabled(Mod mod, boolean on) {
        if (mod.jar() == null || mod.core()) return "This one can't be switched off";
        Path jar = mod.jar();
        // For example, mods/foo.jar becomes mods/foo.jar.disabled.
        Path disabled = jar.resolveSibling(jar.getFileName() + ".disabled");
        try {
            if (on) {
                // A missing source file isn't an error, and the pending note is still updated.
                if (Files.exists(disabled)) Files.move(disabled, jar, StandardCopyOption.REPLACE_EXISTING);
            } else {
                if (Files.exists(jar)) Files.move(jar, disabled, StandardCopyOption.REPLACE_EXISTING);
            }
            // Switching back on clears the entry, so restartNeeded counts only outstanding
            // switch-offs.
            if (on) PENDING.remove(mod.id()); else PENDING.put(mod.id(), false);
            return null;
        } catch (Exception e) {
            return "Couldn't change it while the game runs - use the launcher's Mods tab";
        }
    }

    // -- the two mod screens: Mod Menu's when it's here, Velo's when it isn't --

    /** The list behind the Mods button - Mod Menu's when it's loaded, our
     *  browser when it isn't or its screen fails to open. */
    public static class_437 modList(class_437 parent) {
        // If Mod Menu is loaded its own list is tried first. A non-screen result or any failure
        // falls through to Velo's list.
        if (net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("modmenu")) {
            try {
                Class<?> api = Class.forName("com.terraformersmc.modmenu.api.ModMenuApi");
                java.lang.reflect.Method create = api.getMethod("createModsScreen", class_437.class);
                Object screen = create.invoke(null, parent);
                if (screen instanceof class_437 s) return s;
            } catch (Throwable e) {
                BravoVan.LOGGER.debug("Velo Mods: Mod Menu's list didn't open, showing Velo's", e);
            }
        }
        return new VeloModsScreen(parent);
    }

    /** Called from the shim's generated createModsScreen. */
    public static class_437 openModsScreen(class_437 parent) { return new VeloModsScreen(parent); }

    /** The button's label, called from the shim's generated createModsButtonText. */
    public static class_2561 modsButtonText() { return class_2561.method_43470("Mods"); }
}
