/*
 * Draws a widget's message as an uppercase label, one character at a time in the title screen's
 * tile font with a faint colour, then a 1-pixel border-coloured rule from just past the text to
 * the widget's right edge. Clicks are reported as unhandled, and narration reads the unmodified
 * message.
 */
package net.bravovan.velo.client.gui.widget;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6381;
import net.minecraft.class_6382;
import net.bravovan.velo.client.gui.title.TitleScreenTheme;

/** Non-interactive uppercase section label followed by a horizontal rule. */
@Environment(EnvType.CLIENT)
public final class VeloSectionHeader extends class_339 {
	public VeloSectionHeader(int x, int y, int width, int height, String text) {
		super(x, y, width, height, net.minecraft.class_2561.method_43470(text));
	}

	@Override
	public boolean method_25402(class_11909 click, boolean longPress) {
		return false;
	}

	@Override
	protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
		String label = this.method_25369().getString().toUpperCase(Locale.ROOT);
		class_327 textRenderer = class_310.method_1551().field_1772;
		int x = this.method_46426();
		// The text row sits 11 pixels above the widget's bottom edge.
		int y = this.method_46427() + this.method_25364() - 11;

		int cursor = x;
		for (int i = 0; i < label.length(); i++) {
			class_2561 character = TitleScreenTheme.tileFont(String.valueOf(label.charAt(i)));
			context.method_27535(textRenderer, character, cursor, y, VeloStyle.textFaint());
			// Advance by the glyph's width plus a 1-pixel gap between characters.
			cursor += textRenderer.method_27525(character) + 1;
		}
		int lineX = cursor + 6;
		// The rule is skipped when it would start at or past the right edge, e.g. x=10, width=100,
		// cursor=104 gives lineX=110, which is not below 110.
		if (lineX < this.method_46426() + this.method_25368()) {
			context.method_25294(lineX, y + 3, this.method_46426() + this.method_25368(), y + 4, VeloStyle.border());
		}
	}

	@Override
	protected void method_47399(class_6382 builder) {
		builder.method_37034(class_6381.field_33788, this.method_25369());
	}
}
