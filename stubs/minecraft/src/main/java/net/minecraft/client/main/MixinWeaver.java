// Stand-in for the Mixin transformer of Fabric Loader, for the launcher: before the stand-in classes load, it copies
// the mods' mixins into them as far as the stand-in has places for them: @Inject handlers at HEAD, TAIL and RETURN,
// @Accessor and @Invoker interfaces (a static accessor's own body reads the target's field), and the interfaces a
// mixin implements, each where the config's plugin agrees. The game loads the woven classes through GameLoader.
// Other injectors (Redirect, ModifyVariable, WrapOperation, INVOKE points...) need call sites only the real game has;
// they, and targets the stand-in lacks, are listed as not applied.
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.spongepowered.asm.mixin.transformer.Weaving;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

/**
 * Collects each mod's mixin configs from every fabric.mod.json on the class path, groups the
 * listed mixin classes by target, and rewrites each target's class file with ASM. Only targets
 * that gained at least one part are written into WOVEN, together with the accessor interfaces
 * whose static bodies were rewritten. GameLoader then takes each woven class's bytes through
 * woven(), which removes them, so a class's woven bytes are handed out once. The applied count is
 * rolled back after writing and added back only for targets that then load and link with their
 * woven version; failures go into NOT_APPLIED.
 */
public final class MixinWeaver {
    /** "Mixin.member (kind)" for each part the stand-in did not apply. */
    public static final List<String> NOT_APPLIED = new ArrayList<>();
    public static int applied;
    private static volatile boolean woven;
    /** The woven classes' bytes by internal name, until GameLoader defines them. */
    private static final Map<String, byte[]> WOVEN = new HashMap<>();
    private static GameLoader loader;

    private MixinWeaver() {}

    private record Inject(ClassNode mixin, MethodNode method, String targetMethod, String targetDesc, String at, boolean cancellable) {}

    /**
     * Weaves every mixin the configs named by fabric.mod.json list, once per JVM, and loads each woven class in the
     * game's class loader (returned), counting what is in place there and printing what failed.
     */
    public static synchronized ClassLoader weave() throws Exception {
        if (woven) return loader;
        woven = true;
        ClassLoader cl = MixinWeaver.class.getClassLoader();
        Map<String, List<ClassNode>> byTarget = new LinkedHashMap<>();
        for (var mods = cl.getResources("fabric.mod.json"); mods.hasMoreElements(); ) {
            JsonObject meta = json(mods.nextElement());
            if (!meta.has("mixins")) continue;
            for (JsonElement cfgName : meta.getAsJsonArray("mixins")) {
                URL url = cl.getResource(cfgName.getAsString());
                if (url == null) continue;
                JsonObject cfg = json(url);
                String pkg = cfg.get("package").getAsString();
                IMixinConfigPlugin plugin = null;
                if (cfg.has("plugin")) {
                    plugin = (IMixinConfigPlugin) Class.forName(cfg.get("plugin").getAsString(), true, cl).getDeclaredConstructor().newInstance();
                    // Only two of the config plugin's hooks run here, onLoad and shouldApplyMixin.
                    // The real Mixin transformer also calls the plugin's getMixins, acceptTargets,
                    // preApply and postApply, and this stub never calls them.
                    plugin.onLoad(pkg);
                }
                for (String list : new String[] {"mixins", "client"}) {
                    if (!cfg.has(list)) continue;
                    for (JsonElement name : cfg.getAsJsonArray(list)) {
                        ClassNode mixin = read(cl, pkg + "." + name.getAsString());
                        if (mixin == null) continue;
                        for (String target : targets(mixin)) {
                            if (plugin != null && !plugin.shouldApplyMixin(target.replace('/', '.'), mixin.name.replace('/', '.'))) continue;
                            if (cl.getResource(target + ".class") == null) {
                                NOT_APPLIED.add(simple(mixin) + " (no " + target + " in the stand-in)");
                                continue;
                            }
                            byTarget.computeIfAbsent(target, k -> new ArrayList<>()).add(mixin);
                        }
                    }
                }
            }
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String target : byTarget.keySet()) {
            ClassNode node = read(cl, target);
            int before = applied;
            for (ClassNode mixin : byTarget.get(target)) apply(node, mixin);
            if (applied == before) continue;
            counts.put(target, applied - before);
            applied = before;
            WOVEN.put(target, write(cl, node));
        }
        for (ClassNode mixin : REWRITTEN) WOVEN.put(mixin.name, write(cl, mixin));
        if (loader == null) new GameLoader(cl);
        for (var e : counts.entrySet()) {
            try {
                Class.forName(e.getKey().replace('/', '.'), false, loader).getDeclaredMethods(); // defined and linked
                if (WOVEN.containsKey(e.getKey())) throw new LinkageError("loaded before its woven version was made");
                applied += e.getValue();
            } catch (LinkageError | ClassNotFoundException failed) {
                NOT_APPLIED.add(e.getKey() + " (" + failed + ")");
                System.out.println("mixins: " + e.getKey() + " did not take its woven version: " + failed);
            }
        }
        return loader;
    }

    static void loaderMade(GameLoader made) { if (loader == null) loader = made; }

    /** The woven bytes of a class (internal name), handed out once, or null; GameLoader asks before it defines a class. */
    static byte[] woven(String name) {
        if (!woven) {
            try {
                weave();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return WOVEN.remove(name);
    }

    /** Mixin interfaces whose static accessors were given their bodies. */
    private static final List<ClassNode> REWRITTEN = new ArrayList<>();

    private static byte[] write(ClassLoader cl, ClassNode node) {
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
            @Override protected String getCommonSuperClass(String a, String b) { return common(cl, a, b); }
        };
        node.accept(cw);
        return cw.toByteArray();
    }

    /** The nearest shared superclass, read from the class files (nothing is loaded). */
    private static String common(ClassLoader cl, String a, String b) {
        List<String> up = new ArrayList<>();
        for (String c = a; c != null; c = superOf(cl, c)) up.add(c);
        for (String c = b; c != null; c = superOf(cl, c)) if (up.contains(c)) return c;
        return "java/lang/Object";
    }

    private static String superOf(ClassLoader cl, String name) {
        try {
            ClassNode n = read(cl, name);
            return n == null || (n.access & Opcodes.ACC_INTERFACE) != 0 ? null : n.superName;
        } catch (Exception e) {
            return null;
        }
    }

    private static JsonObject json(URL url) throws Exception {
        try (InputStream in = url.openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static ClassNode read(ClassLoader cl, String name) throws Exception {
        try (InputStream in = cl.getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) return null;
            byte[] bytes = in.readAllBytes();
            if (bytes.length == 0) throw new IllegalStateException("empty class file " + cl.getResource(name.replace('.', '/') + ".class"));
            ClassNode node = new ClassNode();
            new ClassReader(bytes).accept(node, 0);
            return node;
        }
    }

    private static String simple(ClassNode c) { return c.name.substring(c.name.lastIndexOf('/') + 1); }

    private static Object value(AnnotationNode a, String key) {
        if (a.values != null) for (int i = 0; i < a.values.size(); i += 2) if (a.values.get(i).equals(key)) return a.values.get(i + 1);
        return null;
    }

    private static List<AnnotationNode> annotations(List<AnnotationNode> a, List<AnnotationNode> b) {
        List<AnnotationNode> all = new ArrayList<>();
        if (a != null) all.addAll(a);
        if (b != null) all.addAll(b);
        return all;
    }

    private static AnnotationNode annotation(List<AnnotationNode> all, String simpleName) {
        for (AnnotationNode a : all) if (a.desc.endsWith("/" + simpleName + ";")) return a;
        return null;
    }

    private static List<String> targets(ClassNode mixin) {
        List<String> out = new ArrayList<>();
        AnnotationNode m = annotation(annotations(mixin.invisibleAnnotations, mixin.visibleAnnotations), "Mixin");
        if (m == null) return out;
        if (value(m, "value") instanceof List<?> types) for (Object t : types) out.add(((Type) t).getInternalName());
        if (value(m, "targets") instanceof List<?> names) for (Object t : names) out.add(((String) t).replace('.', '/'));
        return out;
    }

    private static void apply(ClassNode target, ClassNode mixin) {
        boolean accessor = (mixin.access & Opcodes.ACC_INTERFACE) != 0;
        List<Inject> injects = new ArrayList<>();
        for (MethodNode m : mixin.methods) {
            List<AnnotationNode> all = annotations(m.invisibleAnnotations, m.visibleAnnotations);
            AnnotationNode inject = annotation(all, "Inject");
            if (inject == null) {
                for (AnnotationNode a : all) {
                    String kind = a.desc.substring(a.desc.lastIndexOf('/') + 1, a.desc.length() - 1);
                    if (!List.of("Shadow", "Unique", "Accessor", "Invoker", "Mutable", "Final", "Override", "Overwrite", "Environment").contains(kind)) {
                        NOT_APPLIED.add(simple(mixin) + "." + m.name + " (" + kind + ")");
                    }
                }
                continue;
            }
            String at = value(inject, "at") instanceof List<?> ats && ats.size() == 1 ? (String) value((AnnotationNode) ats.get(0), "value") : null;
            if (!"HEAD".equals(at) && !"TAIL".equals(at) && !"RETURN".equals(at)) {
                NOT_APPLIED.add(simple(mixin) + "." + m.name + " (Inject " + at + ")");
                continue;
            }
            for (Object method : (List<?>) value(inject, "method")) {
                String s = (String) method;
                int p = s.indexOf('(');
                injects.add(new Inject(mixin, m, p < 0 ? s : s.substring(0, p), p < 0 ? null : s.substring(p),
                        at, Boolean.TRUE.equals(value(inject, "cancellable"))));
            }
        }
        if (accessor) {
            accessors(target, mixin);
            return;
        }
        List<Inject> placed = new ArrayList<>();
        for (Inject i : injects) {
            MethodNode into = null;
            for (MethodNode m : target.methods) {
                if (m.name.equals(i.targetMethod) && (i.targetDesc == null || m.desc.equals(i.targetDesc))) into = m;
            }
            if (into == null) NOT_APPLIED.add(simple(mixin) + "." + i.method.name + ": no " + i.targetMethod + " in the stand-in");
            else placed.add(i);
        }
        if (placed.isEmpty()) return;
        copyMembers(mixin, target);
        for (Inject i : placed) {
            MethodNode into = null;
            for (MethodNode m : target.methods) {
                if (m.name.equals(i.targetMethod) && (i.targetDesc == null || m.desc.equals(i.targetDesc))) into = m;
            }
            inject(target, into, i);
            applied++;
        }
    }

    /** The mixin's own fields (with their initial values) and methods go into the target; calls to it point there. */
    private static void copyMembers(ClassNode mixin, ClassNode target) {
        for (String i : mixin.interfaces) if (!target.interfaces.contains(i)) target.interfaces.add(i);
        for (FieldNode f : mixin.fields) {
            if (annotation(annotations(f.invisibleAnnotations, f.visibleAnnotations), "Shadow") != null) continue;
            if (target.fields.stream().noneMatch(t -> t.name.equals(f.name))) target.fields.add(new FieldNode(f.access, f.name, f.desc, f.signature, f.value));
        }
        for (MethodNode m : mixin.methods) {
            if (m.name.equals("<init>") || (m.access & Opcodes.ACC_ABSTRACT) != 0
                    || annotation(annotations(m.invisibleAnnotations, m.visibleAnnotations), "Shadow") != null) continue;
            // If the target already has a method with the mixin method's name and descriptor, the
            // mixin's copy is skipped and the target keeps its own body. The real Mixin puts the
            // mixin's method over the target's one and logs a missing @Overwrite for it.
            if (!m.name.equals("<clinit>") && target.methods.stream().anyMatch(t -> t.name.equals(m.name) && t.desc.equals(m.desc))) continue;
            MethodNode copy = new MethodNode(m.access, m.name, m.desc, m.signature, m.exceptions.toArray(new String[0]));
            m.accept(copy);
            copy.invisibleAnnotations = null;
            copy.desc = Weaving.desc(copy.desc, mixin.name, target.name);
            if (copy.localVariables != null) copy.localVariables.forEach(v -> v.desc = Weaving.desc(v.desc, mixin.name, target.name));
            Weaving.remap(copy.instructions, mixin.name, target.name);
            if (m.name.equals("<clinit>")) {
                MethodNode clinit = target.methods.stream().filter(t -> t.name.equals("<clinit>")).findFirst().orElse(null);
                if (clinit != null) {
                    for (AbstractInsnNode n : clinit.instructions.toArray()) if (n.getOpcode() == Opcodes.RETURN) clinit.instructions.remove(n);
                    clinit.instructions.add(copy.instructions);
                    clinit.maxStack = Math.max(clinit.maxStack, copy.maxStack);
                    clinit.maxLocals = Math.max(clinit.maxLocals, copy.maxLocals);
                    continue;
                }
            }
            target.methods.add(copy);
        }
        Weaving.copyInitializers(mixin, target);
    }

    /** The accessor interface on the target, each method reading or writing its field or calling its method. */
    private static void accessors(ClassNode target, ClassNode mixin) {
        boolean any = false;
        for (MethodNode m : mixin.methods) {
            List<AnnotationNode> all = annotations(m.invisibleAnnotations, m.visibleAnnotations);
            AnnotationNode acc = annotation(all, "Accessor"), inv = annotation(all, "Invoker");
            if (acc == null && inv == null) continue;
            // The target member's name comes only from the annotation's value. With no value the
            // name is null, no field or method matches, and the part is listed as not applied. The
            // real Mixin instead infers the name from the accessor or invoker method's own name,
            // such as getX, setX, isX, callX or invokeX.
            String name = (String) value(acc != null ? acc : inv, "value");
            boolean isStatic = (m.access & Opcodes.ACC_STATIC) != 0;
            Type[] args = Type.getArgumentTypes(m.desc);
            Type ret = Type.getReturnType(m.desc);
            MethodNode impl = new MethodNode(Opcodes.ACC_PUBLIC | (isStatic ? Opcodes.ACC_STATIC : 0), m.name, m.desc, null, null);
            InsnList l = impl.instructions;
            if (acc != null) {
                boolean getter = args.length == 0;
                String desc = (getter ? ret : args[0]).getDescriptor();
                FieldNode field = target.fields.stream().filter(f -> f.name.equals(name) && f.desc.equals(desc)).findFirst().orElse(null);
                if (field == null) {
                    NOT_APPLIED.add(simple(mixin) + "." + m.name + ": no field " + name + " in the stand-in");
                    continue;
                }
                boolean fieldStatic = (field.access & Opcodes.ACC_STATIC) != 0;
                if (!fieldStatic) l.add(new VarInsnNode(Opcodes.ALOAD, 0));
                if (getter) {
                    l.add(new FieldInsnNode(fieldStatic ? Opcodes.GETSTATIC : Opcodes.GETFIELD, target.name, name, desc));
                    l.add(new InsnNode(ret.getOpcode(Opcodes.IRETURN)));
                } else {
                    l.add(new VarInsnNode(args[0].getOpcode(Opcodes.ILOAD), isStatic ? 0 : 1));
                    l.add(new FieldInsnNode(fieldStatic ? Opcodes.PUTSTATIC : Opcodes.PUTFIELD, target.name, name, desc));
                    l.add(new InsnNode(Opcodes.RETURN));
                }
            } else {
                MethodNode callee = target.methods.stream().filter(t -> t.name.equals(name) && t.desc.equals(m.desc)).findFirst().orElse(null);
                if (callee == null) {
                    NOT_APPLIED.add(simple(mixin) + "." + m.name + ": no method " + name + " in the stand-in");
                    continue;
                }
                boolean calleeStatic = (callee.access & Opcodes.ACC_STATIC) != 0;
                int slot = isStatic ? 0 : 1;
                if (!calleeStatic) l.add(new VarInsnNode(Opcodes.ALOAD, 0));
                for (Type a : args) {
                    l.add(new VarInsnNode(a.getOpcode(Opcodes.ILOAD), slot));
                    slot += a.getSize();
                }
                boolean itf = (target.access & Opcodes.ACC_INTERFACE) != 0;
                l.add(new MethodInsnNode(calleeStatic ? Opcodes.INVOKESTATIC : (callee.access & Opcodes.ACC_PRIVATE) != 0 ? Opcodes.INVOKESPECIAL
                        : itf ? Opcodes.INVOKEINTERFACE : Opcodes.INVOKEVIRTUAL, target.name, name, m.desc, itf));
                l.add(new InsnNode(ret.getOpcode(Opcodes.IRETURN)));
            }
            impl.maxStack = 8;
            impl.maxLocals = 8;
            if (isStatic) { // called on the mixin interface itself, as with the real Mixin: its own body does it
                m.instructions = l;
                m.tryCatchBlocks.clear();
                m.localVariables = null;
                if (!REWRITTEN.contains(mixin)) REWRITTEN.add(mixin);
            } else if (target.methods.stream().noneMatch(t -> t.name.equals(m.name) && t.desc.equals(m.desc))) {
                target.methods.add(impl);
            }
            any = true;
            applied++;
        }
        if (any && !target.interfaces.contains(mixin.name)) target.interfaces.add(mixin.name);
    }

    private static void inject(ClassNode target, MethodNode into, Inject h) {
        Type ret = Type.getReturnType(into.desc);
        boolean returnable = ret.getSort() != Type.VOID;
        if (h.at.equals("HEAD")) {
            into.instructions.insert(Weaving.call(target, into, h.method, h.cancellable, returnable, false));
        } else {
            List<AbstractInsnNode> returns = new ArrayList<>();
            for (AbstractInsnNode n : into.instructions) if (n.getOpcode() >= Opcodes.IRETURN && n.getOpcode() <= Opcodes.RETURN) returns.add(n);
            if (h.at.equals("TAIL") && !returns.isEmpty()) returns = List.of(returns.get(returns.size() - 1));
            for (AbstractInsnNode r : returns) into.instructions.insertBefore(r, Weaving.call(target, into, h.method, h.cancellable, returnable, true));
        }
        into.maxLocals += 3;
        into.maxStack += 8;
    }
}
