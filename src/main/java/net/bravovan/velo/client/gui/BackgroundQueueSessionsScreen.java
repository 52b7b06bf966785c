/*
 * Lists the background queue sessions and lets the player leave any of them. Nothing is cached:
 * each frame reads the sessions from BackgroundQueueManager again, draws one row per session and
 * records the row's Leave button as a hit area. The click handler then tests the click against the
 * hits from the last frame. No widgets are added, so all drawing and click testing happen in this
 * class.
 */
package net.bravovan.velo.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.MenuPage;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.modules.queue.BackgroundQueueManager;

/** The background queue sessions: each server waited for, since when, its place in line; leave one. */
@Environment(EnvType.CLIENT)
public final class BackgroundQueueSessionsScreen extends VeloWindow implements MenuPage {
    /**
     * Each row takes 26 px: a 22 px card plus a 4 px gap before the next one.
     */
    private static final int ROW_H = 26;

    /**
     * Rebuilt on every frame, so it only ever holds the Leave buttons that were last drawn.
     */
    private final List<VeloUi.Hit> hits = new ArrayList<>();
    /** The session to show first (highlighted), or null. */
    private final String focus;

    /**
     * A focus that matches no session id simply highlights nothing.
     */
    public BackgroundQueueSessionsScreen(class_437 parent, String focus) {
        super(class_2561.method_43470("Background Queue"), 560, 400);
        this.focus = focus;
        returnTo(parent);
    }

    @Override
    public String railId() {
        return "queue";
    }

    @Override
    protected void layoutContent() {
        // No widgets are laid out, because the rows and buttons are drawn by hand on each frame.
        method_37067();
    }

    @Override
    protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float delta) {
        hits.clear();
        int x = contentX();
        int y = contentY();
        int w = contentWidth();
        List<BackgroundQueueManager.Session> sessions = BackgroundQueueManager.sessions();
        // With no sessions there are no rows or buttons, so the click handler finds no hit.
        if (sessions.isEmpty()) {
            context.method_25303(field_22793, "You are not waiting in any server queue.", x, y, VeloUi.muted());
            return;
        }
        // The pause notice pushes the rows 16 px down but does not hide them.
        if (BackgroundQueueManager.suspended.getAsBoolean()) {
            context.method_25303(field_22793, "The queue is paused right now.", x, y, VeloUi.muted());
            y += 16;
        }
        int rowY = y;
        for (BackgroundQueueManager.Session session : sessions) {
            // A row that would run past the content area stops the loop, so any later sessions are
            // not drawn and cannot be left from here until the window is made taller.
            if (rowY + ROW_H > contentBottom()) break;
            boolean highlight = session.id().equals(focus);
            VeloDraw.fillRounded(context, x, rowY, w, ROW_H - 4, 5, highlight ? 0x24FFFFFF : VeloStyle.card());
            // The server name gets the width minus 240 px, which leaves room for the place text at
            // w−150 and the Leave button at w−60.
            context.method_25303(field_22793, VeloUi.trim(session.server(), w - 240), x + 8, rowY + 7, VeloStyle.text());
            // A negative position means no place in line is known yet. For example, position 4
            // reads "#4 · " followed by the time since the wait started.
            String place = (session.position() < 0 ? "waiting" : "#" + session.position()) + " \u00b7 " + VeloUi.ago(session.startedAt());
            context.method_25303(field_22793, place, x + w - 150, rowY + 7, VeloUi.muted());
            hits.add(VeloUi.pill(context, x + w - 60, rowY + 3, 54, 16, "Leave", 3, mouseX, mouseY,
                    () -> BackgroundQueueManager.cancel(session.id())));
            rowY += ROW_H;
        }
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // The loop runs over a copy, so an action that changes the hit list cannot disturb it. The
        // first hit that contains the click wins.
        for (VeloUi.Hit hit : List.copyOf(hits)) {
            if (hit.contains(click.comp_4798(), click.comp_4799())) {
                hit.action().run();
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }
}
