// Stand-in for Fabric Loader: finds every fabric.mod.json on the class path and hands out its entrypoints as the real loader would.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.*;
import net.fabricmc.loader.api.*;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.api.metadata.*;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private final Map<String, Mod> mods = new LinkedHashMap<>();
    private final Map<String, Object> instances = new HashMap<>();
    /** The game folder; the launcher and tests point it elsewhere. */
    public Path gameDir = Path.of(System.getProperty("velo.gameDir", "run")).toAbsolutePath();
    /**
     * Set directly and false by default, where Fabric Loader reads it from the fabric.development
     * system property.
     */
    public boolean development;

    private FabricLoaderImpl() {
        addMod("minecraft", "Minecraft", "1.21.11", new JsonObject());
        addMod("fabricloader", "Fabric Loader", "0.17.0", new JsonObject());
        try {
            Enumeration<URL> found = FabricLoaderImpl.class.getClassLoader().getResources("fabric.mod.json");
            while (found.hasMoreElements()) {
                URL url = found.nextElement();
                try (var in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                    Mod mod = addMod(json.get("id").getAsString(), str(json, "name"), str(json, "version"), json);
                    mod.origin = url;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Couldn't read the mods' fabric.mod.json", e);
        }
    }

    private static String str(JsonObject json, String key) { return json.has(key) ? json.get(key).getAsString() : ""; }

    private Mod addMod(String id, String name, String version, JsonObject json) {
        Mod mod = new Mod(id, name.isEmpty() ? id : name, version, json);
        mods.put(id, mod);
        return mod;
    }

    @Override
    public <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
        List<EntrypointContainer<T>> out = new ArrayList<>();
        for (Mod mod : mods.values()) {
            JsonObject eps = mod.json.getAsJsonObject("entrypoints");
            if (eps == null || !eps.has(key)) continue;
            for (JsonElement e : eps.getAsJsonArray(key)) {
                // Only a class name is used here: an adapter key is ignored and a Class::member
                // reference is not split, unlike Fabric Loader's default adapter, which also
                // accepts methods and fields.
                String cls = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                out.add(new EntrypointContainer<>() {
                    public T getEntrypoint() { return type.cast(instance(cls)); }
                    public ModContainer getProvider() { return mod; }
                });
            }
        }
        return out;
    }

    /** Made on first use, so one entrypoint that fails to load doesn't stop the others. */
    private synchronized Object instance(String cls) {
        return instances.computeIfAbsent(cls, FabricLoaderImpl::create);
    }

    private static Object create(String cls) {
        try {
            return Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Couldn't create entrypoint " + cls, e);
        }
    }

    @Override
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        return getEntrypointContainers(key, type).stream().map(EntrypointContainer::getEntrypoint).toList();
    }

    @Override public boolean isModLoaded(String id) { return mods.containsKey(id); }
    @Override public Optional<ModContainer> getModContainer(String id) { return Optional.ofNullable(mods.get(id)); }
    @Override public Collection<ModContainer> getAllMods() { return List.copyOf(mods.values()); }
    @Override public Path getGameDir() { return gameDir; }
    @Override public Path getConfigDir() { return gameDir.resolve("config"); }
    @Override public boolean isDevelopmentEnvironment() { return development; }
    /**
     * Names come back unchanged here, unlike Fabric Loader, which maps them between namespaces
     * such as intermediary and named.
     */
    @Override public MappingResolver getMappingResolver() { return new MappingResolver() {}; }

    private static final class Mod implements ModContainer, ModMetadata, ModOrigin {
        final String id, name, version;
        final JsonObject json;
        URL origin;

        Mod(String id, String name, String version, JsonObject json) {
            this.id = id; this.name = name; this.version = version; this.json = json;
        }

        @Override public ModMetadata getMetadata() { return this; }
        @Override public ModOrigin getOrigin() { return this; }
        @Override public Optional<ModContainer> getContainingMod() { return Optional.empty(); }
        @Override public List<Path> getRootPaths() { return getPaths(); }
        @Override public String getId() { return id; }
        @Override public String getName() { return name; }
        @Override public String getDescription() { return json.has("description") ? json.get("description").getAsString() : ""; }
        @Override public Version getVersion() { return () -> version; }
        @Override public Collection<Person> getAuthors() {
            List<Person> out = new ArrayList<>();
            if (json.has("authors")) for (JsonElement a : json.getAsJsonArray("authors")) {
                String n = a.isJsonObject() ? a.getAsJsonObject().get("name").getAsString() : a.getAsString();
                out.add(() -> n);
            }
            return out;
        }
        @Override public ModEnvironment getEnvironment() {
            String env = json.has("environment") ? json.get("environment").getAsString() : "*";
            return env.equals("client") ? ModEnvironment.CLIENT : env.equals("server") ? ModEnvironment.SERVER : ModEnvironment.UNIVERSAL;
        }
        @Override public boolean containsCustomValue(String key) { return custom() != null && custom().has(key); }
        @Override public CustomValue getCustomValue(String key) { return containsCustomValue(key) ? new CustomValue(custom().get(key)) : null; }
        private JsonObject custom() { return json.getAsJsonObject("custom"); }
        @Override public String getType() { return json.has("schemaVersion") ? "fabric" : "builtin"; }
        /**
         * The size is ignored and an icon given as a size-keyed object yields empty, where Fabric
         * Loader picks an entry from that object by the requested size.
         */
        @Override public Optional<String> getIconPath(int size) {
            return json.has("icon") && json.get("icon").isJsonPrimitive() ? Optional.of(json.get("icon").getAsString()) : Optional.empty();
        }
        /**
         * A fabric.mod.json read from inside a jar (a jar: URL) gives UNKNOWN and no root paths
         * here, where Fabric Loader reports the jar's path and a root inside it.
         */
        @Override public Kind getKind() { return origin != null && "file".equals(origin.getProtocol()) ? Kind.PATH : Kind.UNKNOWN; }
        @Override public List<Path> getPaths() {
            try {
                return getKind() == Kind.PATH ? List.of(Path.of(origin.toURI()).getParent()) : List.of();
            } catch (Exception e) {
                return List.of();
            }
        }
    }
}
