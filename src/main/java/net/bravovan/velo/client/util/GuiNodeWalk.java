/*
 * Resolves VarHandles once, at class initialisation, onto private fields of the GUI render state's
 * node class: its up and parent links and its four element lists. It also resolves the render
 * state's current-node field. The other methods are thin untyped wrappers over those handles.
 * Callers must check READY first, because after a failed lookup some handles are null and calling
 * a wrapper would throw. Handles found before a failure are still stored, yet READY remains false.
 */
package net.bravovan.velo.client.util;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Reflective access to the fields of {@code GuiRenderState.Node} and to
 * {@code GuiRenderState}'s current node, through {@code VarHandle}s.
 *
 * <p>Field names are the deobfuscated names of the current mapping; if one is
 * missing, {@link #READY} stays false.
 */
@Environment(EnvType.CLIENT)
public final class GuiNodeWalk {

    /**
     * UP and PARENT are typed as the node class, since they link nodes to nodes.
     */
    private static final VarHandle UP;
    private static final VarHandle PARENT;
    private static final VarHandle ELEMENTS;
    private static final VarHandle ITEMS;
    private static final VarHandle TEXTS;
    private static final VarHandle PICTURES;
    private static final VarHandle CURRENT;

    /** The field handles resolved and {@code velo.noGuiNodeWalk} is not set. */
    public static final boolean READY;

    static {
        VarHandle up = null;
        VarHandle parent = null;
        VarHandle elements = null;
        VarHandle items = null;
        VarHandle texts = null;
        VarHandle pictures = null;
        VarHandle current = null;
        // Becomes true only after every lookup succeeds and the `velo.noGuiNodeWalk` property is
        // not "true".
        boolean ready = false;
        try {
            ClassLoader loader = GuiNodeWalk.class.getClassLoader();
            // Passing false means the class is located without running its static initialiser.
            Class<?> state = Class.forName("net.minecraft.client.renderer.state.gui.GuiRenderState",
                    false, loader);
            Class<?> node = Class.forName("net.minecraft.client.renderer.state.gui.GuiRenderState$Node",
                    false, loader);
            // A private lookup is needed to reach the node's non-public fields.
            MethodHandles.Lookup nodes = MethodHandles.privateLookupIn(node,
                    MethodHandles.lookup());
            up = nodes.findVarHandle(node, "up", node);
            parent = nodes.findVarHandle(node, "parent", node);
            elements = nodes.findVarHandle(node, "elementStates", List.class);
            items = nodes.findVarHandle(node, "itemStates", List.class);
            texts = nodes.findVarHandle(node, "textStates", List.class);
            pictures = nodes.findVarHandle(node, "picturesInPictureStates", List.class);
            current = MethodHandles.privateLookupIn(state, MethodHandles.lookup())
                    .findVarHandle(state, "current", node);
            ready = !Boolean.getBoolean("velo.noGuiNodeWalk");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // A missing class or field leaves READY false.
        }
        // Static finals may be assigned only once, so values gathered in locals are copied here
        // after both the success and the failure paths.
        UP = up;
        PARENT = parent;
        ELEMENTS = elements;
        ITEMS = items;
        TEXTS = texts;
        PICTURES = pictures;
        CURRENT = current;
        READY = ready;
    }

    private GuiNodeWalk() {
    }

    /**
     * Returns the raw field value. The caller works with it as Object or casts it.
     */
    public static Object up(Object node) {
        return UP.get(node);
    }

    public static Object parent(Object node) {
        return PARENT.get(node);
    }

    public static List<?> elements(Object node) {
        return (List<?>) ELEMENTS.get(node);
    }

    public static List<?> items(Object node) {
        return (List<?>) ITEMS.get(node);
    }

    public static List<?> texts(Object node) {
        return (List<?>) TEXTS.get(node);
    }

    public static List<?> pictures(Object node) {
        return (List<?>) PICTURES.get(node);
    }

    /**
     * Overwrites the state's current node with a plain write; node should be an instance of the
     * node class, or the handle throws.
     */
    public static void setCurrent(Object state, Object node) {
        CURRENT.set(state, node);
    }
}
