package net.bravovan.velo.client.gui.widget;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6381;
import net.minecraft.class_6382;

/**
 * A clickable widget whose whole body the caller draws. Clicking runs the
 * caller's action, if any; the hover amount passed to the painter eases
 * towards 1 while the card is hovered and clickable.
 */
@Environment(EnvType.CLIENT)
public final class DrawnCard extends class_339 {
	/** Paints the card's body (labels are left to this callback). */
	@FunctionalInterface
	@Environment(EnvType.CLIENT)
	public interface Painter {
		void paint(class_332 context, int x, int y, int width, int height, float hover);
	}

	private final Painter painter;
	private final Runnable onClick;

	private float hover;

	public DrawnCard(int width, int height, String name, Painter painter, Runnable onClick) {
		// The widget is created at (0,0) and is expected to be positioned by its layout.
		super(0, 0, width, height, class_2561.method_43470(name));
		this.painter = painter;
		this.onClick = onClick;
	}

	@Override
	public void method_25348(class_11909 click, boolean doubled) {
		// A card with a null action still receives clicks but ignores them.
		if (this.onClick != null)
			this.onClick.run();
	}

	@Override
	protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
		// Hover eases towards 1 only while the card is hovered and onClick is non-null, so cards
		// with no action never light up.
		this.hover = VeloAnim.step(this.hover, this.method_49606() && this.onClick != null ? 1.0f : 0.0f, 0.096f);
		this.painter.paint(context, this.method_46426(), this.method_46427(), this.method_25368(), this.method_25364(),
				this.hover);
	}

	@Override
	protected void method_47399(class_6382 builder) {
		// The card narrates its name as its title.
		builder.method_37034(class_6381.field_33788, this.method_25369());
	}
}
