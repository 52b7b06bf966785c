/*
 * Lists the waypoints of the current world, with Delete, Rename, Share and, when WaypointTeleport
 * reports it available, Teleport buttons on each row, plus an Add here button beside a name box.
 * layoutContent rebuilds the name box and carries its text over; addHere and rename both read the
 * box through typedName and empty it after use. Each frame, renderContentLayer clears hits and
 * refills them, and the click override runs the first hit that contains the point.
 */
package net.bravovan.velo.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_746;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.MenuPage;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.client.waypoints.Waypoint;
import net.bravovan.velo.client.waypoints.WaypointManager;
import net.bravovan.velo.client.waypoints.WaypointTeleport;

/**
 * The waypoints of the world you are in: add one where you stand, rename, share in chat, teleport
 * (where the server offers /tp) or delete. The name box names new and renamed waypoints.
 */
@Environment(EnvType.CLIENT)
public final class WaypointsScreen extends VeloWindow implements MenuPage {
    /**
     * Row pitch: rows are drawn ROW_H - 4 tall and stop 14 pixels above contentBottom(), which
     * leaves room for the status line.
     */
    private static final int ROW_H = 26;

    private final List<VeloUi.Hit> hits = new ArrayList<>();
    /**
     * Replaced on every layout and null before the first one; typedName and layoutContent check
     * for null.
     */
    private class_342 name;
    private String status = "";

    public WaypointsScreen(class_437 parent) {
        super(class_2561.method_43470("Waypoints"), 600, 440);
        returnTo(parent);
    }

    @Override
    public String railId() {
        return "waypoints";
    }

    @Override
    public int shellMaxContentWidth() {
        return 620;
    }

    @Override
    protected void layoutContent() {
        // The old box's text is read before the box is replaced, so a re-layout keeps what was
        // typed.
        String typed = name == null ? "" : name.method_1882();
        method_37067();
        name = new class_342(field_22793, contentX(), contentY() + 14, 200, 18, class_2561.method_43470("Waypoint name"));
        name.method_47404(VeloUi.placeholder("Waypoint name..."));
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
        String world = WaypointManager.currentWorldKey();
        // A null key means no world is joined. The page then shows a hint and registers no hits,
        // so clicks fall through to the window.
        if (world == null) {
            context.method_25303(field_22793, "Join a world to see and add its waypoints.", x, y, VeloUi.muted());
            return;
        }
        context.method_25303(field_22793, "Waypoints in " + VeloUi.trim(WaypointManager.worldName(world), w - 120),
                x, y, VeloUi.muted());
        // The Add here button sits 8 pixels right of the 200-wide name box, on the same line.
        hits.add(VeloUi.pill(context, x + 208, y + 14, 90, 18, "Add here", 1, mouseX, mouseY, this::addHere));

        boolean tp = WaypointTeleport.available();
        int rowY = y + 42;
        for (Waypoint waypoint : WaypointManager.inWorld(world)) {
            // Waypoints that don't fit are skipped along with their buttons; there is no
            // scrolling.
            if (rowY + ROW_H > contentBottom() - 14) break;
            boolean hover = VeloUi.inside(mouseX, mouseY, x, rowY, w, ROW_H - 4);
            VeloDraw.fillRounded(context, x, rowY, w, ROW_H - 4, 5, hover ? 0x1FFFFFFF : VeloStyle.card());
            // The alpha byte is forced to opaque, so a colour stored without alpha, such as
            // 0x00FF00, still shows.
            VeloDraw.fillCircle(context, x + 11, rowY + 11, 4, waypoint.color | 0xFF000000);
            String where = waypoint.x + " " + waypoint.y + " " + waypoint.z;
            context.method_25303(field_22793, VeloUi.trim(waypoint.name, 150), x + 22, rowY + 7, VeloStyle.text());
            context.method_25303(field_22793, where, x + 180, rowY + 7, VeloUi.muted());
            // Buttons are placed right to left starting 6 pixels inside the edge; each is 56 wide
            // and the 60-pixel step leaves 4 pixels between them.
            int bx = x + w - 6;
            bx -= 56;
            // The lambda captures this row's world and waypoint; the list is read again next
            // frame, so the row disappears then.
            hits.add(VeloUi.pill(context, bx, rowY + 3, 56, 16, "Delete", 3, mouseX, mouseY, () -> {
                WaypointManager.remove(world, waypoint);
                status = "Deleted \"" + waypoint.name + "\".";
            }));
            bx -= 60;
            hits.add(VeloUi.pill(context, bx, rowY + 3, 56, 16, "Rename", 0, mouseX, mouseY, () -> rename(waypoint)));
            bx -= 60;
            hits.add(VeloUi.pill(context, bx, rowY + 3, 56, 16, "Share", 0, mouseX, mouseY, () -> {
                WaypointManager.shareInChat(waypoint);
                status = "Shared \"" + waypoint.name + "\" in chat.";
            }));
            if (tp) {
                bx -= 60;
                hits.add(VeloUi.pill(context, bx, rowY + 3, 56, 16, "Teleport", 2, mouseX, mouseY,
                        () -> WaypointTeleport.teleport(waypoint.x, waypoint.y, waypoint.z, waypoint.dimension)));
            }
            rowY += ROW_H;
        }
        if (!status.isEmpty()) {
            context.method_25303(field_22793, status, x, contentBottom() - 8, VeloUi.muted());
        }
    }

    private String typedName() {
        return name == null ? "" : name.method_1882().strip();
    }

    /** A waypoint where you stand, named from the box (or numbered). */
    void addHere() {
        // Returns without any change when there is no player. An empty name becomes "Waypoint N",
        // where N is one more than the count in this world, so with 3 waypoints the new one is
        // Waypoint 4.
        class_746 player = class_310.method_1551().field_1724;
        if (player == null) return;
        String wanted = typedName();
        if (wanted.isEmpty()) {
            wanted = "Waypoint " + (WaypointManager.inWorld(WaypointManager.currentWorldKey()).size() + 1);
        }
        // Coordinates are floored, so standing at x = -0.5 gives -1, where a plain int cast would
        // give 0.
        WaypointManager.add(new Waypoint(wanted, (int) Math.floor(player.method_23317()), (int) Math.floor(player.method_23318()),
                (int) Math.floor(player.method_23321()), ClientCompat.dimensionId(), 0));
        name.method_1852("");
        status = "Added \"" + wanted + "\".";
    }

    void rename(Waypoint waypoint) {
        // A name is required first. The status is built before WaypointManager.rename so that it
        // can quote the old name.
        String wanted = typedName();
        if (wanted.isEmpty()) {
            status = "Type the new name first.";
            return;
        }
        status = "Renamed \"" + waypoint.name + "\" to \"" + wanted + "\".";
        WaypointManager.rename(waypoint, wanted);
        name.method_1852("");
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // The first hit from the last frame that contains the point runs; otherwise the window
        // handles the click.
        for (VeloUi.Hit hit : List.copyOf(hits)) {
            if (hit.contains(click.comp_4798(), click.comp_4799())) {
                hit.action().run();
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }
}
