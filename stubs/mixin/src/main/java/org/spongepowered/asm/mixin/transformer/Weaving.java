// Stand-in for the Mixin transformer's injection code, shared by the two launchers' weavers (the modern and the
// 1.8.9 stand-in game): the call a HEAD/TAIL/RETURN @Inject handler becomes, the mixin's field initialisers copied
// into the target's constructors, and the renaming of the mixin class to its target in copied code.
package org.spongepowered.asm.mixin.transformer;

import java.util.HashMap;
import java.util.Map;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Builds, with ASM tree nodes, the bytecode an injected callback becomes and merges a mixin's
 * constructor code into its target. copyInitializers clones the instructions that follow the mixin
 * constructor's super() call, renames the mixin class to the target through remap, and inserts a
 * copy with fresh labels before each RETURN of every target constructor. call creates a
 * CallbackInfo or CallbackInfoReturnable in a local slot past into.maxLocals. It then loads as
 * many of the target method's leading arguments as the handler takes besides the callback, and
 * invokes the handler. Afterwards it either reads the callback's return value back, unboxed, or
 * returns early when the callback is cancelled. box and unbox move primitive return types through
 * their wrapper classes.
 */
public final class Weaving {
    private static final String CI = "org/spongepowered/asm/mixin/injection/callback/CallbackInfo";
    private static final String CIR = "org/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable";

    private Weaving() {}

    /** The mixin's field initialisers (its constructor after super()) go before every return of the target's constructors. */
    public static void copyInitializers(ClassNode mixin, ClassNode target) {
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
            for (AbstractInsnNode n : ctor.instructions.toArray()) {
                if (n.getOpcode() != Opcodes.RETURN) continue;
                Map<LabelNode, LabelNode> fresh = new HashMap<>();
                for (AbstractInsnNode b : body) if (b instanceof LabelNode l) fresh.put(l, new LabelNode());
                InsnList copy = new InsnList();
                for (AbstractInsnNode b : body) copy.add(b.clone(fresh));
                ctor.instructions.insertBefore(n, copy);
            }
            ctor.maxStack += 4;
        }
    }

    /** Every use of the mixin class in the code (owners, descriptors, lambdas) now names the target. */
    public static void remap(InsnList insns, String from, String to) {
        for (AbstractInsnNode n : insns) {
            if (n instanceof FieldInsnNode f) {
                if (f.owner.equals(from)) f.owner = to;
                f.desc = desc(f.desc, from, to);
            } else if (n instanceof MethodInsnNode m) {
                if (m.owner.equals(from)) m.owner = to;
                m.desc = desc(m.desc, from, to);
            } else if (n instanceof TypeInsnNode t) {
                if (t.desc.equals(from)) t.desc = to; else t.desc = desc(t.desc, from, to);
            } else if (n instanceof LdcInsnNode c && c.cst instanceof Type t) {
                c.cst = type(t, from, to);
            } else if (n instanceof InvokeDynamicInsnNode d) {
                d.desc = desc(d.desc, from, to);
                for (int i = 0; i < d.bsmArgs.length; i++) {
                    if (d.bsmArgs[i] instanceof Handle h) {
                        d.bsmArgs[i] = new Handle(h.getTag(), h.getOwner().equals(from) ? to : h.getOwner(), h.getName(),
                                desc(h.getDesc(), from, to), h.isInterface());
                    } else if (d.bsmArgs[i] instanceof Type t) {
                        d.bsmArgs[i] = type(t, from, to);
                    }
                }
            }
        }
    }

    public static String desc(String desc, String from, String to) { return desc.replace("L" + from + ";", "L" + to + ";"); }

    private static Type type(Type t, String from, String to) {
        return t.getSort() == Type.OBJECT && t.getInternalName().equals(from) ? Type.getObjectType(to) : Type.getType(desc(t.getDescriptor(), from, to));
    }

    /** handler(args..., ci); then, if cancelled (or at a return with a value), return what the callback holds. */
    public static InsnList call(ClassNode target, MethodNode into, MethodNode handler, boolean cancellable, boolean returnable, boolean atReturn) {
        InsnList l = new InsnList();
        Type ret = Type.getReturnType(into.desc);
        boolean isStatic = (into.access & Opcodes.ACC_STATIC) != 0;
        int valueLocal = into.maxLocals, ciLocal = into.maxLocals + (ret.getSize() == 2 ? 2 : 1);
        if (atReturn && returnable) l.add(new VarInsnNode(ret.getOpcode(Opcodes.ISTORE), valueLocal));
        String ciType = returnable ? CIR : CI;
        l.add(new TypeInsnNode(Opcodes.NEW, ciType));
        l.add(new InsnNode(Opcodes.DUP));
        l.add(new LdcInsnNode(into.name));
        l.add(new InsnNode(cancellable ? Opcodes.ICONST_1 : Opcodes.ICONST_0));
        if (atReturn && returnable) {
            l.add(new VarInsnNode(ret.getOpcode(Opcodes.ILOAD), valueLocal));
            box(l, ret);
            l.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, ciType, "<init>", "(Ljava/lang/String;ZLjava/lang/Object;)V"));
        } else {
            l.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, ciType, "<init>", "(Ljava/lang/String;Z)V"));
        }
        l.add(new VarInsnNode(Opcodes.ASTORE, ciLocal));
        boolean handlerStatic = (handler.access & Opcodes.ACC_STATIC) != 0;
        if (!handlerStatic) l.add(new VarInsnNode(Opcodes.ALOAD, 0));
        Type[] args = Type.getArgumentTypes(into.desc);
        int handlerArgs = Type.getArgumentTypes(handler.desc).length - 1, slot = isStatic ? 0 : 1;
        for (int i = 0; i < args.length; i++) {
            if (i < handlerArgs) l.add(new VarInsnNode(args[i].getOpcode(Opcodes.ILOAD), slot));
            slot += args[i].getSize();
        }
        l.add(new VarInsnNode(Opcodes.ALOAD, ciLocal));
        boolean itf = (target.access & Opcodes.ACC_INTERFACE) != 0;
        l.add(new MethodInsnNode(handlerStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL, target.name, handler.name, handler.desc, itf));
        if (atReturn && returnable) {
            l.add(new VarInsnNode(Opcodes.ALOAD, ciLocal));
            l.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, CIR, "getReturnValue", "()Ljava/lang/Object;"));
            unbox(l, ret);
        } else if (cancellable) {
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
            Type.BOOLEAN, new String[] {"java/lang/Boolean", "booleanValue"}, Type.INT, new String[] {"java/lang/Integer", "intValue"},
            Type.FLOAT, new String[] {"java/lang/Float", "floatValue"}, Type.DOUBLE, new String[] {"java/lang/Double", "doubleValue"},
            Type.LONG, new String[] {"java/lang/Long", "longValue"}, Type.SHORT, new String[] {"java/lang/Short", "shortValue"},
            Type.BYTE, new String[] {"java/lang/Byte", "byteValue"}, Type.CHAR, new String[] {"java/lang/Character", "charValue"});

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
