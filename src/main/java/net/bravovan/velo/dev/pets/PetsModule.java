package net.bravovan.velo.dev.pets;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_304;
import net.minecraft.class_3675;
import net.bravovan.velo.client.cosmetics.Loadouts;
import net.bravovan.velo.client.keybind.VeloKeybinds;
import net.bravovan.velo.client.modules.performance.PerformanceBoostModule;
import net.bravovan.velo.client.network.VeloServerClient;
import net.bravovan.velo.client.pvp.PvpCompat;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Pets: a companion that follows you, reacts when you're hit, celebrates kills
 * and offers Sit & Stay / Come Back and trick keybinds. Other users' equipped
 * pets are shown near them.
 */
@Environment(EnvType.CLIENT)
public final class PetsModule extends AbstractModule implements Configurable, PetsSettings {

    /** Available pets: id → display name. The reindeer only appears in December. */
    static final Map<String, String> PETS = new LinkedHashMap<>();
    static {
        for (String[] p : new String[][]{
                {"ember", "Ember Drake"}, {"frost", "Frost Drake"}, {"shadow", "Shadow Drake"},
                {"void", "Void Drake"}, {"bone", "Bone Drake"}, {"ghost", "Boo the Ghost"},
                {"owl", "Aurora Owl"}, {"panda", "Momo the Red Panda"}, {"jelly", "Nebula Jelly"},
                {"moon", "Luna the Pyjama Moon"}, {"shark", "Finn the Sky Shark"},
                {"reindeer", "Jingle the Reindeer"}, {"kitsune", "Yuki the Kitsune"},
                {"penguin", "Pebble the Penguin"}, {"hedgehog", "Piko the Hedgehog"},
                {"toucan", "Toco the Toucan"}, {"monkey", "Kiki the Capuchin"},
                {"tiger", "Raja the Tiger Cub"}, {"mini", "Mini-Me"}
        })
            if (!("reindeer".equals(p[0]) && LocalDate.now().getMonthValue() != 12))
                PETS.put(p[0], p[1]);
    }
    private static final List<String> HIT_OPTIONS = List.of("Always", "Not In PvP Fights", "Never");
    private static final int PVP_MEMORY_TICKS = 200;     // stay quiet for 10s after hitting a player
    private static final double PVP_RADIUS = 6.0;

    public static final class_304 STAY_KEY = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.velo-client.pet_stay", class_3675.class_307.field_1668, -1, VeloKeybinds.CATEGORY));
    public static final class_304 TRICK_KEY = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.velo-client.pet_trick", class_3675.class_307.field_1668, -1, VeloKeybinds.CATEGORY));

    private static PetsModule instance;
    private boolean staying;
    private String lastAct = "";      // last trick/act, sent to the server so others can mirror it
    private int actSeq;
    private boolean emoteAlong = true;    // your pet joins in when you emote
    /** Other players' live pet actions: uuid → "stay;act;seq" (from the velo-server). */
    private static volatile Map<String, String> remoteActs = Map.of();
    private static final Map<String, Integer> REMOTE_SEEN = new java.util.HashMap<>();

    /** The player's currently equipped pet id, or "" for none. */
    private static String pet = readPet();
    private static long petStamp;

    private static java.nio.file.Path petFile() {
        return net.bravovan.velo.config.VeloPaths.accountConfig("pets.json");
    }
    private static String readPet() {
        try {
            var p = petFile();
            if (!java.nio.file.Files.exists(p)) return "";
            // petStamp is set before parsing, so a file that fails to parse is not read again
            // every second until it changes.
            petStamp = java.nio.file.Files.getLastModifiedTime(p).toMillis();
            var o = com.google.gson.JsonParser.parseString(java.nio.file.Files.readString(p)).getAsJsonObject();
            String s = o.has("pet") && !o.get("pet").isJsonNull() ? o.get("pet").getAsString() : "";
            // An id not in PETS, such as the reindeer outside December, reads as no pet; any read
            // or parse error also gives "".
            return PETS.containsKey(s) ? s : "";
        } catch (Exception e) { return ""; }
    }
    private double size = 1.0;
    private String hitReaction = "Not In PvP Fights";
    private boolean celebrateKills = true;
    private boolean hideWhileFighting = true;
    /** Tick of the last hit we dealt to a real PLAYER — the fight memory. */
    private int lastPlayerHitTick = -100000;
    /** Time of the last attack dealt or hit taken, used for hiding pets while fighting.
     * Wall-clock so render-rate polls can't stretch it. */
    private static volatile long fightNanos;
    private boolean tricks = true;       // tricks, shoulder ride and sleeping when idle
    private double sleepAfter = 45.0;    // seconds without play before nodding off
    private boolean showInFirstPerson = true;   // your own pet, seen from first person (others are always)
    private boolean showOthers = true;          // nearby players' equipped pets appear near them
    /** Fellow users' equipped pet, from the presence heartbeat: hex uuid → pet id. */
    private static volatile Map<String, String> remotePets = Map.of();
    /** Pets of other players, pushed in through setNpcPets (uuid → pet id). */
    private static volatile Map<String, String> npcPets = Map.of();
    /** Per-player animation brains for other players' pets. */
    private static final Map<String, PetBrain> REMOTE_BRAINS = new java.util.HashMap<>();
    private static final Map<String, Long> REMOTE_LAST = new java.util.HashMap<>();
    private static final double OTHERS_RANGE = 40.0;
    private static final int OTHERS_MAX = 8;    // perf cap on nearby pet sims

    public static void setNpcPets(Map<String, String> pets) {
        Map<String, String> m = new java.util.HashMap<>();
        if (pets != null) pets.forEach((uuid, id) -> {
            String pet = id == null ? "" : id.replaceFirst("^pet_", "");
            // Ids may come with a "pet_" prefix; only ids in PETS are kept, so unknown or
            // out-of-season pets are dropped.
            if (PETS.containsKey(pet)) m.put(uuid.replace("-", "").toLowerCase(java.util.Locale.ROOT), pet);
        });
        // The map is replaced in one step, so render-thread readers see either the old map or the
        // new one, never a half-filled map.
        npcPets = Map.copyOf(m);
    }

    // --- Shoulder ride: the pet rides ON your shoulder, scaled and offset from
    //     its own measured body shape. ---
    private boolean ride = false;
    private float rideScale = 2.5f;
    /** Offset of the pet's origin while riding, block units (scaled). */
    private static volatile float rideLift, rideOffX, rideOffZ;

    // The pet's measured shape, taken from PetRenderer.rideShape and smoothed here.
    private float[] shape;      // [bottom, top, x offset, z offset, seat] — model units
    private static volatile float seat;     // measured seat height while riding, blocks
    /** Height, in blocks, the ridden pet is scaled to. */
    private static final float RIDE_HEIGHT = 1.25f;
    /** Hip height taken off the seat height. */
    private static final float HIP = 0.6f;
    private PetBrain brain;
    private long lastNanos;
    private int tick, lastHurt;
    private final java.util.Map<Integer, Integer> attacked = new java.util.HashMap<>();

    public PetsModule() {
        super("pets", "Pets",
                "A companion that follows you, does tricks, rides your shoulder and celebrates your kills. Get pets in the Store.",
                ModuleCategory.COSMETICS, SafetyTag.COSMETIC_ONLY, true);
        instance = this;
        ClientTickEvents.END_CLIENT_TICK.register(client -> onTick());
        Loadouts.registerExtra("pet", PetsModule::pet, PetsModule::setPet);
        // Tell the heartbeat which pet we wear, plus the stay flag, the last act
        // and its sequence number so other clients can mirror it.
        VeloServerClient.HEARTBEAT_EXTRAS.add(body -> {
            // Nothing about the pet is sent unless it is equipped, owned and the module is on, so
            // other clients treat the player as having no pet.
            if (isEnabled() && !pet.isEmpty() && owns(pet)) {
                body.addProperty("pet", pet);
                body.addProperty("petAct", (staying ? "1" : "0") + ";"
                        + (lastAct.isEmpty() ? "none" : lastAct) + ";" + actSeq);
            }
        });
        VeloServerClient.ONLINE_LISTENERS.add(users -> {
            Map<String, String> next = new java.util.HashMap<>();
            Map<String, String> acts = new java.util.HashMap<>();
            for (var el : users) {
                var u = el.getAsJsonObject();
                // Player UUIDs are lower-cased with dashes removed, the same key form as uuidOf
                // and setNpcPets, so lookups match across sources.
                if (u.has("petAct") && !u.get("petAct").isJsonNull() && u.has("uuid"))
                    acts.put(u.get("uuid").getAsString().replace("-", "").toLowerCase(java.util.Locale.ROOT),
                            u.get("petAct").getAsString());
                if (!u.has("pet") || u.get("pet").isJsonNull() || !u.has("uuid")) continue;
                String id = u.get("pet").getAsString();
                if (PETS.containsKey(id))
                    next.put(u.get("uuid").getAsString().replace("-", "").toLowerCase(java.util.Locale.ROOT), id);
            }
            remotePets = next;
            // Acts are replaced as a whole on every update, so a player missing from the list
            // loses their act and their pet idles.
            remoteActs = acts;   // fresh acts replace; pets without one idle
        });
        PvpCompat.onLocalAttack(id -> {
            attacked.put(id, tick);
            fightNanos = System.nanoTime();
            if (PvpCompat.isPlayer(PvpCompat.entityById(id))) lastPlayerHitTick = tick;
        });
    }

    /** Tour helper: equip a pet and switch the shoulder ride on or off. */
    public static void tourRide(String id, boolean ride) {
        PetsModule m = instance;
        if (m == null) return;
        setPet(id);
        // A null id unequips and disables the module; any other id enables it.
        m.setEnabled(id != null);
        m.ride = ride;
        m.showInFirstPerson = true;
        // Clearing shape and brain makes the next frame build the model again and measure a new
        // ride shape.
        m.shape = null;
        m.brain = null;
    }
    /** Enable the module so a newly equipped pet shows without a second click. */
    static void enableIfOff() { if (instance != null && !instance.isEnabled()) instance.setEnabled(true); }
    /** Per-pet purchases from the Store. */
    static boolean owns(String id) { return net.bravovan.velo.client.network.StoreClient.owns("pet_" + id); }

    // --- Brain bridge ---
    static PetBrain ownBrain() { return instance == null ? null : instance.brain; }

    /** One draw: the brain + world position + camera-relative render offset. */
    @Environment(EnvType.CLIENT)
    record Frame(PetBrain brain, double x, double y, double z, float ox, float oy, float oz, Object skin) {}

    /** Every pet on screen — ours plus fellow-user pets near us. */
    static List<Frame> frames() {
        List<Frame> out = new ArrayList<>();
        Frame own = frame();
        // Hide-while-fighting hides every pet for 6s after the last attack or hit.
        PetsModule m = instance;
        // Both dealt attacks and hits taken set fightNanos; the local pet is built above anyway so
        // its brain keeps its timing, but nothing is returned for 6 seconds.
        if (m != null && m.hideWhileFighting && fightNanos != 0
                && System.nanoTime() - fightNanos < 6_000_000_000L) {
            return out;
        }
        if (own != null) out.add(own);
        if (m == null || !m.isEnabled() || !m.showOthers
                || (remotePets.isEmpty() && npcPets.isEmpty())) {
            // Remote brains are dropped as soon as others are not shown, so turning the option
            // back on starts fresh.
            if (!REMOTE_BRAINS.isEmpty()) REMOTE_BRAINS.clear();
            return out;
        }
        class_1309 self = PvpCompat.localPlayer();
        if (self == null) return out;
        double[] me = PvpCompat.renderPos(self);
        double[] cam = PvpCompat.cameraPos();
        // Nearby players with a synced pet; only the nearest OTHERS_MAX get a sim.
        List<Object[]> near = new ArrayList<>();
        for (var p : PvpCompat.otherPlayers()) {
            String id = remotePets.get(uuidOf(p));       // online fellows' equipped pet
            if (id == null) id = npcPets.get(uuidOf(p)); // pets pushed in through setNpcPets
            if (id == null || net.bravovan.velo.client.cosmetics.CosmeticHide
                    .hidden(String.valueOf(uuidOf(p)), "pets")) continue;
            double[] at = PvpCompat.renderPos(p);
            double d = Math.hypot(Math.hypot(at[0] - me[0], at[1] - me[1]), at[2] - me[2]);
            if (d <= OTHERS_RANGE) near.add(new Object[]{p, at, d, id});
        }
        near.sort(java.util.Comparator.comparingDouble(a -> (double) a[2]));
        long now = System.nanoTime();
        java.util.Set<String> drawn = new java.util.HashSet<>();
        // near is sorted by distance, so only the OTHERS_MAX (8) closest players within 40 blocks
        // get a sim.
        for (int i = 0; i < near.size() && i < OTHERS_MAX; i++) {
            class_1309 p = (class_1309) near.get(i)[0];
            double[] at = (double[]) near.get(i)[1];
            String id = (String) near.get(i)[3];
            // The Mini morph follows the nearby player's OWN skin, exactly like ours.
            String model = "mini".equals(id) && !slimSkin(p) ? "mini_wide" : id;
            String key = uuidOf(p);
            drawn.add(key);
            PetBrain br = REMOTE_BRAINS.get(key);
            // The brain is rebuilt whenever the model id changes, for example when a Mini-Me
            // player changes between slim and wide skin.
            if (br == null || !br.model.id.equals(model)) {
                PetModel pm = PetModel.load(model);
                if (pm == null) continue;
                REMOTE_BRAINS.put(key, br = new PetBrain(pm));
            }
            Long last = REMOTE_LAST.get(key);
            // The first frame for a player has no earlier timestamp, so it assumes one 60 fps
            // frame (0.016 s); after that, dt is the real nanosecond gap, e.g. 33,000,000 ns gives
            // 0.033 s.
            float dt = last == null ? 0.016f : (now - last) / 1_000_000_000f;
            REMOTE_LAST.put(key, now);
            // Ground under the pet, cached per brain.
            double ground = groundFor(br, at);
            // Remote pets never ride; the ride offsets are zeroed every frame because the shoulder
            // math uses only the local shape.
            br.ride(0, 0, 0);   // riding is for your own pet (shoulder math is local)
            String act = remoteActs.get(key);
            if (act != null) {
                String[] parts = act.split(";");
                br.stay(parts.length > 0 && "1".equals(parts[0]));
                // An act runs only when the seq changes from one already seen.
                if (parts.length > 2) {
                    try {
                        int seq = Integer.parseInt(parts[2]);
                        Integer seen = REMOTE_SEEN.put(key, seq);
                        // The first seq seen for a player only primes REMOTE_SEEN, so an act
                        // already in progress when they come into range is not replayed; after
                        // that, any change of seq replays the act unless it is "none".
                        if (seen != null && seen != seq && !"none".equals(parts[1]))
                            br.act(parts[1]);
                    } catch (NumberFormatException ignored) {}
                }
            }
            br.emoting(net.bravovan.velo.client.emotes.Emotes.playing(key));
            br.update(dt, at[0], at[1], at[2], bodyYaw(p), p.method_36454(),
                    (float) m.size, ground, m, 0);
            out.add(new Frame(br, at[0], at[1], at[2],
                    (float) (at[0] - cam[0]), (float) (at[1] - cam[1]), (float) (at[2] - cam[2]),
                    id.equals("mini") ? skinTexture(p) : null));
        }
        // Drop state for players that are no longer drawn.
        REMOTE_BRAINS.keySet().retainAll(drawn);
        REMOTE_LAST.keySet().retainAll(drawn);
        REMOTE_SEEN.keySet().retainAll(drawn);
        return out;
    }

    /** Ground height per brain, cached briefly: [time, x, z, player y, ground]. */
    private static final Map<PetBrain, double[]> GROUND = new java.util.WeakHashMap<>();

    private static double groundFor(PetBrain brain, double[] pos) {
        long now = System.nanoTime();
        double[] at0 = brain.position();
        double px = at0 == null ? pos[0] : at0[0], pz = at0 == null ? pos[2] : at0[2];
        double[] c = GROUND.get(brain);
        // Reuse for up to 50ms while the pet and the player have barely moved.
        if (c != null && now - (long) c[0] < 50_000_000L
                && Math.abs(px - c[1]) < 0.15 && Math.abs(pz - c[2]) < 0.15
                && Math.abs(pos[1] - c[3]) < 0.25)
            return c[4];
        double ground = searchGround(brain, pos);
        GROUND.put(brain, new double[]{now, px, pz, pos[1], ground});
        return ground;
    }

    /** The raw ray search (result memoized by groundFor): the pet's current column,
     * or the column just ahead of it when that is a ledge up to 1.1 blocks higher. */
    private static double searchGround(PetBrain brain, double[] pos) {
        double[] at = brain.position();
        // Before the brain has a position, it searches a short 6 blocks below the player's feet;
        // later searches start 1.6 above the player and reach 48 down.
        if (at == null) return PvpCompat.groundBelow(pos[0], pos[1] + 0.5, pos[2], 6);
        double from = pos[1] + 1.6;   // start the search above the player
        double here = PvpCompat.groundBelow(at[0], from, at[2], 48);
        double[] v = brain.groundVelocity();
        double speed = Math.sqrt(v[0] * v[0] + v[1] * v[1]);
        // Below 0.3 blocks/s the heading is too small to give a direction, and the division by
        // speed below would grow unstable.
        if (speed < 0.3) return here;
        // One probe ahead along the travel heading, reach scaled by speed.
        double reach = 0.35 + speed * 0.12;
        double ahead = PvpCompat.groundBelow(at[0] + v[0] / speed * reach,
                from, at[2] + v[1] / speed * reach, 48);
        // A probe ahead is taken only when it hits ground and is a step up of at most 1.1 blocks,
        // or when the pet's own column found nothing; drops and tall walls keep the current
        // column.
        boolean rise = !Double.isNaN(ahead) && (Double.isNaN(here) || ahead > here && ahead - here <= 1.1);
        return rise ? ahead : here;
    }

    private static String uuidOf(class_1297 p) { return p.method_5845().replace("-", ""); }

    /** The equipped pet's id, or "" for none. */
    static String pet() { return pet; }

    /** Wear another pet ("" takes it off) — persisted to pets.json and reported to loadouts. */
    static void setPet(String id) {
        pet = id == null ? "" : id;
        try {
            var o = new com.google.gson.JsonObject();
            // A null property is written for no pet, and readPet turns that JSON null back into
            // "".
            o.addProperty("pet", pet.isEmpty() ? null : pet);
            java.nio.file.Files.createDirectories(petFile().getParent());
            java.nio.file.Files.writeString(petFile(), o.toString());
            // Taking the stamp after writing stops the once-a-second check from reloading the file
            // just written.
            petStamp = java.nio.file.Files.getLastModifiedTime(petFile()).toMillis();
        } catch (Exception ignored) {}
        Loadouts.changed();
    }


    @Override public boolean tricks() { return tricks; }
    @Override public float sleepAfter() { return (float) sleepAfter; }

    private void onTick() {
        // tick runs even when the module is off, so the fight memory and attack ages stay in step
        // with real time.
        tick++;    // the fight-memory clock — always runs
        // Keybinds are handled even while the module is off.
        while (STAY_KEY.method_1436()) toggleStay();
        while (TRICK_KEY.method_1436()) doTrick("trick");
        // Once a second, re-read the pet file if its modification time changed.
        if (tick % 20 == 0) try {
            long t = java.nio.file.Files.exists(petFile())
                    ? java.nio.file.Files.getLastModifiedTime(petFile()).toMillis() : 0;
            if (t != petStamp) pet = readPet();
        } catch (Exception ignored) {}
        class_1309 self = PvpCompat.localPlayer();
        if (isEnabled() && self != null && brain != null) {
            // Celebrate when an entity we attacked in the last 5s dies.
            attacked.entrySet().removeIf(en -> {
                // 100 ticks is 5 seconds at 20 ticks per second; an entry older than that is
                // dropped without celebrating.
                if (tick - en.getValue() > 100) return true;              // still alive after 5s → not that hit
                class_1297 t = PvpCompat.entityById(en.getKey());
                // A target counts as killed at zero or less health or when it is no longer alive;
                // the kill animation is not restarted while one is still playing.
                if (t instanceof class_1309 lv && (lv.method_6032() <= 0 || !lv.method_5805())) {
                    if (celebrateKills && !brain.busyWith("kill")) brain.play("kill");
                    return true;
                }
                return false;
            });
        } else { attacked.clear(); lastHurt = 0; }
        if (!isEnabled() || self == null || brain == null) return;
        int hurt = PvpCompat.hurtTime(self);
        // Only the rising edge of hurtTime, from 0 to above 0, counts as a new hit, so one hit
        // does not trigger again on each tick while hurtTime counts down.
        if (hurt > lastHurt && lastHurt == 0) fightNanos = System.nanoTime();
        if (hurt > lastHurt && lastHurt == 0 && !brain.busyWith("kill") && reactsToHit())
            brain.play("hit");
        lastHurt = hurt;
    }

    // --- PvP memory: no hit-reactions right after a fight ---
    /** Whether the pet should show hit-reactions right now (honours "React When You're Hit"). */
    private boolean reactsToHit() {
        if ("Never".equals(hitReaction)) return false;
        if ("Always".equals(hitReaction)) return true;
        return !inPvpFight();
    }

    private boolean inPvpFight() {
        // A player hit within the last 200 ticks, or any other player within 6 blocks (compared as
        // squared distance, 36), counts as a PvP fight.
        if (tick - lastPlayerHitTick < PVP_MEMORY_TICKS) return true;
        class_1309 self = PvpCompat.localPlayer();
        for (class_1309 p : PvpCompat.otherPlayers()) {
            double dx = PvpCompat.x(p) - PvpCompat.x(self), dy = PvpCompat.y(p) - PvpCompat.y(self), dz = PvpCompat.z(p) - PvpCompat.z(self);
            if (dx * dx + dy * dy + dz * dz < PVP_RADIUS * PVP_RADIUS) return true;
        }
        return false;
    }

    static Frame frame() {
        if (instance == null || !instance.isEnabled()) return null;
        class_1309 self = PvpCompat.localPlayer();
        // Without a player, an equipped pet or ownership, the brain is dropped so a later equip
        // builds a new one.
        if (self == null || pet.isEmpty() || !owns(pet)) { if (instance != null) instance.brain = null; return null; }
        // The Mini-Me pet uses a separate wide model unless the player's skin is slim.
        String id = "mini".equals(pet) && !slimSkin(self) ? "mini_wide" : pet;
        if (instance.brain == null || !instance.brain.model.id.equals(id)) {
            PetModel m = PetModel.load(id);
            if (m == null) return null;
            instance.brain = new PetBrain(m);
        }
        long now = System.nanoTime();
        // Performance mode: a pet that isn't drawn in first person is simulated
        // at most once every 16ms.
        if (PerformanceBoostModule.turbo && !instance.showInFirstPerson && !instance.ride
                && firstPerson() && instance.lastNanos != 0 && now - instance.lastNanos < 16_000_000L)
            return null;
        float dt = instance.lastNanos == 0 ? 0.016f : (now - instance.lastNanos) / 1_000_000_000f;
        instance.lastNanos = now;
        double[] pos = PvpCompat.renderPos(self);
        double ground = groundFor(instance.brain, pos);
        boolean riding = instance.ride;
        if (riding) {
            // Smooth our copy of the shape toward the renderer's latest measurement.
            float[] m = PetRenderer.rideShape;   // render-published live shape
            if (m != null) {
                if (instance.shape == null) instance.shape = m.clone();   // first frame: take it as is
                else {
                    // Exponential smoothing that does not depend on frame rate: at dt 0.016, k is
                    // about 0.039, so each frame moves 3.9% of the way toward the new measurement.
                    float k = 1f - (float) Math.exp(-dt * 2.5f);
                    for (int i = 0; i < 5; i++) instance.shape[i] += (m[i] - instance.shape[i]) * k;
                }
            }
            if (instance.shape != null) {
                // The height is clamped to at least 0.05 model units so a flat or inverted
                // measurement cannot divide by zero.
                float h = Math.max(0.05f, instance.shape[1] - instance.shape[0]);
                // Scale the pet to RIDE_HEIGHT blocks tall, clamped.
                instance.rideScale = Math.max(0.6f, Math.min(6.0f, RIDE_HEIGHT / h));
                // Negating the measured bottom and offsets moves the scaled model so its base and
                // centre sit on the ride origin.
                rideLift = -instance.shape[0] * instance.rideScale;
                rideOffX = -instance.shape[2] * instance.rideScale;
                rideOffZ = -instance.shape[3] * instance.rideScale;
                seat = rideLift + instance.shape[4] * instance.rideScale;
            }
        } else { instance.shape = null; PetRenderer.rideShape = null; }
        instance.brain.ride(rideOffX, rideLift, rideOffZ);
        // Sit & Stay is ignored while riding, as the pet stays on the shoulder.
        instance.brain.stay(instance.staying && !riding);
        instance.brain.front(false);
        // Join in while the local player emotes.
        instance.brain.emoting(instance.emoteAlong
                && net.bravovan.velo.client.emotes.Emotes.localEmote() != null);
        instance.brain.update(dt, pos[0], pos[1], pos[2], bodyYaw(self), self.method_36454(),
                (float) instance.size, ground, instance, riding ? instance.rideScale : 0);
        double[] cam = PvpCompat.cameraPos();
        if (!instance.showInFirstPerson && firstPerson()) {
            // Not drawn in first person, but a ride whose shape isn't measured yet
            // is still built so the renderer can measure it.
            if (riding && instance.shape == null)
                PetRenderer.build(instance.brain, (float) (pos[0] - cam[0]),
                        (float) (pos[1] - cam[1]), (float) (pos[2] - cam[2]));
            return null;
        }
        // In first person, don't draw a pet that sits right in the camera.
        if (!riding && firstPerson()) {
            double[] at = instance.brain.position();
            // A pet within 0.8 blocks across and 1.4 blocks up or down of the camera is skipped so
            // it does not fill the view.
            if (at != null && Math.hypot(at[0] - cam[0], at[2] - cam[2]) < 0.8
                    && Math.abs(at[1] - cam[1]) < 1.4) return null;
        }
        return new Frame(instance.brain, pos[0], pos[1], pos[2],
                (float) (pos[0] - cam[0]), (float) (pos[1] - cam[1]), (float) (pos[2] - cam[2]),
                id.startsWith("mini") ? skinTexture(self) : null);
    }

    /** The player's skin texture, for the Mini-Me pet. */
    private static Object skinTexture(class_1309 p) {
        return p instanceof net.minecraft.class_742 pl
                ? pl.method_52814().comp_1626().comp_3627() : null;
    }
    private static boolean slimSkin(class_1309 p) {
        return p instanceof net.minecraft.class_742 pl
                && pl.method_52814().comp_1629() == net.minecraft.class_7920.field_41122;
    }

    /** True while YOUR pet is mounted as a shoulder ride (signals the renderer). */
    public static boolean riding() {
        return instance != null && instance.isEnabled() && instance.ride && instance.brain != null
                && instance.shape != null && !pet.isEmpty();
    }

    /** The pet's seat height minus the hip height, in blocks. */
    public static float seatHeight() {
        return Math.max(0f, seat - 0.6f);
    }

    /** A ride is wanted but the pet's shape hasn't been measured yet. */
    static boolean wantsRide() {
        return instance != null && instance.isEnabled() && instance.ride
                && instance.brain != null && instance.shape == null && !pet.isEmpty();
    }

    /** The ride offsets (x, lift, z) and the ride scale. */
    static float[] rideFrame() {
        return new float[]{rideOffX, rideLift, rideOffZ, instance == null ? 1 : instance.rideScale};
    }

    /** The entity's body yaw. */
    private static float bodyYaw(class_1309 p) {
        return p.field_6283;
    }

    private static boolean firstPerson() {
        return net.minecraft.class_310.method_1551().field_1690.method_31044().method_31034();
    }

    // --- Interactions ---
    public void toggleStay() {
        staying = !staying;
        VeloServerClient.syncSoon();
    }
    public void doTrick(String what) {
        if (brain != null) brain.act(what);
        lastAct = what;
        // A new seq lets other clients replay the act.
        actSeq = (actSeq + 1) % 100_000;
        VeloServerClient.syncSoon();
    }


    @Override
    public List<ConfigField> configFields() {
        return List.of(
                new ConfigField.ToggleField("Ride Your Pet (Beta)", () -> ride, v -> ride = v),
                new ConfigField.ToggleField("Show It In First Person", () -> showInFirstPerson, v -> showInFirstPerson = v),
                new ConfigField.ToggleField("Hide All Pets While Fighting", () -> hideWhileFighting, v -> hideWhileFighting = v),
                new ConfigField.ToggleField("Joins In When You Emote", () -> emoteAlong, v -> emoteAlong = v),
                net.bravovan.velo.client.keybind.KeybindConfig.field("Sit & Stay / Come Back Key", STAY_KEY),
                net.bravovan.velo.client.keybind.KeybindConfig.field("Trick Key", TRICK_KEY),
                new ConfigField.ToggleField("Show Other Players' Pets", () -> showOthers, v -> showOthers = v),
                new ConfigField.SliderField("Size", 0.5, 1.5, () -> size, v -> size = Math.round(v * 20) / 20.0, v -> Math.round(v * 100) + "%"),
                new ConfigField.ChoiceField("React When You're Hit", HIT_OPTIONS, () -> hitReaction, v -> hitReaction = v),
                new ConfigField.ToggleField("Celebrate Your Kills", () -> celebrateKills, v -> celebrateKills = v),
                new ConfigField.ToggleField("Tricks, Shoulder Ride & Sleep When Idle", () -> tricks, v -> tricks = v),
                new ConfigField.SliderField("Fall Asleep After (seconds AFK)", 10, 180, () -> sleepAfter, v -> sleepAfter = Math.round(v), v -> Math.round(v) + "s")
        );
    }
}
