/*
 * Draws a two-page social screen from scratch on every frame. Each button drawn records a Hit, and
 * a click runs the first recorded Hit under the pointer. Typed characters build one input line
 * that Enter sends as a friend request or as a message, depending on whether a friend is picked.
 * Every server call is asynchronous, and its reply is handed to field_22787.execute before status
 * or conversation change. Friend and party data are read fresh from SocialClient on each frame
 * rather than kept here.
 */
package net.bravovan.velo.client.gui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.bravovan.velo.client.network.SocialClient;

/**
 * Friends and party: the friend list with unread counts, friend requests, a conversation with the
 * picked friend (and a report of them), adding a friend by name; the party page starts a party,
 * invites online friends, reports a member and leaves. One line of input at the bottom: a name on
 * the friends page without a pick, else a message to the picked friend. Enter sends.
 */
@Environment(EnvType.CLIENT)
public final class FriendsScreen extends class_437 {
    /**
     * Height of every button; list rows step by ROW + 2, party member rows by ROW.
     */
    private static final int ROW = 14;

    private final class_437 parent;
    /**
     * Chooses which page draws, and makes submit ignore the input line.
     */
    private boolean partyPage;
    /**
     * Null means the input line adds a friend by name; it also lets loadConversation drop replies
     * for a friend no longer picked.
     */
    private SocialClient.Friend picked;
    /**
     * Replaced as a whole by loadConversation, never edited in place.
     */
    private List<JsonObject> conversation = List.of();
    private final StringBuilder input = new StringBuilder();
    private String status = "";
    /**
     * Rebuilt on every frame, so a click only matches buttons drawn in the last frame.
     */
    private final List<Hit> hits = new ArrayList<>();

    /**
     * Half-open box: a Hit at x 20 with width 50 takes mx from 20 up to but not including 70.
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {
        boolean inside(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    public FriendsScreen() {
        // The screen shown when this one is built becomes the screen to return to.
        this(class_310.method_1551().field_1755);
    }

    public FriendsScreen(class_437 parent) {
        super(class_2561.method_43470("Friends"));
        this.parent = parent;
    }

    /** Opens the party page (from a party invite toast). */
    public static void openParty() {
        // Built with the no-argument constructor, so the current screen becomes the parent.
        FriendsScreen screen = new FriendsScreen();
        screen.partyPage = true;
        class_310.method_1551().method_1507(screen);
    }

    @Override
    protected void method_25426() {
        // The check runs after the refresh finishes, so the sign-in hint shows only when there is
        // still no snapshot.
        SocialClient.refresh().thenRun(() -> field_22787.execute(() -> {
            if (SocialClient.snapshot() == null) status = "Sign in to Velo Network to see your friends.";
        }));
    }

    @Override
    public void method_25419() {
        // Closing goes back to the parent and not to the game.
        field_22787.method_1507(parent);
    }

    // ---- drawing ----

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // Cleared first so buttons from the last frame, or from the other page, stop taking
        // clicks.
        hits.clear();
        int x = 20, y = 12;
        button(g, x, y, "Friends", () -> partyPage = false, !partyPage);
        button(g, x + 70, y, "Party", () -> partyPage = true, partyPage);
        y += 22;
        if (partyPage) drawParty(g, x, y);
        else drawFriends(g, x, y);
        int by = field_22790 - 22;
        g.method_25294(x, by - 2, field_22789 - 20, by + 12, 0x80000000);
        // Empty on the party page, where Enter does nothing.
        String hint = partyPage ? "" : picked == null ? "Add a friend by name: " : "Message " + picked.username + ": ";
        g.method_25303(field_22793, hint + input + "_", x + 4, by + 1, 0xFFFFFFFF);
        if (!status.isEmpty()) g.method_25303(field_22793, status, x, by - 14, 0xFFB3A8A9);
        super.method_25394(g, mouseX, mouseY, delta);
    }

    private void drawFriends(class_332 g, int x, int y) {
        SocialClient.State state = SocialClient.snapshot();
        // Without a snapshot the list stays blank, and the status set at init explains why.
        if (state == null) return;
        for (SocialClient.Friend f : state.incoming) {
            g.method_25303(field_22793, f.username + " wants to be friends", x, y + 3, 0xFFFFD56A);
            int bx = x + 12 + field_22793.method_1727(f.username + " wants to be friends");
            button(g, bx, y, "Accept", () -> call("/v1/friends/accept", uuid(f.uuid)), false);
            button(g, bx + 60, y, "Decline", () -> call("/v1/friends/decline", uuid(f.uuid)), false);
            y += ROW + 2;
        }
        if (state.friends.isEmpty()) g.method_25303(field_22793, "No friends yet.", x, y + 3, 0xFF8A8A95);
        for (SocialClient.Friend f : state.friends) {
            boolean on = picked != null && picked.uuid.equals(f.uuid);
            // Unread counts show only above zero, e.g. "● name  (3)"; ● marks online and ○
            // offline.
            String line = (f.online ? "\u25cf " : "\u25cb ") + f.username + (f.unread > 0 ? "  (" + f.unread + ")" : "");
            button(g, x, y, line, () -> pick(f), on);
            y += ROW + 2;
        }
        int cx = field_22789 / 2;
        int cy = 34;
        if (picked != null) {
            g.method_25303(field_22793, picked.username, cx, cy, 0xFFFFFFFF);
            // picked is cleared at once, without waiting for the reply; the conversation stops
            // drawing because it needs a pick.
            button(g, field_22789 - 80, cy - 3, "Remove", () -> {
                call("/v1/friends/remove", uuid(picked.uuid));
                picked = null;
            }, false);
            // Copied to a local so the Report action does not read picked, which Remove sets to
            // null.
            SocialClient.Friend them = picked;
            button(g, field_22789 - 130, cy - 3, "Report",
                    () -> field_22787.method_1507(new ReportScreen(this, them.uuid, them.username)), false);
            cy += ROW;
            // Only the last 12 messages draw: with 20 messages, the sublist is 8 to 20.
            for (JsonObject m : conversation.subList(Math.max(0, conversation.size() - 12), conversation.size())) {
                // A message counts as your own when its "from" equals your UUID.
                boolean mine = m.get("from").getAsString().equals(SocialClient.myUuidPublic());
                g.method_25303(field_22793, (mine ? "You: " : picked.username + ": ") + m.get("text").getAsString(),
                        cx, cy, mine ? 0xFFB3A8A9 : 0xFFFFFFFF);
                cy += 11;
            }
        }
    }

    private void drawParty(class_332 g, int x, int y) {
        JsonObject party = SocialClient.party();
        // Without a party, the only control is the start button.
        if (party == null) {
            button(g, x, y, "Start a party", () -> call("/v1/party/create", new JsonObject()), false);
            return;
        }
        List<String[]> others = new ArrayList<>();
        for (JsonElement e : party.getAsJsonArray("members")) {
            JsonObject m = e.getAsJsonObject();
            boolean leader = m.has("leader") && m.get("leader").getAsBoolean();
            g.method_25303(field_22793, m.get("name").getAsString() + (leader ? "  (leader)" : ""), x, y + 3, 0xFFFFFFFF);
            // You are left out of the report list, so the Report button shows only when someone
            // else is in the party.
            if (!m.get("uuid").getAsString().equals(SocialClient.myUuidPublic()))
                others.add(new String[]{m.get("uuid").getAsString(), m.get("name").getAsString()});
            y += ROW;
        }
        button(g, x, y + 4, "Leave party", () -> call("/v1/party/leave", new JsonObject()), false);
        if (!others.isEmpty())
            button(g, x + 90, y + 4, "Report", () -> field_22787.method_1507(ReportScreen.party(this, others)), false);
        // Only the leader sees the invite list.
        if (!SocialClient.isPartyLeader()) return;
        y += ROW + 12;
        g.method_25303(field_22793, "Invite:", x, y, 0xFF8A8A95);
        y += ROW;
        for (SocialClient.Friend f : SocialClient.friends()) {
            // Offline friends get no invite button.
            if (!f.online) continue;
            button(g, x, y, "Invite " + f.username, () -> call("/v1/party/invite", uuid(f.uuid)), false);
            y += ROW + 2;
        }
    }

    private void button(class_332 g, int x, int y, String label, Runnable action, boolean selected) {
        // Five pixels of padding on each side of the label.
        int w = field_22793.method_1727(label) + 10;
        g.method_25294(x, y, x + w, y + ROW, selected ? 0xFF3A3A48 : 0xFF1E1E26);
        g.method_25303(field_22793, label, x + 5, y + 3, 0xFFFFFFFF);
        hits.add(new Hit(x, y, w, ROW, action));
    }

    // ---- input ----

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Loops over a copy so an action that changes hits cannot disturb it; only the first match
        // runs.
        for (Hit hit : List.copyOf(hits)) {
            if (hit.inside(click.comp_4798(), click.comp_4799())) {
                hit.action().run();
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25400(class_11905 input) {
        // The cap is checked before appending, and a code point beyond the basic plane adds two
        // chars, so the length can reach 257. Every character is consumed.
        if (this.input.length() < 256) this.input.appendCodePoint(input.comp_4793());
        return true;
    }

    @Override
    public boolean method_25404(class_11908 key) {
        // With an empty input, backspace falls through to the parent handler.
        if (key.comp_4795() == 259 && input.length() > 0) { // backspace
            input.setLength(input.length() - 1);
            return true;
        }
        if (key.comp_4795() == 257 || key.comp_4795() == 335) { // enter
            submit();
            return true;
        }
        return super.method_25404(key);
    }

    private void submit() {
        String text = input.toString().strip();
        // Empty text or the party page leaves the input untouched.
        if (text.isEmpty() || partyPage) return;
        // The line is cleared before the reply comes back; on failure, only the status line shows
        // what happened.
        input.setLength(0);
        if (picked == null) {
            JsonObject body = new JsonObject();
            body.addProperty("target", text);
            call("/v1/friends/request", body);
            return;
        }
        // Copied so that a success reloads the conversation with the friend the message went to,
        // even if the pick changes meanwhile.
        SocialClient.Friend to = picked;
        SocialClient.sendMessage(to.uuid, text).thenAccept(error -> field_22787.execute(() -> {
            status = error == null ? "" : "Not sent: " + error;
            if (error == null) loadConversation(to);
        }));
    }

    private void pick(SocialClient.Friend friend) {
        picked = friend;
        // Emptied first so the previous friend's messages don't show while the new ones load.
        conversation = List.of();
        loadConversation(friend);
        // Also tells the server that this friend's messages are read.
        call("/v1/messages/read", with(friend.uuid));
    }

    private void loadConversation(SocialClient.Friend friend) {
        SocialClient.request("/v1/messages?with=" + friend.uuid, null).thenAccept(reply -> field_22787.execute(() -> {
            // The reference check drops a reply that comes after another friend, or nobody, has
            // been picked.
            if (!reply.ok() || picked != friend) return;
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement e : reply.json().getAsJsonArray("messages")) list.add(e.getAsJsonObject());
            conversation = list;
        }));
    }

    /** A friends/party call; on success the state is fetched again, on failure the error shows. */
    private void call(String path, JsonObject body) {
        // The refresh runs after every reply, failed or not; the status clears on success and
        // shows the server error otherwise.
        SocialClient.request(path, body).thenAccept(reply -> {
            SocialClient.refresh();
            field_22787.execute(() -> status = reply.ok() ? "" : reply.error());
        });
    }

    /**
     * Builds the body {"uuid": id} that the friend and party calls send.
     */
    private static JsonObject uuid(String uuid) {
        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);
        return body;
    }

    /**
     * Builds the body {"with": id} for marking a conversation read.
     */
    private static JsonObject with(String uuid) {
        JsonObject body = new JsonObject();
        body.addProperty("with", uuid);
        return body;
    }
}
