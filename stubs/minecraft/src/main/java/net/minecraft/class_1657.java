// Stand-in for the host game's net.minecraft.class_1657: only what the client code names; no game logic.
package net.minecraft;

public abstract class class_1657 extends class_1309 {
    /** Messages shown to this player (chat, or the action bar when overlay): stored for the launcher to print. */
    public final java.util.List<String> shownMessages = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** sendMessage(Text, overlay) */
    public void method_7353(class_2561 message, boolean overlay) {
        shownMessages.add((overlay ? "[action bar] " : "") + message.getString());
    }

    private final class_1661 inventory = new class_1661();

    /** getInventory() */
    public class_1661 method_31548() { return inventory; }

    /**
     * The attack charge ignores baseTime here; the game works it out from the ticks since the last
     * swing and baseTime.
     */
    private final class_1702 hunger = new class_1702();
    /** Attack charge 0..1: stored, set by the launcher or a test. */
    public float attackCooldownProgress = 1.0F;

    /** getHungerManager() */
    public class_1702 method_7344() { return hunger; }
    /** getAttackCooldownProgress(baseTime) */
    public float method_7261(float baseTime) { return attackCooldownProgress; }

    /** The player's profile (name and uuid): stored, set by the launcher or a test. */
    public com.mojang.authlib.GameProfile profile = new com.mojang.authlib.GameProfile(uuid, "Player");

    public boolean spectator;

    private final class_1656 abilities = new class_1656();

    /** getGameProfile() */
    public com.mojang.authlib.GameProfile method_7334() { return profile; }

    /** isSpectator() */
    public boolean method_7325() { return spectator; }

    /** getAbilities() */
    public class_1656 method_31549() { return abilities; }

    /** Creative mode: stored, set by the launcher or a test. */
    public boolean creative;
    /** isCreative() */
    public boolean method_68878() { return creative; }

    /** getEntityInteractionRange() */
    public double method_55755() { return interactionRange; }
    /** Entity interaction range and item cooldowns: stored. */
    public double interactionRange = 3.0;
    private final class_1796 cooldowns = new class_1796();
    /** getItemCooldownManager() */
    public class_1796 method_7357() { return cooldowns; }

    /** playerScreenHandler */
    public final class_1723 field_7498 = new class_1723();
}
