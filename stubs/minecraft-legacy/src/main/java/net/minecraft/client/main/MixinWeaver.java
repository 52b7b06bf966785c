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
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class MixinWeaver {
    private static final String CI = "org/spongepowered/asm/mixin/injection/callback/CallbackInfo";
    private static final String CIR = "org/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable";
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
                if (kind.equals("Inject") && value(a, "at") instanceof List<?> ats && ats.size() == 1)
                    at = (String) value((AnnotationNode) ats.get(0), "value");
                if (at == null || !(at.equals("HEAD") || at.equals("TAIL") || at.equals("RETURN"))) {
                    NOT_APPLIED.add(mixin.name.substring(mixin.name.lastIndexOf('/') + 1) + "." + m.name + " (" + kind + ")");
                    continue;
                }
                boolean cancellable = Boolean.TRUE.equals(value(a, "cancellable"));
                for (Object method : (List<?>) value(a, "method")) {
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
        for (MethodNode m : target.methods) if (m.name.equals(h.targetMethod)) into = m;
        String label = h.mixin.name.substring(h.mixin.name.lastIndexOf('/') + 1) + "." + h.method.name + " (Inject " + h.at + ")";
        if (into == null) { NOT_APPLIED.add(label + ": no " + h.targetMethod + " in the stand-in"); return; }
        copyMembers(h.mixin, target);
        MethodNode copy = new MethodNode(Opcodes.ACC_PRIVATE, h.method.name, h.method.desc, null, null);
        h.method.accept(copy);
        copy.invisibleAnnotations = null;
        remap(copy.instructions, h.mixin.name, target.name);
        if (target.methods.stream().noneMatch(m -> m.name.equals(copy.name) && m.desc.equals(copy.desc))) target.methods.add(copy);

        Type ret = Type.getReturnType(into.desc);
        boolean returnable = ret.getSort() != Type.VOID;
        if (h.at.equals("HEAD")) {
            into.instructions.insert(call(target, into, h, copy, returnable, false));
        } else {
            List<AbstractInsnNode> returns = new ArrayList<>();
            for (AbstractInsnNode n : into.instructions) if (n.getOpcode() >= Opcodes.IRETURN && n.getOpcode() <= Opcodes.RETURN) returns.add(n);
            if (h.at.equals("TAIL") && !returns.isEmpty()) returns = List.of(returns.get(returns.size() - 1));
            for (AbstractInsnNode r : returns) into.instructions.insertBefore(r, call(target, into, h, copy, returnable, true));
        }
        into.maxLocals += 2;
        applied++;
    }

    /** Copies the mixin's own fields into the target, and its field initialisers into the target's constructors. */
    private static void copyMembers(ClassNode mixin, ClassNode target) {
        if (target.fields.stream().anyMatch(f -> mixin.fields.stream().anyMatch(m -> m.name.equals(f.name)))) return;
        for (FieldNode f : mixin.fields) target.fields.add(new FieldNode(f.access, f.name, f.desc, f.signature, f.value));
        MethodNode init = mixin.methods.stream().filter(m -> m.name.equals("<init>")).findFirst().orElse(null);
        if (init == null) return;
        InsnList body = new InsnList();
        boolean afterSuper = false;
        Map<LabelNode, LabelNode> labels = new HashMap<>();
        for (AbstractInsnNode n : init.instructions) if (n instanceof LabelNode l) labels.put(l, new LabelNode());
        for (AbstractInsnNode n : init.instructions) {
            if (afterSuper && n.getOpcode() != Opcodes.RETURN && n.getType() != AbstractInsnNode.LINE && n.getType() != AbstractInsnNode.FRAME) body.add(n.clone(labels));
            if (n.getOpcode() == Opcodes.INVOKESPECIAL && ((MethodInsnNode) n).name.equals("<init>")) afterSuper = true;
        }
        remap(body, mixin.name, target.name);
        for (MethodNode ctor : target.methods) {
            if (!ctor.name.equals("<init>")) continue;
            for (AbstractInsnNode n : ctor.instructions.toArray())
                if (n.getOpcode() == Opcodes.RETURN) {
                    Map<LabelNode, LabelNode> fresh = new HashMap<>();
                    for (AbstractInsnNode b : body) if (b instanceof LabelNode l) fresh.put(l, new LabelNode());
                    InsnList copy = new InsnList();
                    for (AbstractInsnNode b : body) copy.add(b.clone(fresh));
                    ctor.instructions.insertBefore(n, copy);
                }
            ctor.maxStack += 4;
        }
    }

    private static void remap(InsnList insns, String from, String to) {
        for (AbstractInsnNode n : insns) {
            if (n instanceof FieldInsnNode f && f.owner.equals(from)) f.owner = to;
            if (n instanceof MethodInsnNode m && m.owner.equals(from)) m.owner = to;
        }
    }

    /** this.handler(args..., ci); then, if cancelled (or for a RETURN/TAIL value), return what the callback holds. */
    private static InsnList call(ClassNode target, MethodNode into, Handler h, MethodNode handler, boolean returnable, boolean atReturn) {
        InsnList l = new InsnList();
        Type ret = Type.getReturnType(into.desc);
        int valueLocal = into.maxLocals, ciLocal = into.maxLocals + 1;
        if (ret.getSize() == 2) ciLocal++;
        if (atReturn && returnable) l.add(new VarInsnNode(ret.getOpcode(Opcodes.ISTORE), valueLocal));
        String ciType = returnable ? CIR : CI;
        l.add(new TypeInsnNode(Opcodes.NEW, ciType));
        l.add(new InsnNode(Opcodes.DUP));
        l.add(new LdcInsnNode(into.name));
        l.add(new InsnNode(h.cancellable ? Opcodes.ICONST_1 : Opcodes.ICONST_0));
        if (atReturn && returnable) {
            l.add(new VarInsnNode(ret.getOpcode(Opcodes.ILOAD), valueLocal));
            box(l, ret);
            l.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, ciType, "<init>", "(Ljava/lang/String;ZLjava/lang/Object;)V"));
        } else {
            l.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, ciType, "<init>", "(Ljava/lang/String;Z)V"));
        }
        l.add(new VarInsnNode(Opcodes.ASTORE, ciLocal));
        l.add(new VarInsnNode(Opcodes.ALOAD, 0));
        Type[] args = Type.getArgumentTypes(into.desc);
        int handlerArgs = Type.getArgumentTypes(handler.desc).length - 1, slot = 1;
        for (int i = 0; i < args.length; i++) {
            if (i < handlerArgs) l.add(new VarInsnNode(args[i].getOpcode(Opcodes.ILOAD), slot));
            slot += args[i].getSize();
        }
        l.add(new VarInsnNode(Opcodes.ALOAD, ciLocal));
        l.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, target.name, handler.name, handler.desc));
        if (atReturn && returnable) {
            l.add(new VarInsnNode(Opcodes.ALOAD, ciLocal));
            l.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, CIR, "getReturnValue", "()Ljava/lang/Object;"));
            unbox(l, ret);
        } else if (h.cancellable) {
            LabelNode go = new LabelNode();
            l.add(new VarInsnNode(Opcodes.ALOAD, ciLocal));
            l.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, CI, "isCancelled", "()Z"));
            l.add(new JumpInsnNode(Opcodes.IFEQ, go));
            if (returnable) {
                l.add(new VarInsnNode(Opcodes.ALOAD, ciLocal));
                l.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, CIR, "getReturnValue", "()Ljava/lang/Object;"));
                unbox(l, ret);
                l.add(new InsnNode(ret.getOpcode(Opcodes.IRETURN)));
            } else {
                l.add(new InsnNode(Opcodes.RETURN));
            }
            l.add(go);
        }
        return l;
    }

    private static final Map<Integer, String[]> BOXES = Map.of(
            Type.BOOLEAN, new String[]{"java/lang/Boolean", "booleanValue"}, Type.INT, new String[]{"java/lang/Integer", "intValue"},
            Type.FLOAT, new String[]{"java/lang/Float", "floatValue"}, Type.DOUBLE, new String[]{"java/lang/Double", "doubleValue"},
            Type.LONG, new String[]{"java/lang/Long", "longValue"});

    private static void box(InsnList l, Type t) {
        String[] b = BOXES.get(t.getSort());
        if (b != null) l.add(new MethodInsnNode(Opcodes.INVOKESTATIC, b[0], "valueOf", "(" + t.getDescriptor() + ")L" + b[0] + ";"));
    }

    private static void unbox(InsnList l, Type t) {
        String[] b = BOXES.get(t.getSort());
        if (b == null) {
            l.add(new TypeInsnNode(Opcodes.CHECKCAST, t.getInternalName()));
        } else {
            l.add(new TypeInsnNode(Opcodes.CHECKCAST, b[0]));
            l.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, b[0], b[1], "()" + t.getDescriptor()));
        }
    }
}
