// Stand-in for the Mixin transformer of the 1.8.9 game's loader: applies the mod's @Inject handlers at HEAD, TAIL
// and RETURN (the kinds the stand-in classes have places for) by copying them into their target classes before those
// load. Other injectors (Redirect, ModifyArg, WrapMethod...) need call sites that only the real game has; they are
// reported as not applied. As the stand-in game has no GL context, the mod's LWJGL GL11 calls are pointed at the
// stand-in GL11 recorder.
package net.minecraft.client.main;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.transformer.Weaving;

public final class MixinWeaver {
    private static boolean woven;
    /** "Mixin.handler (kind)" for each injector the stand-in did not apply. */
    public static final List<String> NOT_APPLIED = new ArrayList<>();
    public static int applied;

    private MixinWeaver() {}

    private record Handler(ClassNode mixin, MethodNode method, String targetMethod, String at, boolean cancellable) {}

    /** Weaves every mixin named by the fabric.mod.json files on the class path. Idempotent. */
    public static synchronized void weave() throws Exception {
        if (woven) return;
        woven = true;
        ClassLoader cl = MixinWeaver.class.getClassLoader();
        Map<String, List<Handler>> byTarget = new LinkedHashMap<>();
        Map<String, ClassNode> mixins = new HashMap<>();
        for (var mod = cl.getResources("fabric.mod.json"); mod.hasMoreElements(); ) {
            java.net.URL url = mod.nextElement();
            redirectGl(cl, url);
            JsonObject meta;
            try (InputStream in = url.openStream()) { meta = new JsonParser().parse(new String(in.readAllBytes(), "UTF-8")).getAsJsonObject(); }
            if (!meta.has("mixins")) continue;
            for (JsonElement cfgName : meta.getAsJsonArray("mixins")) {
                JsonObject cfg;
                try (InputStream in = cl.getResourceAsStream(cfgName.getAsString())) { cfg = new JsonParser().parse(new String(in.readAllBytes(), "UTF-8")).getAsJsonObject(); }
                String pkg = cfg.get("package").getAsString();
                for (String list : new String[]{"mixins", "client"}) {
                    if (!cfg.has(list)) continue;
                    for (JsonElement name : cfg.getAsJsonArray(list)) {
                        ClassNode mixin = read(cl, pkg + "." + name.getAsString());
                        mixins.put(mixin.name, mixin);
                        collect(mixin, byTarget);
                    }
                }
            }
        }
        List<String> targets = new ArrayList<>(byTarget.keySet());
        targets.sort(Comparator.comparingInt(t -> depth(cl, t)));   // supertypes first
        for (String target : targets) {
            ClassNode node = read(cl, target.replace('/', '.'));
            for (Handler h : byTarget.get(target)) apply(node, h);
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
                @Override protected String getCommonSuperClass(String a, String b) { return a.equals(b) ? a : "java/lang/Object"; }
            };
            node.accept(cw);
            // defined beside an already loaded stand-in class of the same package (all targets are in net.minecraft.unmapped)
            String pkg = target.substring(0, target.lastIndexOf('/')).replace('/', '.');
            MethodHandles.privateLookupIn(Class.forName(pkg + ".C_73166169"), MethodHandles.lookup()).defineClass(cw.toByteArray());
        }
    }

    /** Defines each class of the mod (beside its fabric.mod.json) that calls GL11 with those calls on the recorder. */
    private static void redirectGl(ClassLoader cl, java.net.URL modJson) throws Exception {
        java.net.URI uri = modJson.toURI();
        java.nio.file.Path root = uri.getScheme().equals("jar")
                ? java.nio.file.FileSystems.newFileSystem(uri, Map.of()).getPath("/") : java.nio.file.Path.of(uri).getParent();
        List<String> classes;
        try (var files = java.nio.file.Files.walk(root)) {
            classes = files.map(f -> root.relativize(f).toString()).filter(f -> f.endsWith(".class")).toList();
        }
        String gl = "org/lwjgl/opengl/GL11", recorder = GL11.class.getName().replace('.', '/');
        Map<String, ClassNode> rewritten = new LinkedHashMap<>();
        for (String file : classes) {
            ClassNode node = read(cl, file.substring(0, file.length() - 6));
            for (MethodNode m : node.methods)
                for (AbstractInsnNode n : m.instructions)
                    if (n instanceof MethodInsnNode mi && mi.owner.equals(gl)) { mi.owner = recorder; rewritten.put(file, node); }
        }
        for (var e : rewritten.entrySet()) {
            ClassWriter cw = new ClassWriter(0);
            e.getValue().accept(cw);
            String pkg = e.getKey().substring(0, e.getKey().lastIndexOf('/') + 1);
            String anchor = classes.stream().filter(c -> c.startsWith(pkg) && c.indexOf('/', pkg.length()) < 0 && !rewritten.containsKey(c))
                    .findFirst().orElseThrow();
            MethodHandles.privateLookupIn(Class.forName(anchor.substring(0, anchor.length() - 6).replace('/', '.'), false, cl),
                    MethodHandles.lookup()).defineClass(cw.toByteArray());
        }
    }

    private static ClassNode read(ClassLoader cl, String className) throws Exception {
        try (InputStream in = cl.getResourceAsStream(className.replace('.', '/').replace('\\', '/') + ".class")) {
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, 0);
            return node;
        }
    }

    private static int depth(ClassLoader cl, String internalName) {
        try {
            String sup = read(cl, internalName.replace('/', '.')).superName;
            return sup == null || sup.startsWith("java/") ? 0 : 1 + depth(cl, sup);
        } catch (Exception e) {
            return 0;
        }
    }

    private static Object value(AnnotationNode a, String key) {
        if (a.values != null) for (int i = 0; i < a.values.size(); i += 2) if (a.values.get(i).equals(key)) return a.values.get(i + 1);
        return null;
    }

    private static void collect(ClassNode mixin, Map<String, List<Handler>> byTarget) {
        List<String> targets = new ArrayList<>();
        for (AnnotationNode a : annotations(mixin.invisibleAnnotations))
            if (a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;") && value(a, "value") instanceof List<?> types)
                for (Object t : types) targets.add(((Type) t).getInternalName());
        for (MethodNode m : mixin.methods) {
            List<AnnotationNode> all = new ArrayList<>(annotations(m.invisibleAnnotations));
            all.addAll(annotations(m.visibleAnnotations));
            for (AnnotationNode a : all) {
                String kind = a.desc.substring(a.desc.lastIndexOf('/') + 1, a.desc.length() - 1);
                if (kind.equals("Shadow") || kind.equals("Unique")) continue;
                String at = null;
                // An @Inject whose at array holds more than one @At is left with a null at, so it
                // is reported as not applied here. Mixin itself injects at each of the listed
                // points.
                if (kind.equals("Inject") && value(a, "at") instanceof List<?> ats && ats.size() == 1)
                    at = (String) value((AnnotationNode) ats.get(0), "value");
                if (at == null || !(at.equals("HEAD") || at.equals("TAIL") || at.equals("RETURN"))) {
                    NOT_APPLIED.add(mixin.name.substring(mixin.name.lastIndexOf('/') + 1) + "." + m.name + " (" + kind + ")");
                    continue;
                }
                boolean cancellable = Boolean.TRUE.equals(value(a, "cancellable"));
                for (Object method : (List<?>) value(a, "method")) {
                    // Only the part of each method selector before a parenthesis is kept, so the
                    // descriptor is ignored. Mixin uses the descriptor to choose one overload.
                    String name = ((String) method).split("\\(")[0];
                    for (String t : targets)
                        byTarget.computeIfAbsent(t, k -> new ArrayList<>()).add(new Handler(mixin, m, name, at, cancellable));
                }
            }
        }
    }

    private static List<AnnotationNode> annotations(List<AnnotationNode> list) {
        return list == null ? List.of() : list;
    }

    private static void apply(ClassNode target, Handler h) {
        MethodNode into = null;
        // Methods are matched by name alone, and the last method of that name in the target wins.
        // With overloads, the handler goes into that last one whatever the selector's descriptor
        // said.
        for (MethodNode m : target.methods) if (m.name.equals(h.targetMethod)) into = m;
        String label = h.mixin.name.substring(h.mixin.name.lastIndexOf('/') + 1) + "." + h.method.name + " (Inject " + h.at + ")";
        if (into == null) { NOT_APPLIED.add(label + ": no " + h.targetMethod + " in the stand-in"); return; }
        copyMembers(h.mixin, target);
        MethodNode copy = new MethodNode(Opcodes.ACC_PRIVATE, h.method.name, h.method.desc, null, null);
        h.method.accept(copy);
        copy.invisibleAnnotations = null;
        Weaving.remap(copy.instructions, h.mixin.name, target.name);
        if (target.methods.stream().noneMatch(m -> m.name.equals(copy.name) && m.desc.equals(copy.desc))) target.methods.add(copy);

        Type ret = Type.getReturnType(into.desc);
        boolean returnable = ret.getSort() != Type.VOID;
        if (h.at.equals("HEAD")) {
            into.instructions.insert(Weaving.call(target, into, copy, h.cancellable, returnable, false));
        } else {
            List<AbstractInsnNode> returns = new ArrayList<>();
            for (AbstractInsnNode n : into.instructions) if (n.getOpcode() >= Opcodes.IRETURN && n.getOpcode() <= Opcodes.RETURN) returns.add(n);
            if (h.at.equals("TAIL") && !returns.isEmpty()) returns = List.of(returns.get(returns.size() - 1));
            for (AbstractInsnNode r : returns) into.instructions.insertBefore(r, Weaving.call(target, into, copy, h.cancellable, returnable, true));
        }
        into.maxLocals += 2;
        applied++;
    }

    /** Copies the mixin's own fields into the target, and its field initialisers into the target's constructors. */
    private static void copyMembers(ClassNode mixin, ClassNode target) {
        if (target.fields.stream().anyMatch(f -> mixin.fields.stream().anyMatch(m -> m.name.equals(f.name)))) return;
        for (FieldNode f : mixin.fields) target.fields.add(new FieldNode(f.access, f.name, f.desc, f.signature, f.value));
        Weaving.copyInitializers(mixin, target);
    }
}
