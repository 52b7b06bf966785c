/*
 * Holds first-person offsets, scale and rotations for each item type, plus a separate off-hand
 * set, and hands render code a float transform through the static transform and armOffset calls.
 * Those calls read the single instance that the constructor registers. typeOf sorts a stack into
 * one of the TYPES indices by its id path, and a type without its own profile falls back to index
 * 0. The config sliders edit whichever type 'editing' names, copying index 0 on the first write.
 * extraState saves only owned profiles, and restoreExtraState reads them back.
 */
package net.bravovan.velo.client.modules.pvp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.bravovan.velo.client.pvp.PvpCompat;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Item Position - move, rotate and resize held items and the hand in the first
 * person: one global adjustment, or a different one per item type (swords, axes,
 * blocks, food, ...). Purely local rendering.
 */
@Environment(EnvType.CLIENT)
public final class ItemPositionModule extends AbstractModule implements Configurable {

    /**
     * Index order matters: typeOf returns these positions (1 empty hand, 2 swords ... 13 other
     * items), pos and own are sized by the list, and saved state stores the indices, so reordering
     * or inserting entries changes what saved profiles map to.
     */
    public static final List<String> TYPES = List.of(
            "All Items", "Empty Hand", "Swords", "Axes", "Maces", "Pickaxes & Tools",
            "Bows & Crossbows", "Tridents & Spears", "Shields", "Totems", "Blocks",
            "Food & Potions", "Pearls & Throwables", "Other Items");

    /**
     * Set by the constructor so the static render-side methods can reach the live settings; while
     * it is null they behave as if the module is off.
     */
    private static ItemPositionModule instance;
    /** [type] = {x, y, z, scale, pitch(tilt), yaw(turn), roll} */
    private final double[][] pos = new double[TYPES.size()][];
    /**
     * own[i] true means pos[i] is used; otherwise type i renders and edits through pos[0]. No code
     * path ever sets own[0] to false.
     */
    private final boolean[] own = new boolean[TYPES.size()];
    /**
     * Name of the type the config sliders act on; editIndex turns it back into an index.
     */
    private String editing = TYPES.get(0);
    /**
     * When true the off-hand uses the main-hand profile in full, and the off* fields below are
     * ignored.
     */
    private boolean mirrorOffhand = true;
    // separate off-hand adjustment, used when Mirror is off
    private double offX, offY, offZ;
    private double offScale = 1;
    /**
     * Subtracted from y only for shield stacks, in either hand, after the profile or off-hand y
     * has been chosen.
     */
    private double shieldLower;
    private boolean swapHands;

    public ItemPositionModule() {
        super("item-position", "Item Position",
                "Move, rotate and resize your held items and hand in first person - for all items or per item type.",
                ModuleCategory.PVP, SafetyTag.COSMETIC_ONLY, false);
        // Each type starts at the identity {0,0,0, scale 1, 0,0,0}, and every row gets its own
        // array, so a write to one type never reaches another.
        for (int i = 0; i < pos.length; i++) pos[i] = new double[]{0, 0, 0, 1, 0, 0, 0};
        // Index 0 is the global profile that every unowned type falls back to.
        own[0] = true;
        instance = this;
    }

    public static boolean swapHands() {
        ItemPositionModule m = instance;
        // False when no instance exists or the module is disabled, so a swap needs both the module
        // on and the toggle set.
        return m != null && m.isEnabled() && m.swapHands;
    }

    /**
     * Maps an arm/hand enum constant to the next constant of its enum (the other
     * side for a two-value enum) while the visual hand swap is active.
     */
    public static <E extends Enum<E>> E arm(E real) {
        if (!swapHands()) return real;
        E[] values = real.getDeclaringClass().getEnumConstants();
        // The modulo wraps the last constant to the first; for a two-value enum, ordinal 0 gives 1
        // and ordinal 1 gives 2 % 2 = 0.
        return values[(real.ordinal() + 1) % values.length];
    }

    /** Item type index for a stack (non-stack or empty hand -> 1). */
    static int typeOf(Object stack) {
        // Anything that is not a class_1799, including null, or one whose method_7960 is true,
        // counts as the empty hand (1).
        if (!(stack instanceof class_1799 item) || item.method_7960()) return 1;
        String id = PvpCompat.itemId(item);
        // Drops the namespace before the first ':'; with no colon, indexOf gives -1 and the whole
        // id is kept.
        String path = id.substring(id.indexOf(':') + 1);
        // The first match wins, e.g. 'minecraft:diamond_sword' gives the path 'diamond_sword' and
        // so 2. The '_axe' test below does not catch 'diamond_pickaxe', because the character
        // before 'axe' there is 'k'.
        if (path.endsWith("_sword")) return 2;
        if (path.endsWith("_axe")) return 3;
        if (path.equals("mace")) return 4;
        if (path.endsWith("_pickaxe") || path.endsWith("_shovel") || path.endsWith("_hoe")
                || path.equals("shears") || path.equals("flint_and_steel") || path.equals("fishing_rod")
                || path.equals("brush")) return 5;
        if (path.equals("bow") || path.equals("crossbow")) return 6;
        if (path.equals("trident") || path.endsWith("_spear")) return 7;
        if (PvpCompat.isShield(item)) return 8;
        if (path.equals("totem_of_undying")) return 9;
        // Checked before the block and food tests, so these throwables land in 12 even if they
        // would pass those tests. '_egg' names count unless they end in 'spawn_egg'.
        if (path.equals("ender_pearl") || path.equals("snowball") || path.equals("egg")
                || (path.endsWith("_egg") && !path.endsWith("spawn_egg")) || path.equals("wind_charge")
                || path.endsWith("splash_potion") || path.endsWith("lingering_potion")
                || path.equals("experience_bottle")) return 12;
        if (PvpCompat.isBlockItem(item)) return 10;
        // A plain 'potion' lands here, since splash and lingering potions were already taken at
        // the throwables test.
        if (PvpCompat.food(item) != null || path.equals("potion") || path.equals("milk_bucket")
                || path.equals("honey_bottle")) return 11;
        return 13;
    }

    private double[] profileFor(Object stack) {
        int t = typeOf(stack);
        // Uses the global profile when the stack's type has no profile of its own.
        return own[t] ? pos[t] : pos[0];
    }

    /** Rendering transform for an arm, or null when nothing should change. */
    public static float[] transform(boolean mainHand, Object stack) {
        ItemPositionModule m = instance;
        if (m == null || !m.isEnabled()) return null;
        double[] p = m.profileFor(stack);
        // The off* values apply only to the off-hand with mirroring off. For example,
        // mainHand=false with mirror off takes offX/offY/offZ/offScale and zero rotation.
        boolean useMain = mainHand || m.mirrorOffhand;
        float x = (float) (useMain ? p[0] : m.offX);
        float y = (float) (useMain ? p[1] : m.offY);
        float z = (float) (useMain ? p[2] : m.offZ);
        float scale = (float) (useMain ? p[3] : m.offScale);
        // The off-hand path has no angle settings, so its rotations are 0.
        float rx = useMain ? (float) p[4] : 0;
        float ry = useMain ? (float) p[5] : 0;
        float rz = useMain ? (float) p[6] : 0;
        // Example: a profile y of 0.2 with shieldLower 0.3 gives y = -0.1.
        if (stack instanceof class_1799 itemStack && PvpCompat.isShield(itemStack)) y -= (float) m.shieldLower;
        // An all-identity result becomes null so callers can skip transforming entirely.
        if (x == 0 && y == 0 && z == 0 && scale == 1 && rx == 0 && ry == 0 && rz == 0) return null;
        return new float[]{x, y, z, scale, rx, ry, rz};
    }

    /** Arm position offset only (empty-hand path), or null. */
    public static float[] armOffset(boolean mainHand) {
        // A null stack makes typeOf pick the Empty Hand profile (1), and the shield lowering never
        // applies.
        float[] t = transform(mainHand, null);
        // Keeps only x, y and z, and returns null when all three are zero even if scale or angles
        // are set.
        return t == null || (t[0] == 0 && t[1] == 0 && t[2] == 0) ? null : new float[]{t[0], t[1], t[2]};
    }

    /**
     * An unknown name gives indexOf -1, which is clamped to the global profile 0.
     */
    private int editIndex() { return Math.max(0, TYPES.indexOf(editing)); }

    private double get(int k) {
        int i = editIndex();
        // Reads through to pos[0] when the edited type is not owned, so sliders show the values
        // that type actually renders with.
        return (own[i] ? pos[i] : pos[0])[k];
    }

    private void set(int k, double v) {
        int i = editIndex();
        // Copy-on-write: the first edit of an unowned type clones the global row, so the other six
        // fields keep the values the type was rendering with and pos[0] stays unchanged.
        if (!own[i]) { pos[i] = pos[0].clone(); own[i] = true; }
        pos[i][k] = v;
    }

    private ConfigField offset(String label, int k) {
        // Stores values rounded to hundredths, e.g. 0.347 becomes round(34.7) = 35, stored as 0.35
        // and shown as '+0.35'.
        return new ConfigField.SliderField(label, -1.5, 1.5, () -> get(k),
                v -> set(k, Math.round(v * 100) / 100.0), v -> String.format(Locale.ROOT, "%+.2f", v));
    }

    private ConfigField angle(String label, int k) {
        // Angles are stored as whole degrees, e.g. 12.6 becomes 13.
        return new ConfigField.SliderField(label, -180, 180, () -> get(k),
                v -> set(k, Math.round(v)), v -> Math.round(v) + "°");
    }

    private static ConfigField offOffset(String label,
                                         DoubleSupplier get, DoubleConsumer set) {
        // Off-hand sliders write straight into their fields, with no per-type copy-on-write.
        return new ConfigField.SliderField(label, -1.5, 1.5, get,
                v -> set.accept(Math.round(v * 100) / 100.0),
                v -> String.format(Locale.ROOT, "%+.2f", v));
    }

    @Override
    public List<ConfigField> configFields() {
        List<ConfigField> fields = new ArrayList<>();
        fields.add(new ConfigField.HeaderField("Hands"));
        fields.add(new ConfigField.ToggleField("Swap Main & Off Hand (Visual)", () -> swapHands, v -> swapHands = v));
        fields.add(new ConfigField.HeaderField("Main Hand"));
        fields.add(new ConfigField.ChoiceField("Edit Item Type", TYPES, () -> editing, v -> editing = v));
        fields.add(new ConfigField.ToggleField("Own Position For This Type", () -> own[editIndex()], v -> {
            int i = editIndex();
            // The global type cannot be switched off.
            if (i == 0) return;
            // Switching off keeps pos[i] but stops reading it; switching back on copies the global
            // row over it again.
            if (v && !own[i]) pos[i] = pos[0].clone();
            own[i] = v;
        }));
        fields.add(offset("X (Left / Right)", 0));
        fields.add(offset("Y (Down / Up)", 1));
        fields.add(offset("Z (Closer / Further)", 2));
        fields.add(new ConfigField.SliderField("Scale", 0.1, 3.0, () -> get(3),
                v -> set(3, Math.round(v * 100) / 100.0), v -> String.format(Locale.ROOT, "%.2fx", v)));
        fields.add(angle("Tilt (X)", 4));
        fields.add(angle("Turn (Y)", 5));
        fields.add(angle("Roll (Z)", 6));
        fields.add(new ConfigField.ActionButtonField("Reset This Type", () -> {
            int i = editIndex();
            pos[i] = new double[]{0, 0, 0, 1, 0, 0, 0};
            // Puts the row back to identity; other types also lose ownership and follow the global
            // profile again, while index 0 stays owned.
            own[i] = (i == 0);
        }));
        fields.add(new ConfigField.HeaderField("Off Hand"));
        fields.add(new ConfigField.ToggleField("Mirror Main Hand", () -> mirrorOffhand, v -> mirrorOffhand = v));
        fields.add(offOffset("Off Hand X", () -> offX, v -> offX = v));
        fields.add(offOffset("Off Hand Y", () -> offY, v -> offY = v));
        fields.add(offOffset("Off Hand Z", () -> offZ, v -> offZ = v));
        fields.add(new ConfigField.SliderField("Off Hand Scale", 0.1, 3.0, () -> offScale,
                v -> offScale = Math.round(v * 100) / 100.0,
                v -> String.format(Locale.ROOT, "%.2fx", v)));
        fields.add(new ConfigField.HeaderField("Shield"));
        fields.add(new ConfigField.SliderField("Lower Shield", 0.0, 0.8, () -> shieldLower,
                v -> shieldLower = Math.round(v * 100) / 100.0, v -> String.format(Locale.ROOT, "%.2f", v)));
        return fields;
    }

    @Override
    public String extraState() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pos.length; i++) {
            if (own[i]) {
                sb.append(i).append(':');
                // Each owned type becomes 'i:x,y,z,scale,pitch,yaw,roll;', e.g.
                // '2:0.1,0.0,0.0,1.0,0.0,0.0,0.0;'. Off-hand, mirror, shield and swap settings are
                // not written here.
                for (int k = 0; k < 7; k++) sb.append(k == 0 ? "" : ",").append(pos[i][k]);
                sb.append(';');
            }
        }
        return sb.toString();
    }

    @Override
    public void restoreExtraState(String state) {
        // Only the edited type is reset. Rows and ownership flags that the string does not mention
        // keep their current values.
        editing = TYPES.get(0);
        for (String part : state.split(";")) {
            try {
                int colon = part.indexOf(':');
                if (colon < 0) continue;
                // A malformed number throws NumberFormatException and skips just that part, as do
                // indices out of range or a value count other than 7.
                int i = Integer.parseInt(part.substring(0, colon));
                String[] v = part.substring(colon + 1).split(",");
                if (i < 0 || i >= pos.length || v.length != 7) continue;
                for (int k = 0; k < 7; k++) pos[i][k] = Double.parseDouble(v[k]);
                own[i] = true;
            } catch (NumberFormatException ignored) { }
        }
    }
}
