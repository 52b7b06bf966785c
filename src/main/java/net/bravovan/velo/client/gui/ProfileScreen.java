/*
 * Lists saved profiles, each in its own row, and redraws every button's hit area on every frame.
 * The name box, recreated by layoutContent with the typed text kept, feeds both create and rename.
 * Create, switch and rename first save the active profile so its live changes are not lost, then
 * act through VeloProfileManager. Delete goes through a confirmation screen first. Each action
 * reports its outcome on the status line at the bottom.
 */
package net.bravovan.velo.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.MenuPage;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.profile.VeloProfileStore;
import net.bravovan.velo.profile.VeloProfileManager;

/**
 * Profiles: every saved set of module states, settings and HUD places. Switch to one, save the
 * current setup as a new one, rename or delete one. The name box above the list names new and
 * renamed profiles.
 */
@Environment(EnvType.CLIENT)
public final class ProfileScreen extends VeloWindow implements MenuPage {
    /**
     * Row step; each row box is drawn ROW_H - 4 tall, leaving a 4-pixel gap.
     */
    private static final int ROW_H = 26;

    /**
     * Filled during drawing, so a click matches the buttons of the last frame.
     */
    private final List<VeloUi.Hit> hits = new ArrayList<>();
    private class_342 name;
    private String status = "";

    public ProfileScreen(class_437 parent) {
        super(class_2561.method_43470("Profiles"), 560, 420);
        // The window closes back to parent.
        returnTo(parent);
    }

    @Override
    public String railId() {
        return "profiles";
    }

    @Override
    public int shellMaxContentWidth() {
        return 560;
    }

    @Override
    protected void layoutContent() {
        // Read before the widgets are cleared, so the text survives a relayout.
        String typed = name == null ? "" : name.method_1882();
        method_37067();
        name = new class_342(field_22793, contentX(), contentY() + 14, 200, 18, class_2561.method_43470("Profile name"));
        name.method_47404(VeloUi.placeholder("Name for a new profile..."));
        // Names are capped at 32 characters.
        name.method_1880(32);
        name.method_1852(typed);
        method_37063(name);
    }

    @Override
    protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float delta) {
        hits.clear();
        int x = contentX();
        int y = contentY();
        int w = contentWidth();
        context.method_25303(field_22793, "Each profile keeps which modules are on, their settings and the HUD layout.",
                x, y, VeloUi.muted());
        // Placed 8 pixels right of the 200-pixel name box.
        hits.add(VeloUi.pill(context, x + 208, y + 14, 110, 18, "Save as new", 1, mouseX, mouseY, this::create));

        String active = VeloProfileManager.activeName();
        int rowY = y + 42;
        for (String profile : VeloProfileManager.listProfileNames()) {
            // Rows stop short of the 14 pixels kept for the status line, so profiles that don't
            // fit are not shown.
            if (rowY + ROW_H > contentBottom() - 14) break;
            boolean isActive = profile.equals(active);
            boolean hover = VeloUi.inside(mouseX, mouseY, x, rowY, w, ROW_H - 4);
            VeloDraw.fillRounded(context, x, rowY, w, ROW_H - 4, 5, hover ? 0x1FFFFFFF : VeloStyle.card());
            context.method_25303(field_22793, VeloUi.trim(profile, w - 260), x + 8, rowY + 7, VeloStyle.text());
            // Buttons go right to left: Delete at w - 66, Switch at w - 132 and Rename at w - 198
            // from x; the name is trimmed to w - 260.
            int bx = x + w - 6;
            if (isActive) {
                String label = "Active";
                bx -= field_22793.method_1727(label);
                context.method_25303(field_22793, label, bx, rowY + 7, VeloStyle.accent());
            } else {
                bx -= 60;
                hits.add(VeloUi.pill(context, bx, rowY + 3, 60, 16, "Delete", 3, mouseX, mouseY, () -> delete(profile)));
                bx -= 66;
                hits.add(VeloUi.pill(context, bx, rowY + 3, 60, 16, "Switch", 2, mouseX, mouseY, () -> switchTo(profile)));
            }
            bx -= 66;
            hits.add(VeloUi.pill(context, bx, rowY + 3, 60, 16, "Rename", 0, mouseX, mouseY, () -> rename(profile)));
            rowY += ROW_H;
        }
        if (!status.isEmpty()) {
            context.method_25303(field_22793, status, x, contentBottom() - 8, VeloUi.muted());
        }
    }

    private String typedName() {
        // A missing box counts as empty text.
        return name == null ? "" : name.method_1882().strip();
    }

    /** Saves the live setup as a new profile with the typed name and makes it the active one. */
    void create() {
        String wanted = typedName();
        if (wanted.isEmpty()) {
            status = "Type a name for the new profile first.";
            return;
        }
        // Names that map to the same file count as taken, not only identical ones.
        if (VeloProfileManager.listProfileNames().stream()
                .anyMatch(n -> VeloProfileManager.file(n).equals(VeloProfileManager.file(wanted)))) {
            status = "A profile called \"" + wanted + "\" already exists.";
            return;
        }
        // The outgoing profile is saved before the live setup is captured under the new name.
        VeloProfileStore.saveActive();
        VeloProfileManager.save(VeloProfileStore.capture(wanted));
        VeloProfileManager.setActiveName(wanted);
        // Pending changes are written out at once.
        VeloProfileManager.flushPending();
        // Reached only with non-empty text, so name is not null here.
        name.method_1852("");
        status = "Saved \"" + wanted + "\".";
    }

    /** Keeps the current profile's changes, then loads the other one into the live modules. */
    void switchTo(String profile) {
        // A profile that can't be read leaves the live setup and the active name unchanged.
        VeloProfileManager.loadByName(profile).ifPresentOrElse(loaded -> {
            // The outgoing profile is saved before the loaded one overwrites the live modules.
            VeloProfileStore.saveActive();
            VeloProfileStore.applyToLive(loaded);
            VeloProfileManager.setActiveName(profile);
            VeloProfileManager.flushPending();
            status = "Switched to \"" + profile + "\".";
        }, () -> status = "Couldn't read \"" + profile + "\".");
    }

    /** Renames to the typed name. */
    void rename(String profile) {
        String wanted = typedName();
        if (wanted.isEmpty()) {
            status = "Type the new name first.";
            return;
        }
        // The active profile's latest changes go with it under the new name.
        if (profile.equals(VeloProfileManager.activeName())) VeloProfileStore.saveActive();
        // A false result from rename is reported as the name being taken.
        status = VeloProfileManager.rename(profile, wanted)
                ? "Renamed \"" + profile + "\" to \"" + wanted + "\"." : "\"" + wanted + "\" is already taken.";
    }

    /** Asks first; the active profile can't be deleted. */
    void delete(String profile) {
        // The profile is deleted only when the confirm button runs the action.
        field_22787.method_1507(new VeloConfirmScreen(this, "Delete profile",
                "Delete \"" + profile + "\"? This can't be undone.", "Delete", () -> {
                    VeloProfileManager.delete(profile);
                    status = "Deleted \"" + profile + "\".";
                }));
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Runs the first hit under the pointer; the loop goes over a copy in case an action
        // changes the list.
        for (VeloUi.Hit hit : List.copyOf(hits)) {
            if (hit.contains(click.comp_4798(), click.comp_4799())) {
                hit.action().run();
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }
}
