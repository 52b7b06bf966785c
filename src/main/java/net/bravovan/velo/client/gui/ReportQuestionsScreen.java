/*
 * Shows one report's question thread at a time, lets the player move between threads, and sends an
 * answer. The constructor picks a thread and then asks ReportQuestions to refresh; when the
 * refresh finishes, it picks again and rebuilds the layout. layoutContent rebuilds the answer box
 * whenever the thread changes or a send succeeds, and it carries typed text over.
 * renderContentLayer draws the header, the message bubbles, the status line and the buttons each
 * frame, and refills the hits list that method_25402 checks on clicks. Typed text is saved into
 * the static draft on close and restored on the next open, but it is cleared on switching threads
 * or after a successful send.
 */
package net.bravovan.velo.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_437;
import net.minecraft.class_7529;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.report.ReportQuestions;

/**
 * The Questions inbox: follow-up questions from the team about the player's
 * own reports, plus answering them. The thread is shown as it happened.
 */
@Environment(EnvType.CLIENT)
public final class ReportQuestionsScreen extends VeloWindow {

    /**
     * Clickable pill areas recorded during the latest render; the list is cleared at the start of
     * each render and read on mouse clicks.
     */
    private final List<VeloUi.Hit> hits = new java.util.ArrayList<>();

    /** Remembered across screen opens within a session. */
    private static String draft = "";

    /**
     * Id of the thread being shown; if it names a thread that is no longer in the list, pick
     * replaces it.
     */
    private String currentId;
    private class_339 answerBox;
    /**
     * Reads the current answer box text; it is reset to an empty supplier whenever the box is
     * thrown away, so stale text is not carried into the next layout.
     */
    private java.util.function.Supplier<String> answerText = () -> "";
    private boolean sending;
    private String status = "";

    public ReportQuestionsScreen(class_437 parent, String startId) {
        super(class_2561.method_43470("Question about your report"), 440, 320);
        this.currentId = startId;
        returnTo(parent);
        // Picking before the refresh shows whatever ReportQuestions already holds; the callback
        // repeats the choice on fresh data and rebuilds the box.
        pick();
        ReportQuestions.refresh(() -> {
            pick();
            layoutContent();
        });
    }

    /** The report to show: the requested one, else the first unread one, else the first. */
    private void pick() {
        java.util.List<ReportQuestions.Question> all = ReportQuestions.last();
        if (all.isEmpty()) return;
        // Keeps currentId if it is still in the list; otherwise it falls back to the first unread
        // thread, then to the first thread. With an empty list the method returns early and
        // currentId stays as it was.
        if (currentId == null || all.stream().noneMatch(q -> q.id().equals(currentId))) {
            currentId = all.stream()
                    .filter(ReportQuestions.Question::unread)
                    .findFirst()
                    .orElse(all.get(0)).id();
        }
        ReportQuestions.Question q = current();
        // Opening a thread marks it read, so the unread fallback moves on to a different unread
        // thread next time.
        if (q != null && q.unread()) ReportQuestions.markRead(q.id());
    }

    private ReportQuestions.Question current() {
        for (ReportQuestions.Question q : ReportQuestions.last()) {
            if (q.id().equals(currentId)) return q;
        }
        return null;
    }

    private int boxTop() {
        // Leaves 90 pixels under the thread for the box and the two rows below it: with
        // contentBottom at 300, the box area starts at 210, the status line sits at 262 and the
        // buttons at 282.
        return contentBottom() - 24 - 16 - 50;
    }

    @Override
    protected void layoutContent() {
        // Keep a half-typed answer alive across re-layouts (inbox refresh).
        String previous = answerBox != null ? answerText.get() : draft;
        // The layout is rebuilt from scratch; answerBox stays null when there is no thread, so
        // render skips the box frame.
        method_37067();
        answerBox = null;

        if (current() == null) return;

        int x = contentX();
        int w = contentWidth();
        int boxY = boxTop();
        int boxH = 46;
        class_7529 box = class_7529.method_71507().method_71508(x + 2).method_71512(boxY + 2).method_71513(false)
                .method_71509(field_22793, w - 4, boxH - 4, class_2561.method_43470("Your answer"));
        // The box gets the 4000 limit and the carried-over text before answerText is pointed at
        // it.
        box.method_44402(4000);
        box.method_44400(previous);
        answerText = box::method_44405;
        answerBox = box;
        method_37063(box);
    }

    @Override
    protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float delta) {
        // hits is refilled every frame, so only the pills drawn in this frame respond to clicks.
        hits.clear();
        int x = contentX();
        int y = contentY();
        int w = contentWidth();

        ReportQuestions.Question q = current();
        if (q == null) {
            context.method_25300(field_22793,
                    "No questions about your reports right now.",
                    x + w / 2, y + 60, VeloStyle.textMuted());
            context.method_25300(field_22793,
                    "When the team needs more details, they show up here.",
                    x + w / 2, y + 74, VeloStyle.textFaint());
            hits.add(VeloUi.pill(context, x + w / 2 - 50, contentBottom() - 18, 100, 18,
                    "Close", 1, mouseX, mouseY, this::requestClose));
            return;
        }

        // Header: which report this thread belongs to + way to switch.
        java.util.List<ReportQuestions.Question> all = ReportQuestions.last();
        int index = all.indexOf(q);
        // Navigation takes 74 pixels only when there are two or more threads, and the title is
        // trimmed to the width that remains.
        int navW = all.size() > 1 ? 74 : 0;
        context.method_25303(field_22793,
                VeloUi.trim("Your report: " + q.title(), w - navW - 6), x, y + 4, VeloStyle.text());
        if (all.size() > 1) {
            hits.add(VeloUi.pill(context, x + w - navW, y, 20, 16, "<", 0, mouseX, mouseY,
                    () -> switchTo(all.get((index - 1 + all.size()) % all.size()).id())));
            context.method_25300(field_22793, (index + 1) + "/" + all.size(),
                    x + w - navW / 2, y + 4, VeloStyle.textMuted());
            hits.add(VeloUi.pill(context, x + w - 20, y, 20, 16, ">", 0, mouseX, mouseY,
                    () -> switchTo(all.get((index + 1) % all.size()).id())));
        }

        // Thread: scrollless chat bubbles, oldest first, bottom-anchored so
        // new messages sit right above the answer box.
        int top = y + 22;
        int bottom = boxTop() - 8;
        int bubbleMax = (int) (w * 0.78f);
        int cursor = bottom;
        context.method_44379(x, top, x + w, bottom);
        // Walks the thread from newest to oldest, stacking bubbles upward from bottom; it stops
        // once cursor is at or above top, so older messages that do not fit are not drawn.
        for (int i = q.thread().size() - 1; i >= 0 && cursor > top; i--) {
            ReportQuestions.Message m = q.thread().get(i);
            java.util.List<String> lines = VeloUi.wrap(m.text(), bubbleMax - 16);
            int textW = 0;
            for (String line : lines) textW = Math.max(textW, field_22793.method_1727(line));
            String who = m.team() ? (m.name().isBlank() ? "Velo team" : m.name() + " \u00b7 Velo team") : "You";
            int bw = Math.max(textW, field_22793.method_1727(who)) + 16;
            // Each bubble is 22 pixels of padding and name line plus 10 per wrapped line, so two
            // lines give 42.
            int bh = lines.size() * 10 + 22;
            cursor -= bh;
            int bx = m.team() ? x : x + w - bw;
            // Own messages use the accent colour with its alpha replaced by 0x66 and sit on the
            // right; team messages use a fixed colour and sit on the left.
            int fill = m.team() ? 0x5A2A2A31 : (MenuKit.accent() & 0x00FFFFFF) | 0x66000000;
            VeloDraw.fillRounded(context, bx, cursor, bw, bh, 8, fill);
            VeloDraw.strokeRounded(context, bx, cursor, bw, bh, 8, VeloStyle.border());
            context.method_25303(field_22793, who, bx + 8, cursor + 6, VeloStyle.textMuted());
            int ly = cursor + 18;
            for (String line : lines) {
                context.method_25303(field_22793, line, bx + 8, ly, VeloStyle.text());
                ly += 10;
            }
            cursor -= 6; // gap between bubbles
        }
        context.method_44380();

        // Answer box + send row.
        if (answerBox != null) {
            boolean hovered = answerBox.method_25405(mouseX, mouseY);
            VeloStyle.drawInputField(context, answerBox.method_46426() - 2, answerBox.method_46427() - 2,
                    answerBox.method_25368() + 4, answerBox.method_25364() + 4, answerBox.method_25370(), hovered);
            // The placeholder appears only when the box is empty and not focused.
            if (answerText.get().isEmpty() && !answerBox.method_25370()) {
                context.method_25303(field_22793, "Your answer - every detail helps us fix it",
                        answerBox.method_46426() + 5, answerBox.method_46427() + 5, VeloStyle.textFaint());
            }
        }
        int rowY = contentBottom() - 38;
        String line = status.isEmpty() ? "Your answer goes straight to the team working on it." : status;
        // Status messages starting with Couldn't, Too or Sign are drawn in a separate colour from
        // the muted default.
        context.method_25303(field_22793, VeloUi.trim(line, w), x, rowY,
                status.startsWith("Couldn't") || status.startsWith("Too") || status.startsWith("Sign")
                        ? -30067 : VeloStyle.textMuted());

        int buttonY = contentBottom() - 18;
        hits.add(VeloUi.pill(context, x, buttonY, 90, 18, "Close", 0, mouseX, mouseY, this::requestClose));
        hits.add(VeloUi.pill(context, x + w - 120, buttonY, 120, 18,
                sending ? "Sending..." : "Send answer", 1, mouseX, mouseY, this::send));
    }

    private void switchTo(String id) {
        // The draft belongs to one thread: switching starts fresh.
        draft = "";
        // Dropping the box makes layoutContent read the cleared draft instead of the old box text.
        if (answerBox != null) {
            answerText = () -> "";
            answerBox = null;
        }
        currentId = id;
        status = "";
        pick();
        layoutContent();
    }

    private void send() {
        ReportQuestions.Question q = current();
        // A second click while a reply is in flight does nothing, and nothing is sent when no
        // thread is shown.
        if (sending || q == null) return;
        String text = answerText.get().trim();
        if (text.isEmpty()) {
            status = "Couldn't send: write an answer first.";
            return;
        }
        sending = true;
        status = "Sending...";
        // The callback gets null on success or an error value otherwise; on success the box is
        // dropped so that the rebuilt box starts empty.
        ReportQuestions.reply(q.id(), text, error -> {
            sending = false;
            if (error == null) {
                status = "Sent - thanks! The team sees it right away.";
                draft = "";
                answerText = () -> "";
                answerBox = null;
                layoutContent();
            } else {
                status = "Couldn't send it: " + error;
            }
        });
    }

    @Override
    protected void requestClose() {
        // Keep the typed answer for a later reopen.
        draft = answerBox != null ? answerText.get() : "";
        super.requestClose();
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Iterates a copy of hits, so changes made while an action runs cannot disturb the loop;
        // the first pill containing the click runs and consumes it, otherwise the click goes to
        // the superclass.
        for (VeloUi.Hit hit : java.util.List.copyOf(hits)) {
            if (hit.contains(click.comp_4798(), click.comp_4799())) {
                hit.action().run();
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }
}
