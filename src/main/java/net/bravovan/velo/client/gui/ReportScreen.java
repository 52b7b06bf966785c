/*
 * Client-side report window: the user picks whom to report (a fixed target in dm mode, or one of
 * the party members in party mode), picks a category, can add a note and can choose whether to
 * attach the chat, and then sends the report through SocialClient. Each render draws the form from
 * fields and rebuilds the hits list. Clicks are matched against that list. layoutContent recreates
 * the note field and keeps its text. A successful reply switches the screen to a thanks view.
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
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.network.SocialClient;
import net.bravovan.velo.client.theme.ThemeManager;

/** Report window: pick the reported player (party mode), a category, optionally attach the chat. */
@Environment(EnvType.CLIENT)
public final class ReportScreen extends VeloWindow {
	/**
	 * Each pair is {id kept in category and sent, label drawn on the pill}. The default category
	 * "spam" is the first id.
	 */
	private static final String[][] CATEGORIES = {
		{"spam", "Spam"}, {"scam", "Scam"}, {"insult", "Insulting"},
		{"harassment", "Harassment"}, {"inappropriate", "Inappropriate"}, {"other", "Other"}};

	private final String targetUuid, targetName; // DM mode
	private final String context;                // dm | party
	/**
	 * A non-empty list preselects its first entry in the constructor. An empty list leaves
	 * chosenUuid null, and send then does nothing.
	 */
	private final List<String[]> candidates;      // party mode: {uuid,name}; null = fixed target
	private String chosenUuid, chosenName;
	private String category = "spam";
	private boolean attach = true;
	private class_342 reason;

	private final List<VeloUi.Hit> hits = new ArrayList<>();
	private String status = "";
	private boolean sending, sent;

	public ReportScreen(class_437 parent, String targetUuid, String targetName) {
		this(parent, targetUuid, targetName, "dm", null);
	}

	private ReportScreen(class_437 parent, String targetUuid, String targetName, String context, List<String[]> candidates) {
		super(class_2561.method_43470("Report"), 340, 300);
		returnTo(parent);
		this.targetUuid = targetUuid;
		this.targetName = targetName;
		this.context = context;
		this.candidates = candidates;
		this.chosenUuid = targetUuid;
		this.chosenName = targetName;
		if (candidates != null && !candidates.isEmpty()) {
			this.chosenUuid = candidates.get(0)[0];
			this.chosenName = candidates.get(0)[1];
		}
	}

	/** Party-chat report: the reported player is a party member. */
	public static ReportScreen party(class_437 parent, List<String[]> members) {
		return new ReportScreen(parent, null, null, "party", members);
	}

	@Override
	protected void layoutContent() {
		// The field is rebuilt on every layout, so the typed note is read first and restored
		// below.
		String keep = reason == null ? "" : reason.method_1882();
		method_37067();
		// In party mode the note box sits 24 pixels lower (98 instead of 74) to leave room for the
		// "Who?" row.
		int top = contentY() + (candidates != null ? 98 : 74);
		reason = new class_342(this.field_22793, contentX(), top, contentWidth(), 18, class_2561.method_43470("Note"));
		reason.method_47404(VeloUi.placeholder("What happened? (optional)"));
		reason.method_1880(500);
		reason.method_1852(keep);
		method_37063(reason);
	}

	@Override
	protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float delta) {
		// Hits are rebuilt on every render, so clicks always match the positions of the last draw.
		hits.clear();
		int x = contentX(), y = contentY(), w = contentWidth();
		if (sent) {
			context.method_25303(this.field_22793, "Thanks - the Velo Client team will look at it.",
				x, y + 10, ThemeManager.active().text());
			// y is raised before each line and each line is drawn at y + 12, so the first line
			// lands 24 pixels below the top. That is under the thanks line, which is drawn at +10.
			for (String line : VeloUi.wrap("You can also block " + chosenName
					+ " so they can't message you any more.", w)) {
				y += 12;
				context.method_25303(this.field_22793, line, x, y + 12, VeloUi.muted());
			}
			hits.add(VeloUi.pill(context, x + w - 70, contentBottom() - 20, 70, 20, "Close", 1, mouseX, mouseY, this::requestClose));
			return;
		}

		if (candidates != null) {
			context.method_25303(this.field_22793, "Who?", x, y, VeloUi.muted());
			int px = x;
			for (String[] member : candidates) {
				// Pill width is the text width plus 14 pixels of padding. Member pills stay on one
				// row, while category pills wrap.
				int pw = this.field_22793.method_1727(member[1]) + 14;
				boolean on = member[0].equals(chosenUuid);
				hits.add(VeloUi.pill(context, px, y + 11, pw, 16, member[1], on ? 1 : 0, mouseX, mouseY,
					() -> { this.chosenUuid = member[0]; this.chosenName = member[1]; }));
				px += pw + 4;
			}
			y += 32;
		} else {
			context.method_25303(this.field_22793, "Reporting " + targetName, x, y, ThemeManager.active().text());
			y += 14;
		}

		context.method_25303(this.field_22793, "What is it?", x, y, VeloUi.muted());
		int cx = x, cy = y + 11;
		for (String[] cat : CATEGORIES) {
			int pw = this.field_22793.method_1727(cat[1]) + 14;
			// The pill moves to a new row 20 pixels lower when it would cross the right edge. For
			// example, with w = 300, cx = x + 250 and pw = 60, the right end reaches x + 310,
			// which is past x + 300.
			if (cx + pw > x + w) { cx = x; cy += 20; }
			boolean on = cat[0].equals(category);
			hits.add(VeloUi.pill(context, cx, cy, pw, 16, cat[1], on ? 1 : 0, mouseX, mouseY, () -> this.category = cat[0]));
			cx += pw + 4;
		}

		// The checkbox goes below the note field: 19 pixels past the field's top edge (its height
		// is 18) plus a 7-pixel gap.
		int boxY = reason.method_46427() + 19 + 7;
		VeloDraw.fillRounded(context, x, boxY, 12, 12, 3, attach ? ThemeManager.active().accentStart() : 0xFF3A3A40);
		if (attach) context.method_25303(this.field_22793, "v", x + 3, boxY + 2, ThemeManager.active().onAccent());
		// The hit area spans the full width, so a click on the label also toggles attach.
		hits.add(new VeloUi.Hit(x, boxY - 2, w, 16, () -> this.attach = !this.attach));
		context.method_25303(this.field_22793, VeloUi.trim("Attach the recent messages of this chat for staff", w - 18),
			x + 18, boxY + 2, ThemeManager.active().text());

		int noteY = boxY + 20;
		for (String line : VeloUi.wrap("Chats aren't watched by anyone - chat at your own risk. "
				+ "Reports are read by people, so not every message can be checked or acted on.", w)) {
			context.method_25303(this.field_22793, line, x, noteY, VeloUi.muted());
			noteY += 10;
		}

		if (!status.isEmpty())
			context.method_25303(this.field_22793, VeloUi.trim(status, w - 90), x, contentBottom() - 14, 0xFFFF8A8A);
		hits.add(VeloUi.pill(context, x + w - 80, contentBottom() - 20, 80, 20,
			sending ? "Sending..." : "Send report", 3, mouseX, mouseY, this::send));
	}

	private void send() {
		// The sending flag blocks repeated sends while a request is pending.
		if (sending || chosenUuid == null) return;
		sending = true;
		SocialClient.reportPlayer(chosenUuid, category, reason.method_1882(), context, attach).thenAccept(reply ->
			class_310.method_1551().execute(() -> {
				sending = false;
				if (reply.ok()) {
					this.sent = true;
					method_37067(); // drop the note box for the thanks view
				} else {
					// sent stays false, so the form remains and the user can send again.
					this.status = reply.error();
				}
			}));
	}

	@Override
	public boolean method_25402(class_11909 click, boolean doubled) {
		// The first hit in the list that contains the click runs and consumes the click. Clicks
		// outside every hit go to the default handling.
		for (VeloUi.Hit hit : List.copyOf(hits)) if (hit.contains(click.comp_4798(), click.comp_4799())) { hit.action().run(); return true; }
		return super.method_25402(click, doubled);
	}
}
