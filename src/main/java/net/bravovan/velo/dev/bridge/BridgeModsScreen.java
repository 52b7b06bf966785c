/*
 * Shows the hits from BridgeModRules as up to five tagged rows above a wrapped explanation. Its
 * buttons close the window, hide the server for good, or, when WorldMods reports a Velo launch,
 * write a fix plan and leave the game. The window height is worked out statically from the hit
 * lists before construction. layoutContent fills lines and places the buttons from the bottom up,
 * and the render method draws the rows and then those lines. relaunch writes pending-mod-fix.json
 * to the config folder and leaves the game only after that write succeeds.
 */
package net.bravovan.velo.dev.bridge;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.VeloModsScreen;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloButton;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.hosting.WorldMods;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.config.VeloPaths;

/**
 * Lists the forbidden and missing recommended mods a server's rules found,
 * and, when Velo launched the game, offers to fix them and relaunch.
 */
@Environment(EnvType.CLIENT)
final class BridgeModsScreen extends VeloWindow {
    private final List<BridgeModRules.Hit> bad;
    private final List<BridgeModRules.Hit> missing;
    private final String message;
    private final Runnable hide;
    /**
     * Filled by layoutContent and read by render; it stays empty until the first layout.
     */
    private List<String> lines = List.of();

    BridgeModsScreen(String title, List<BridgeModRules.Hit> bad,
                     List<BridgeModRules.Hit> missing, String message, Runnable hide) {
        super(class_2561.method_43470(title), 360, height(bad, missing, message));
        this.bad = bad;
        this.missing = missing;
        this.message = message == null ? "" : message;
        this.hide = hide;
    }

    private static int height(List<BridgeModRules.Hit> bad,
                              List<BridgeModRules.Hit> missing, String message) {
        // Up to five 25 px rows, plus 12 for the "+ N more" line: seven hits give 5*25 + 12 = 137.
        int shown = Math.min(5, bad.size() + missing.size()) * 25
                + (bad.size() + missing.size() > 5 ? 12 : 0);
        // Assumes about 55 characters per wrapped line, plus two lines for the fixed sentence, so
        // a 120-character message counts as 3 + 2 = 5 lines.
        int lines = (message == null ? 0 : message.length() / 55 + 1) + 2;
        // One 24 px button row for a non-empty forbidden list, one for installable missing hits,
        // plus the fixed bottom row.
        int buttons = (bad.isEmpty() ? 0 : 1) + (installable(missing).isEmpty() ? 0 : 1) + 1;
        // Two forbidden hits, one installable missing hit and a 120-character message give 74 + 75
        // + 55 + 72 = 276, under the 340 cap.
        return Math.min(340, 74 + shown + lines * 11 + buttons * 24);
    }

    /** Only mods with a Modrinth id become a one-click add. */
    private static List<BridgeModRules.Hit> installable(List<BridgeModRules.Hit> missing) {
        List<BridgeModRules.Hit> out = new ArrayList<>();
        // BridgeModRules fills modrinth only for rules matched by id or modrinth, so name-matched
        // recommendations never get an add button; blank ids are skipped as well.
        for (BridgeModRules.Hit h : missing) if (h.modrinth() != null && !h.modrinth().isBlank()) out.add(h);
        return out;
    }

    private static String names(List<BridgeModRules.Hit> hits) {
        List<String> n = new ArrayList<>();
        hits.forEach(h -> n.add(h.label()));
        return String.join(", ", n);
    }

    @Override
    protected void layoutContent() {
        method_37067();
        StringBuilder body = new StringBuilder();
        // The server's message appears only when there is a forbidden hit; a list of missing mods
        // alone gets just the fixed sentence.
        if (!bad.isEmpty() && !message.isBlank()) body.append(message).append("\n");
        boolean launcher = WorldMods.launchedByVelo();
        body.append(launcher
                ? "Velo can fix this for you - the game restarts and joins again."
                : "This comes from the server - change your mods folder to follow it.");
        lines = VeloUi.wrap(body.toString(), contentWidth());

        int w = contentWidth();
        int y = contentBottom() - 20;
        // Two equal buttons with an 8 px gap between them: a content width of 300 gives 146 each.
        int half = (w - 8) / 2;
        method_37063(new VeloButton(contentX(), y, half, 20, class_2561.method_43470("Got it"),
                b -> requestClose()));
        method_37063(new VeloButton(contentX() + half + 8, y, half, 20,
                class_2561.method_43470("Don't show again"),
                b -> {
            // hide runs before closing, so the server key is stored even though the window goes
            // away right after.
            hide.run();
            requestClose();
        }));

        // The relaunch buttons are only offered when Velo launched the game.
        if (!launcher) return;

        List<BridgeModRules.Hit> add = installable(missing);
        if (!add.isEmpty()) {
            // Extra buttons stack upward 24 px at a time from the bottom row, so when both appear,
            // the remove button, added last, sits on top.
            y -= 24;
            method_37063(new VeloButton(contentX(), y, w, 20,
                    class_2561.method_43470("Add " + names(add) + " & relaunch"),
                    b -> relaunch(List.of(), add)).primary());
        }
        // Only hits with jar files inside the mods folder can be removed, so forbidden mods loaded
        // from elsewhere produce no remove button.
        if (!bad.isEmpty() && bad.stream().anyMatch(h -> !h.files().isEmpty())) {
            y -= 24;
            method_37063(new VeloButton(contentX(), y, w, 20,
                    class_2561.method_43470("Remove " + names(bad) + " & relaunch"),
                    b -> relaunch(bad, List.of())).primary());
        }
    }

    /**
     * Write the note, quit.
     *
     * The note carries what to remove, what to add and which server to
     * return to, plus the session it came from.
     */
    private void relaunch(List<BridgeModRules.Hit> remove, List<BridgeModRules.Hit> add) {
        try {
            JsonObject note = new JsonObject(); // the return point and the plan, in one
            note.addProperty("at", System.currentTimeMillis());
            note.addProperty("pid", ProcessHandle.current().pid());
            note.addProperty("gameDir", FabricLoader.getInstance().getGameDir()
                    .toAbsolutePath().normalize().toString());
            note.addProperty("mc", FabricLoader.getInstance()
                    .getModContainer("minecraft").map(m -> m.getMetadata().getVersion().getFriendlyString())
                    .orElse(""));
            String server = ClientCompat.currentServerAddress();
            // The address is left out when currentServerAddress gives null.
            if (server != null) note.addProperty("server", server);
            com.google.gson.JsonArray rm = new com.google.gson.JsonArray();
            for (BridgeModRules.Hit h : remove) for (java.nio.file.Path f : h.files())
                rm.add(f.getFileName().toString());
            note.add("remove", rm);
            com.google.gson.JsonArray in = new com.google.gson.JsonArray();
            for (BridgeModRules.Hit h : add) {
                JsonObject o = new JsonObject();
                // Each add entry pairs the Modrinth id with the label the player saw.
                o.addProperty("modrinth", h.modrinth());
                o.addProperty("label", h.label());
                in.add(o);
            }
            note.add("add", in);
            // Creates the config folder first, so the write does not fail where that folder does
            // not exist yet.
            java.nio.file.Files.createDirectories(VeloPaths.config());
            java.nio.file.Files.writeString(VeloPaths.config().resolve("pending-mod-fix.json"),
                    note.toString(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure while building or writing the note closes the window and returns before
            // the game is left, so the game is never exited without its note.
            requestClose();
            return;
        }
        // Reached only once the note is on disk.
        class_310.method_1551().method_1592();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        int x = contentX();
        int w = contentWidth();
        int y = contentY();
        // Forbidden mods first.
        List<Object[]> rows = new ArrayList<>();
        // Each row is tagged with its kind, and because forbidden hits are added first, they take
        // the five visible slots before any missing ones.
        bad.forEach(h -> rows.add(new Object[]{h, true}));
        missing.forEach(h -> rows.add(new Object[]{h, false}));
        int shown = 0;
        for (Object[] row : rows) {
            // shown is counted before the test, so the sixth row breaks the loop.
            if (shown++ >= 5) break;
            BridgeModRules.Hit h = (BridgeModRules.Hit) row[0];
            boolean forbidden = (Boolean) row[1];
            VeloDraw.fillRounded(context, x, y, w, 22, 6, 0x14FFFFFF);
            VeloModsScreen.drawIcon(context, h.label(), h.files(), x + 3, y + 3, 16);
            // The label is trimmed to leave 110 px for the chip on the right.
            MenuKit.text(context, field_22793, MenuKit.uiBold(VeloUi.trim(h.label(), w - 110)),
                    x + 25, y + 7, VeloStyle.text());
            String chip = forbidden ? "NOT ALLOWED" : "RECOMMENDED";
            int chipColor = forbidden ? 0xFFFF6B73 : 0xFF7FB2FF;
            class_2561 chipText = MenuKit.mono(chip);
            int cw = MenuKit.width(field_22793, chipText) + 10;
            // The chip box is its text width plus 10, inset 4 px from the right edge, and the text
            // starts 5 px inside it.
            VeloDraw.fillRounded(context, x + w - cw - 4, y + 5, cw, 12, 4,
                    (chipColor & 0xFFFFFF) | 0x26000000);
            MenuKit.text(context, field_22793, chipText, x + w - cw + 1, y + 8, chipColor);
            y += 25;
        }
        if (rows.size() > 5) {
            // With seven hits this reads "+ 2 more".
            MenuKit.text(context, field_22793, MenuKit.ui("+ " + (rows.size() - 5) + " more"),
                    x + 2, y, VeloStyle.textMuted());
            y += 12;
        }
        // A 4 px gap separates the rows from the wrapped text.
        y += 4;
        for (String line : lines) {
            MenuKit.text(context, field_22793, MenuKit.ui(line), x, y, VeloStyle.textMuted());
            y += 11;
        }
    }

}
