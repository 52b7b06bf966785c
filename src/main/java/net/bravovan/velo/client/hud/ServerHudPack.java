package net.bravovan.velo.client.hud;

import java.lang.ref.WeakReference;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_5352;
import net.bravovan.velo.BravoVan;

/**
 * Detects whether the server's resource pack supplies its own heart, food and armor HUD sprites.
 *
 * <p>The result is re-checked right away on the first check, on a world or dimension change and
 * after an overlay (reload) has gone; otherwise at most once a second, and then a change is only
 * taken after two agreeing samples. Nothing is sampled while an overlay is up.</p>
 */
@Environment(EnvType.CLIENT)
public final class ServerHudPack {

    /**
     * Held weakly so an old world is not kept alive; compared by identity against the current one.
     */
    private static WeakReference<Object> checkedWorld = new WeakReference<>(null);
    private static boolean checked;
    private static boolean reloadPending;
    private static long checkedAt;
    private static int heartsVotes, foodVotes, armorVotes;

    private static boolean hearts;
    private static boolean food;
    private static boolean armor;

    private ServerHudPack() {}

    /** Heart modules stand down while a server pack draws its own hearts. */
    public static boolean overridesHearts() {
        refresh();
        return hearts;
    }

    /** Food modules stand down while a server pack draws its own hunger bar. */
    public static boolean overridesFood() {
        refresh();
        return food;
    }

    /** Armor modules stand down while a server pack draws its own armor bar. */
    public static boolean overridesArmor() {
        refresh();
        return armor;
    }

    private static void refresh() {
        class_310 client = class_310.method_1551();
        Object levelNow = client.field_1687;
        // never sample while an overlay is up; re-check once it is gone
        if (client.method_18506() != null) {
            reloadPending = true;
            return;
        }
        long now = System.nanoTime();
        boolean firstCheck = !checked;
        // A changed world object forces an immediate, authoritative sample.
        boolean reload = firstCheck || reloadPending || checkedWorld.get() != levelNow; // first check / world or dimension change / after a reload
        // The nanoTime difference stays correct even if the counter wraps.
        if (!reload && now - checkedAt < 1_000_000_000L) return; // capped at once a second
        // Set before probing, so a failing probe is retried at most once a second.
        checkedAt = now;
        boolean heartStock, foodStock, armorStock;
        try {
            heartStock = fromServer("hud/heart/full") || fromServer("hud/heart/container");
            foodStock = fromServer("hud/food_full") || fromServer("hud/food_empty");
            armorStock = fromServer("hud/armor_full") || fromServer("hud/armor_empty");
        } catch (RuntimeException | LinkageError ex) {
            // Flags and votes stay as they were, so a pending reload still counts as one on the
            // next try.
            return; // a probe failure changes nothing
        }

        // the first-check/world-change/reload sample is authoritative; mid-game needs two
        // agreeing samples before a change is taken.
        if (reload) {
            // Always logs on the first check, even when nothing differs from the defaults.
            if (heartStock != hearts || foodStock != food || !checked)
                logDecision(firstCheck ? "first check" : reloadPending ? "after reload" : "new world/dimension", heartStock, foodStock);
            checked = true;
            reloadPending = false;
            checkedWorld = new WeakReference<>(levelNow);
            if (armorStock != armor) logArmor("", armorStock);
            hearts = heartStock;
            food = foodStock;
            armor = armorStock;
            heartsVotes = 0;
            foodVotes = 0;
            armorVotes = 0;
            return;
        }
        // A matching sample resets the count, so a change takes two disagreeing samples in a row,
        // about two seconds apart.
        heartsVotes = heartStock != hearts ? heartsVotes + 1 : 0;
        if (heartsVotes >= 2) {
            // Logs the current food value, since only hearts change here.
            logDecision("mid-game (hearts)", heartStock, food);
            hearts = heartStock;
            heartsVotes = 0;
        }
        armorVotes = armorStock != armor ? armorVotes + 1 : 0;
        if (armorVotes >= 2) {
            logArmor(" (mid-game)", armorStock);
            armor = armorStock;
            armorVotes = 0;
        }
        foodVotes = foodStock != food ? foodVotes + 1 : 0;
        if (foodVotes >= 2) {
            logDecision("mid-game (food)", hearts, foodStock);
            food = foodStock;
            foodVotes = 0;
        }
    }

    private static void logDecision(String reason, boolean heartStock, boolean foodStock) {
        BravoVan.LOGGER.info("Velo server HUD: hearts {} / food {} by the server pack ({})",
                heartStock ? "taken over" : "not touched",
                foodStock ? "taken over" : "not touched", reason);
    }

    private static void logArmor(String suffix, boolean armorStock) {
        BravoVan.LOGGER.info("Velo server HUD: armor {} by the server pack" + suffix,
                armorStock ? "taken over" : "not touched");
    }

    /** True if the sprite is supplied by the server's resource pack. */
    private static boolean fromServer(String sprite) {
        class_3300 resources = class_310.method_1551().method_1478();
        class_2960 id = class_2960.method_60655("minecraft",
                "textures/gui/sprites/" + sprite + ".png");
        Optional<class_3298> resource = resources.method_14486(id);
        // A missing sprite counts as not from the server; only a resource whose pack source
        // matches this constant counts.
        return resource.isPresent() && resource.get().method_45304().method_56926().comp_2331() == class_5352.field_25350;
    }
}
