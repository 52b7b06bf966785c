// Stand-in for the host game's net.minecraft.class_1309: only what the client code names; no game logic.
package net.minecraft;

public abstract class class_1309 extends class_1297 {
    /** The main arm and whether the hand is swinging: stored. */
    public class_1306 mainArm = class_1306.field_6183;
    /** handSwinging */
    public boolean field_6252;

    /** getMainArm() */
    public class_1306 method_6068() { return mainArm; }
    /** Armour points: stored, set by the launcher or a test. */
    public int armor;

    /** getArmor() */
    public int method_6096() { return armor; }

    /** Equipped stacks by slot: stored, set by the launcher or a test. */
    public final java.util.Map<class_1304, class_1799> equipment = new java.util.HashMap<>();

    public boolean fallFlying;

    /** Body yaw in degrees. */
    public float bodyYaw;
    /** lastBodyYaw and bodyYaw as the older code reads them (the fields themselves). */
    public float field_6220, field_6283;
    /** POTION_SWIRLS: the tracked-data key of the effect particles */
    public static final class_2940<java.util.List<class_2394>> field_49792 = new class_2940<>();

    /** getEquippedStack(slot): the empty stack when nothing is there. */
    public class_1799 method_6118(class_1304 slot) { return equipment.getOrDefault(slot, class_1799.field_8037); }

    /** isGliding() */
    public boolean method_6128() { return fallFlying; }

    /** getBodyYaw() */
    public float method_73188() { return bodyYaw; }

    /** Health and absorption: stored, set by the launcher or a test. */ public float health = 20.0F, maxHealth = 20.0F, absorption;
    /** getHealth() */ public float method_6032() { return health; }
    /** getMaxHealth() */ public float method_6063() { return maxHealth; }
    /** getAbsorptionAmount() */ public float method_6067() { return absorption; }

    /** hurtTime, maxHurtTime */
    public int field_6235, field_6254 = 10;
    /** Swing progress, climbing, using an item, fall distance: stored, set by the launcher or a test. */
    public float handSwingProgress;
    public boolean climbing;
    /**
     * isUsingItem answers from this stack being non-empty, where the game reads a tracked flag.
     */
    public class_1799 activeItem = class_1799.field_8037;
    /** fallDistance */
    public double field_6017;
    /** Active status effects: stored. */
    public final java.util.List<class_6880<class_1291>> effects = new java.util.ArrayList<>();
    /** getHandSwingProgress(tickDelta) */
    public float method_6055(float tickDelta) { return handSwingProgress; }
    /** isClimbing() */
    public boolean method_6101() { return climbing; }
    /** isUsingItem() */
    public boolean method_6115() { return !activeItem.method_7960(); }
    /** getActiveItem() */
    public class_1799 method_6030() { return activeItem; }
    /** getMainHandStack() */
    public class_1799 method_6047() { return method_6118(class_1304.field_6173); }
    /** getOffHandStack() */
    public class_1799 method_6079() { return method_6118(class_1304.field_6171); }
    /** hasStatusEffect(effect) */
    public boolean method_6059(class_6880<class_1291> effect) { for (class_6880<class_1291> e : effects) if (e.comp_349() == effect.comp_349()) return true; return false; }
    /** getStatusEffect(effect): an instance of a held effect (no duration is kept: -1, infinite), else null */
    public class_1293 method_6112(class_6880<class_1291> effect) { for (class_6880<class_1291> e : effects) if (e.comp_349() == effect.comp_349()) return new class_1293(e, -1); return null; }

    /** Hand swings asked for: recorded. */
    public final java.util.List<class_1268> swings = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** swingHand(hand, fromServerPlayer) */
    public void method_23667(class_1268 hand, boolean fromServer) { swings.add(hand); }

    /** preferredHand: the hand last swung, stored. */
    public class_1268 field_6266 = class_1268.field_5808;

    /** isDead() */
    public boolean method_29504() { return dead; }
}
