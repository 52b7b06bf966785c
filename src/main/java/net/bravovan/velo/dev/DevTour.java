package net.bravovan.velo.dev;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.bravovan.velo.client.modules.qol.FreeLookModule;
import net.bravovan.velo.dev.pets.PetsModule;
import net.bravovan.velo.module.ModuleRegistry;

/**
 * Staged scenes for the screenshot tour.
 *
 * <p>{@link #scene(String, Consumer)} returns a list of {@code {delayTicks, stepRunnable}}
 * pairs. Each step sets up part of the scene (world state, camera, screens, HUD) or calls the
 * screenshot callback with a frame name; the caller runs them in order after each delay.</p>
 */
@Environment(EnvType.CLIENT)
public final class DevTour {

    private DevTour() {}

    /** Staged scene by name, or an empty list for an unknown name. */
    public static List<Object[]> scene(String name, Consumer<String> shot) {
        // Unknown names fall to the default and yield an empty list, so the caller gets no steps
        // and takes no frames.
        return switch (name) {
            case "pets" -> pets(shot);
            case "storage" -> storage(shot);
            case "notes" -> notes(shot);
            case "notesview" -> notesView(shot);
            case "perch" -> perch(shot);
            default -> List.of();
        };
    }

    /**
     * Each step is a two-element array: a boxed Integer delay in ticks, then the Runnable. The
     * caller must cast the elements back in that order.
     */
    private static Object[] step(int delay, Runnable run) {
        return new Object[]{delay, run};
    }

    private static class_310 client() {
        return class_310.method_1551();
    }

    /** Hides or shows the HUD. */
    private static void fp(boolean on) {
        client().field_1690.field_1842 = on;
    }

    /** Rides each pet in turn and shoots it from the side, front, back and first person. */
    private static List<Object[]> pets(Consumer<String> shot) {
        List<Object[]> s = new ArrayList<>();
        // Setup runs with no delay so the world, HUD and cosmetics are settled before the first
        // ride step waits out its own delay.
        s.add(step(0, () -> {
            tidyWorld();
            fp(true);
            // Free-look must be enabled here because the per-pet steps below drive its camera
            // through forceForTour.
            ModuleRegistry.get("free-look").ifPresent(m -> m.setEnabled(true));
            // Clearing both cosmetic previews keeps wings and aura previews out of the pet frames.
            net.bravovan.velo.client.cosmetics.wings.WingsManager.setPreview(null);
            net.bravovan.velo.client.cosmetics.aura.AuraManager.setPreview(null);
            // The clear command runs only when a player exists. Without a player this part of
            // setup is skipped.
            if (client().field_1724 != null) client().field_1724.field_3944.method_45730("clear @s");
        }));
        // Frame names are built from these ids, so renaming one renames its screenshots.
        for (String pet : List.of("ember", "tiger", "owl", "jelly", "panda")) {
            // Free-look camera at fixed yaws around the rider, then back to first person.
            s.add(step(10, () -> PetsModule.tourRide(pet, true)));
            // The 40-tick wait after mounting gives the pet time to settle before the first camera
            // move. The side frame then waits 25 more ticks.
            s.add(step(40, () -> FreeLookModule.forceForTour(true, 90f, 3.6)));
            s.add(step(25, () -> shot.accept("pet-ride-" + pet + "-side")));
            // The first argument to forceForTour turns forcing on; 150, 20 and 90 are camera yaws
            // and 3.6 is the distance. A camera move gets 2 ticks and each frame waits 20 after
            // it.
            s.add(step(2, () -> FreeLookModule.forceForTour(true, 150f, 3.6)));
            s.add(step(20, () -> shot.accept("pet-ride-" + pet + "-front")));
            s.add(step(2, () -> FreeLookModule.forceForTour(true, 20f, 3.6)));
            s.add(step(20, () -> shot.accept("pet-ride-" + pet + "-back")));
            // Turning forcing off returns the view to first person for the last frame of each pet.
            s.add(step(2, () -> FreeLookModule.forceForTour(false, 0f)));
            s.add(step(20, () -> shot.accept("pet-ride-" + pet + "-first")));
        }
        // Dismount and bring the HUD back.
        s.add(step(2, () -> {
            // A null pet with false ends the ride. It runs after the last pet so every pet is shot
            // mounted.
            PetsModule.tourRide(null, false);
            fp(false);
        }));
        return s;
    }

    /** Turns off waypoints and sets a fixed time of day and clear weather. */
    private static void tidyWorld() {
        ModuleRegistry.get("waypoints").ifPresent(m -> m.setEnabled(false));
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            // Fixing the time and weather makes repeated tours produce comparable frames.
            mc.field_1724.field_3944.method_45730("time set 1000");
            mc.field_1724.field_3944.method_45730("weather clear");
        }
    }

    /** Perch footage: a "before" frame, then 60 frames four ticks apart, then six frames
     * two seconds apart. */
    private static List<Object[]> perch(Consumer<String> shot) {
        List<Object[]> s = new ArrayList<>();
        s.add(step(0, () -> {
            tidyWorld(); fp(true);
            ModuleRegistry.get("free-look").ifPresent(m -> m.setEnabled(true));
            // Unlike the pet tour, this call passes false, so "mini" is not ridden.
            PetsModule.tourRide("mini", false);
        }));
        // Fix the free-look camera, then wait before the first frame.
        s.add(step(5, () -> FreeLookModule.forceForTour(true, 140f, 3.2)));
        // The 395-tick wait, about 20 seconds at 20 ticks per second, runs before the "before"
        // frame.
        s.add(step(395, () -> shot.accept("perch-before")));
        for (int i = 0; i < 60; i++) {
            final int n = i;
            // Zero-padded names keep the 60 frames in order when sorted as text, from perch-00 to
            // perch-59. At 4 ticks apart they span 240 ticks.
            s.add(step(4, () -> shot.accept("perch-%02d".formatted(n))));
        }
        for (int i = 0; i < 6; i++) {
            final int n = i;
            // These six frames are 40 ticks apart, about two seconds each, so they cover 240
            // ticks.
            s.add(step(40, () -> shot.accept("perch-held-" + n)));
        }
        // Restores the camera, ends the ride and shows the HUD again in one step.
        s.add(step(2, () -> { FreeLookModule.forceForTour(false, 0f); PetsModule.tourRide(null, false); fp(false); }));
        return s;
    }

    // ---- Storage memory tour -------------------------------------------------------------

    private static net.bravovan.velo.dev.storage.StorageScreen storageScreen;

    private static net.bravovan.velo.dev.storage.StorageStore.Item item(String id, int count) {
        var it = new net.bravovan.velo.dev.storage.StorageStore.Item();
        it.id = id;
        it.c = count;
        return it;
    }

    /**
     * Seeds demo storage memory around the player in the current world: three containers
     * (one holding a shulker box with a nested bundle), ender chest contents, a librarian
     * with offers and five work stations.
     */
    private static void seedStorage() {
        var world = net.bravovan.velo.dev.storage.StorageStore.current();
        double[] pos = net.bravovan.velo.dev.storage.StorageMc.playerPos();
        String dim = net.bravovan.velo.dev.storage.StorageStore.here();
        // Seeding stops without a current store or player position. The world and player lookups
        // run first, so the null check covers both.
        if (world == null || pos == null) return;
        // Floor rather than a cast keeps negative coordinates on the right block. For example,
        // -0.5 gives -1, not 0.
        int px = (int) Math.floor(pos[0]), py = (int) Math.floor(pos[1]), pz = (int) Math.floor(pos[2]);
        // Each seeded entry gets a time relative to this instant: 120,000 ms is 2 minutes ago,
        // 3,600,000 is 1 hour and 86,400,000 is 1 day.
        long now = System.currentTimeMillis();

        // Chest with a shulker box that holds a bundle.
        var shulker = item("minecraft:blue_shulker_box", 1);
        var bundle = item("minecraft:bundle", 1);
        // The bundle is nested inside the shulker list, which is itself inside a chest, giving
        // three levels of contents.
        bundle.in = new java.util.ArrayList<>(List.of(
            item("minecraft:redstone", 12), item("minecraft:gold_nugget", 30)));
        shulker.in = new java.util.ArrayList<>(List.of(
            item("minecraft:iron_ingot", 64), item("minecraft:redstone", 32), bundle));
        container(world, dim, px + 15, py, pz + 4, "minecraft:chest", now - 120_000, null,
            item("minecraft:iron_ingot", 23), item("minecraft:cobblestone", 64),
            item("minecraft:cobblestone", 64), shulker, item("minecraft:oak_log", 18));

        var book = item("minecraft:enchanted_book", 1);
        // Enchantments are stored as "id=level" strings.
        book.e = new java.util.ArrayList<>(java.util.List.of("minecraft:mending=1"));
        container(world, dim, px - 14, py, pz + 9, "minecraft:barrel", now - 3_600_000, "Steve",
            item("minecraft:oak_planks", 40), item("minecraft:stick", 16), book,
            item("minecraft:glass", 32));

        var sword = item("minecraft:diamond_sword", 1);
        sword.n = "Excalibur";
        sword.e = new java.util.ArrayList<>(java.util.List.of(
            "minecraft:sharpness=5", "minecraft:unbreaking=3"));
        container(world, dim, px + 28, py + 1, pz - 22, "minecraft:chest", now - 86_400_000, null,
            item("minecraft:diamond", 9), sword, item("minecraft:iron_ingot", 40),
            item("minecraft:redstone", 6));

        // Ender chest contents.
        world.ender = new java.util.ArrayList<>(java.util.List.of(
            item("minecraft:iron_block", 20), book, item("minecraft:ender_pearl", 16)));
        world.enderTime = now - 600_000;

        // A level 3 librarian with three offers.
        var villager = new net.bravovan.velo.dev.storage.StorageStore.Trader();
        villager.uuid = "demo-librarian";
        villager.dim = dim;
        villager.x = px - 8;
        villager.y = py;
        villager.z = pz - 16;
        villager.profession = "minecraft:librarian";
        villager.level = 3;
        villager.time = now - 7_200_000;
        villager.offers.add(offer(item("minecraft:emerald", 24), item("minecraft:book", 1), book));
        villager.offers.add(offer(item("minecraft:paper", 24), null, item("minecraft:emerald", 1)));
        villager.offers.add(offer(item("minecraft:emerald", 1), null, item("minecraft:glass", 4)));
        // Traders are keyed by uuid, so reseeding replaces the demo librarian instead of adding a
        // second one.
        world.traders.put(villager.uuid, villager);

        // Work stations.
        station(world, dim, px + 10, py, pz + 2, "minecraft:crafting_table", now);
        station(world, dim, px + 11, py, pz + 3, "minecraft:furnace", now);
        station(world, dim, px - 10, py, pz - 3, "minecraft:enchanting_table", now);
        station(world, dim, px - 11, py, pz - 4, "minecraft:anvil", now);
        station(world, dim, px + 10, py, pz - 10, "minecraft:ender_chest", now);
        // Marking the store dirty after all the puts makes the seeded data count as changed.
        net.bravovan.velo.dev.storage.StorageStore.markCurrentDirty();
    }

    private static void container(net.bravovan.velo.dev.storage.StorageStore.World world,
                                  String dim, int x, int y, int z, String block, long time,
                                  String by, net.bravovan.velo.dev.storage.StorageStore.Item... items) {
        var c = new net.bravovan.velo.dev.storage.StorageStore.Container();
        c.dim = dim; c.x = x; c.y = y; c.z = z; c.block = block; c.time = time; c.by = by;
        // The varargs array is copied into a mutable list so the stored container can be changed
        // later.
        c.items = new java.util.ArrayList<>(java.util.List.of(items));
        // Containers are keyed by dimension and position, so reseeding the same spot overwrites
        // the entry. The two cobblestone stacks stay separate items.
        world.containers.put(net.bravovan.velo.dev.storage.StorageStore.posKey(dim, x, y, z), c);
    }

    private static net.bravovan.velo.dev.storage.StorageStore.Offer offer(
            net.bravovan.velo.dev.storage.StorageStore.Item first,
            net.bravovan.velo.dev.storage.StorageStore.Item second,
            net.bravovan.velo.dev.storage.StorageStore.Item result) {
        var o = new net.bravovan.velo.dev.storage.StorageStore.Offer();
        // Every offer gets max 12. A null second item means a single-input trade.
        o.a = first; o.b = second; o.r = result; o.max = 12;
        return o;
    }

    private static void station(net.bravovan.velo.dev.storage.StorageStore.World world,
                                String dim, int x, int y, int z, String block, long time) {
        var s = new net.bravovan.velo.dev.storage.StorageStore.Station();
        s.dim = dim; s.x = x; s.y = y; s.z = z; s.block = block; s.time = time;
        // Stations use the same position key as containers, each kind in its own map.
        world.stations.put(net.bravovan.velo.dev.storage.StorageStore.posKey(dim, x, y, z), s);
    }

    /**
     * Storage tour: opens the storage screen, searches, selects an item to show its recipe
     * route, walks the remaining tabs, then closes the screen and highlights a route in the
     * world.
     */
    private static List<Object[]> storage(Consumer<String> shot) {
        List<Object[]> s = new ArrayList<>();
        s.add(step(0, DevTour::tidyWorld));
        // The 10-tick gap lets tidyWorld's commands go out before the data is seeded.
        s.add(step(10, DevTour::seedStorage));
        s.add(step(5, () -> {
            // The tab is set before the screen is built so it opens on tab 0.
            net.bravovan.velo.dev.storage.StorageScreen.tourSetTab(0);
            storageScreen = new net.bravovan.velo.dev.storage.StorageScreen(null);
            client().method_1507(storageScreen);
        }));
        s.add(step(30, () -> shot.accept("dev-storage-items")));
        // storageScreen was set in the earlier step, so these steps must stay after it.
        s.add(step(2, () -> storageScreen.tourSearch("iron")));
        s.add(step(15, () -> shot.accept("dev-storage-search-iron")));
        // Select an item to show its recipe route.
        s.add(step(2, () -> { storageScreen.tourSearch("piston"); storageScreen.tourSelect("minecraft:piston"); }));
        s.add(step(25, () -> shot.accept("dev-storage-recipe-route")));
        s.add(step(2, () -> storageScreen.tourSearch("mending")));
        s.add(step(15, () -> shot.accept("dev-storage-search-mending")));
        // The remaining tabs, with the search cleared.
        String[] tabs = {"containers", "traders", "enchants", "stations"};
        for (int i = 0; i < tabs.length; i++) {
            // Tab index is offset by one because tab 0, the items tab, was already shot. For
            // example, "containers" is tab 1.
            final int index = i + 1, name = i;
            // The search is cleared so the "mending" filter doesn't carry into the other tabs.
            s.add(step(2, () -> { storageScreen.tourSearch(""); storageScreen.tourTab(index); }));
            s.add(step(15, () -> shot.accept("dev-storage-" + tabs[name])));
        }
        // Close the screen and highlight a route in the world.
        s.add(step(2, () -> {
            var world = net.bravovan.velo.dev.storage.StorageStore.current();
            // The route asks for 70 iron ingots and 20 redstone, with a display name for each.
            var idx = new net.bravovan.velo.dev.storage.StorageIndex(world, true, java.util.List.of());
            var route = idx.route(
                java.util.List.of(java.util.List.of("minecraft:iron_ingot"), java.util.List.of("minecraft:redstone")),
                java.util.List.of(70, 20),
                java.util.List.of("Iron Ingot", "Redstone"));
            // With no route found, nothing is highlighted but the screen still closes.
            if (route != null) {
                net.bravovan.velo.dev.storage.StorageHighlight.route(
                    net.bravovan.velo.dev.storage.StorageStore.currentWorldKey(), route.stops(),
                    java.util.Set.of("minecraft:iron_ingot", "minecraft:redstone"));
            }
            // Closing the screen makes the highlight visible in the world frame.
            client().method_1507(null);
        }));
        s.add(step(30, () -> shot.accept("dev-storage-route-world")));
        // Clearing the highlight leaves no route drawn after the tour.
        s.add(step(2, net.bravovan.velo.dev.storage.StorageHighlight::clear));
        return s;
    }

    // ---- Notes tour ----------------------------------------------------------------------

    private static final java.util.List<net.bravovan.velo.dev.notes.Note> DEMO =
        new java.util.ArrayList<>();
    private static net.bravovan.velo.dev.notes.NoteEditScreen editScreen;

    /** Notes tour: notes in the world → list → edit screen tabs (note, look, share) → a
     * board note's board tab → then the screen closes and a note is picked up for placing. */
    private static List<Object[]> notes(Consumer<String> shot) {
        List<Object[]> s = new ArrayList<>();
        s.add(step(0, DevTour::tidyWorld));
        s.add(step(10, DevTour::seedNotes));
        s.add(step(40, () -> shot.accept("dev-notes-world")));
        s.add(step(2, () -> client().method_1507(new net.bravovan.velo.dev.notes.NotesListScreen(null))));
        s.add(step(30, () -> shot.accept("dev-notes-list")));
        s.add(step(2, () -> {
            // This needs seedNotes to have added at least one note. If the eye position was
            // missing, DEMO is empty and this get throws.
            editScreen = new net.bravovan.velo.dev.notes.NoteEditScreen(null, DEMO.get(0), false);
            client().method_1507(editScreen);
        }));
        s.add(step(30, () -> shot.accept("dev-notes-edit-note")));
        s.add(step(2, () -> editScreen.tourTab(1)));
        s.add(step(15, () -> shot.accept("dev-notes-edit-look")));
        s.add(step(2, () -> editScreen.tourTab(2)));
        s.add(step(15, () -> shot.accept("dev-notes-edit-share")));
        // The note with drawn strokes, on its board tab.
        s.add(step(2, () -> {
            editScreen = new net.bravovan.velo.dev.notes.NoteEditScreen(null, DEMO.get(2), false);
            client().method_1507(editScreen);
        }));
        // Board is tab 3 on the edit screen. The extra 10 ticks let the new screen open first.
        s.add(step(10, () -> editScreen.tourTab(3)));
        s.add(step(20, () -> shot.accept("dev-notes-edit-board")));
        // Start placing a note.
        s.add(step(2, () -> net.bravovan.velo.dev.notes.NotePlacer.start(
            DEMO.get(1), v -> {}, () -> {})));
        s.add(step(25, () -> shot.accept("dev-notes-move")));
        // Closing any open screen ends the tour.
        s.add(step(2, () -> client().method_1507(null)));
        return s;
    }

    /** First-person note viewing: front view, a HUD-off frame, then turned right, left and
     * down, and finally from further back, straight and turned. */
    private static List<Object[]> notesView(Consumer<String> shot) {
        List<Object[]> s = new ArrayList<>();
        // An array lets the lambdas share the starting yaw and pitch recorded in a later step.
        final float[] start = new float[2];
        s.add(step(0, DevTour::tidyWorld));
        s.add(step(10, () -> {
            seedNotes();
            // One note that doesn't face the camera.
            if (DEMO.size() > 3) {
                DEMO.get(3).face = false;
                DEMO.get(3).yaw = look()[0] + 40;
            }
            float[] now = look();
            start[0] = now[0];
            start[1] = now[1];
        }));
        s.add(step(40, () -> shot.accept("dev-notesview-front")));
        // Same view with the HUD hidden.
        s.add(step(2, () -> fp(true)));
        s.add(step(6, () -> shot.accept("dev-notesview-clean")));
        s.add(step(2, () -> fp(false)));
        // Each turn is relative to the recorded start, not the previous turn. For example, "left"
        // is start minus 35.
        s.add(step(2, () -> turn(start[0] + 25f, start[1])));
        s.add(step(8, () -> shot.accept("dev-notesview-right")));
        s.add(step(2, () -> turn(start[0] - 35f, start[1])));
        s.add(step(8, () -> shot.accept("dev-notesview-left")));
        s.add(step(2, () -> turn(start[0], start[1] + 30f)));
        s.add(step(8, () -> shot.accept("dev-notesview-down")));
        // Restore the starting view and step 14 blocks back.
        s.add(step(2, () -> { turn(start[0], start[1]); back(14); }));
        s.add(step(12, () -> shot.accept("dev-notesview-far")));
        s.add(step(2, () -> turn(start[0] + 20f, start[1])));
        s.add(step(8, () -> shot.accept("dev-notesview-far-turned")));
        return s;
    }

    private static float[] look() {
        class_746 p = client().field_1724;
        // With no player, this returns yaw and pitch 0 so callers need no null check.
        return p == null ? new float[]{0, 0} : new float[]{p.method_36454(), p.method_36455()};
    }

    /** Sets the player's yaw and pitch. */
    private static void turn(float yaw, float pitch) {
        class_746 p = client().field_1724;
        if (p == null) return;
        p.method_36456(yaw);
        p.method_36457(pitch);
    }

    /** Teleports the player `blocks` straight back along the view direction via /tp. */
    private static void back(int blocks) {
        class_746 p = client().field_1724;
        if (p == null) return;
        float yaw = look()[0];
        // Caret coordinates are local to the view, so ^ ^ ^-14 moves 14 blocks backward along the
        // look direction.
        p.field_3944.method_45730("tp @s ^ ^ ^-" + blocks);
    }

    /** Places five demo notes in front of the player, each in a different style, saves the
     * player's own ones and adds a shared one in memory. */
    private static void seedNotes() {
        // Clearing first keeps DEMO at exactly five notes however many times the tour runs.
        DEMO.clear();
        double[] eye = net.bravovan.velo.dev.notes.NotesMc.eye();
        if (eye == null) return;
        // Only the horizontal look components are normalised. The 0.001 floor avoids dividing by
        // zero when looking straight up or down.
        double len = Math.max(0.001, Math.hypot(eye[3], eye[5]));
        double fx = eye[3] / len, fz = eye[5] / len;
        double rx = -fz, rz = fx; // player's right on the XZ plane
        // Offsets are in blocks relative to the view: side along the right vector, forward along
        // the look and up from eye height minus 0.3. For example, {-2.6, 4.2, 0.10} is 2.6 left,
        // 4.2 ahead and 0.2 below the eye.
        double[][] spots = { // {side, forward, up}
            {-2.6, 4.2, 0.10}, {-0.8, 5.4, 0.50}, {0.9, 4.4, -0.10}, {2.7, 5.2, 0.35}, {4.0, 6.4, 0.80}
        };
        String[] styles = {"paper", "sticky", "glass", "sign", "neon"};
        // The colours are ARGB with full alpha, one per style in the same order.
        int[] colors = {0xFFF5D76E, 0xFFF06292, 0xFF64B5F6, 0xFFE0E0E0, 0xFF4DD0E1};
        for (int i = 0; i < 5; i++) {
            var n = net.bravovan.velo.dev.notes.NoteStore.draft();
            n.style = styles[i];
            n.color = colors[i];
            n.x = eye[0] + fx * spots[i][1] + rx * spots[i][0];
            n.y = eye[1] - 0.3 + spots[i][2];
            n.z = eye[2] + fz * spots[i][1] + rz * spots[i][0];
            DEMO.add(n);
        }
        // Checklist note with an icon, two of four items done.
        var n1 = DEMO.get(0);
        n1.title = "Base to-do";
        n1.icon = "minecraft:iron_pickaxe";
        n1.text = "Iron farm needs 2 more golems. @Steve can you bring lava?";
        n1.checks.add(check("Wall around the farm", true, "Steve"));
        n1.checks.add(check("Villager breeder", true, "You"));
        n1.checks.add(check("Storage room sorting", false, null));
        n1.checks.add(check("Nether portal hub", false, null));
        var n2 = DEMO.get(1);
        n2.title = "Farm ideas";
        n2.text = "Bamboo + kelp for fuel\nSugar cane next to the river";
        // Note with drawn strokes on its board.
        var n3 = DEMO.get(2);
        n3.title = "Raid plan";
        n3.icon = "minecraft:map";
        n3.text = "Meet at the gate, totems ready";
        // Stroke points are flat x,y pairs. The 11 numbers after the width make 5 points closing a
        // box. A single pair, as in the third stroke, is one dot.
        n3.board.add(stroke(0xFF23211D, 3, 30, 40, 120, 40, 120, 120, 30, 120, 30, 40));
        n3.board.add(stroke(0xFFE5484D, 4, 140, 80, 200, 80, 190, 70, 200, 80, 190, 90));
        n3.board.add(stroke(0xFF3E8BFF, 6, 60, 80));
        n3.board.add(stroke(0xFF46A758, 3, 210, 30, 230, 50, 220, 70, 240, 100));
        // A note that doesn't face the camera, turned from the player's yaw.
        var n4 = DEMO.get(3);
        n4.title = "Shop  ->";
        n4.text = "Diamonds 2 for 1 emerald";
        n4.face = false;
        double[] me = net.bravovan.velo.dev.storage.StorageMc.playerPos();
        // This 18-degree offset from the player's yaw is used by the notes tour. The notesview
        // tour overwrites it.
        n4.yaw = me == null ? 0 : me[3] - 18;
        // A note shared by someone else.
        var n5 = DEMO.get(4);
        n5.title = "Party meetup 20:00";
        n5.text = "Bring your elytra";
        n5.unread = true;
        n5.mine = false;
        n5.local = false;
        n5.share = "people";
        n5.ownerName = "Alex";
        // Persist the player's own notes.
        for (var n : DEMO) {
            if (n.mine) net.bravovan.velo.dev.notes.NoteStore.save(n, s -> {}, e -> {});
        }
        // Register the shared one in memory.
        net.bravovan.velo.dev.notes.NoteStore.tourAdd(n5);
    }

    private static net.bravovan.velo.dev.notes.Note.Check check(String text, boolean done, String by) {
        var c = new net.bravovan.velo.dev.notes.Note.Check();
        // The id comes from the text hash masked to 24 bits, so equal texts share an id. For
        // example, a mask result of 0xabc gives "abc".
        c.id = Integer.toHexString(text.hashCode() & 0xffffff);
        c.text = text; c.done = done; c.doneBy = by;
        return c;
    }

    private static net.bravovan.velo.dev.notes.Note.Stroke stroke(int color, int width, int... points) {
        var b = new net.bravovan.velo.dev.notes.Note.Stroke();
        b.c = color; b.w = width;
        b.p = points;
        return b;
    }

}
