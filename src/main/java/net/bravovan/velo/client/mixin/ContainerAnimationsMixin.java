package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.modules.rendering.ContainerAnimationsModule;
import net.bravovan.velo.client.modules.rendering.ContainerSlotView;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drives {@link ContainerAnimationsModule} on container screens.
 *
 * <p>While an open or close animation plays, the screen is drawn under the frame's
 * scale and offset, both around the main render and around the background draw
 * ({@code method_2389}). A close is held back until the exit animation is due, and
 * stacks moving between slots are drawn in flight on top of the slots.
 */
@Environment(EnvType.CLIENT)
@Mixin(net.minecraft.class_465.class)
public abstract class ContainerAnimationsMixin {

    // The panel the animations centre on, in screen space.
    @Shadow protected int field_2776;   // x
    @Shadow protected int field_2800;   // y
    @Shadow protected int field_2792;   // width
    @Shadow protected int field_2779;   // height
    // The screen handler whose slots are tracked.
    @Shadow @org.spongepowered.asm.mixin.Final protected net.minecraft.class_1703 field_2797;

    /**
     * True only while a matrix pushed here still awaits its pop; each push is paired with exactly
     * one pop.
     */
    @org.spongepowered.asm.mixin.Unique private boolean velo$pushed;
    /**
     * Set only around the close call in velo$begin, so velo$close lets that one close through.
     */
    @org.spongepowered.asm.mixin.Unique private boolean velo$reallyClose;
    /**
     * One slot view per screen instance, refilled every frame.
     */
    @org.spongepowered.asm.mixin.Unique private final ContainerSlotView velo$slots =
            new ContainerSlotView();

    /**
     * With require = 0, the screen still renders normally if this target is missing.
     */
    @Inject(method = "method_71085", at = @At("HEAD"), require = 0)
    private void velo$begin(net.minecraft.class_332 ctx, int mouseX, int mouseY, float delta,
                           org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Cleared first, so a flag left over from an earlier frame can never cause an extra pop.
        velo$pushed = false;
        if (!ContainerAnimationsModule.active()) return;
        // Exit animation is over: perform the real close.
        if (ContainerAnimationsModule.closeDue(this)) {
            // The flag is cleared right after the call. Returning here skips the push, since the
            // screen is closing.
            velo$reallyClose = true;
            ((net.minecraft.class_437) (Object) this).method_25419();
            velo$reallyClose = false;
            return;
        }
        velo$pushed = velo$push(ctx);
    }

    /** Push the animation frame's matrix — a scale about the panel's centre plus
     *  an offset — if an animation is playing. */
    @org.spongepowered.asm.mixin.Unique
    private boolean velo$push(net.minecraft.class_332 ctx) {
        // The frame is read as {scale, x offset, y offset}.
        float[] f = ContainerAnimationsModule.frame(this);
        if (!ContainerAnimationsModule.animating(f)) return false;
        // The panel's centre. For example, x 100 and width 176 give cx 188.
        float cx = field_2776 + field_2792 / 2f, cy = field_2800 + field_2779 / 2f;
        // Order matters: move to the centre plus offset, scale, then move back. The scale pivots
        // on the panel's centre, so the centre lands exactly at the offset.
        ctx.method_51448().pushMatrix();
        ctx.method_51448().translate(cx + f[1], cy + f[2]);
        ctx.method_51448().scale(f[0], f[0]);
        ctx.method_51448().translate(-cx, -cy);
        return true;
    }

    /** Applies the same transform around the background draw. */
    @Inject(method = "method_25420", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_465;method_2389(Lnet/minecraft/class_332;FII)V"), require = 0)
    private void velo$beginWindow(net.minecraft.class_332 ctx, int mouseX, int mouseY, float delta,
                                  org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Popped straight after the background draw by velo$endWindow.
        velo$pushed = ContainerAnimationsModule.active()
                && velo$push(ctx);
    }

    @Inject(method = "method_25420", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_465;method_2389(Lnet/minecraft/class_332;FII)V", shift = At.Shift.AFTER),
            require = 0)
    private void velo$endWindow(net.minecraft.class_332 ctx, int mouseX, int mouseY, float delta,
                                org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Clearing the flag keeps velo$end from popping this push a second time.
        if (velo$pushed) { ctx.method_51448().popMatrix(); velo$pushed = false; }
    }

    @Inject(method = "method_71085", at = @At("RETURN"), require = 0)
    private void velo$end(net.minecraft.class_332 ctx, int mouseX, int mouseY, float delta,
                         org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // The pop comes before the flights are drawn, so they are not scaled with the panel.
        if (velo$pushed) { ctx.method_51448().popMatrix(); velo$pushed = false; }

        // ── Item movement: track slot changes and draw the stacks in flight. ──
        //
        // Runs after the matrix pop, so the flights draw untransformed over the slots.
        if (!ContainerAnimationsModule.itemMovement()) return;
        // One timestamp serves both tracking and every flight position in this frame.
        long now = System.nanoTime();
        ContainerAnimationsModule.track(velo$slots.set(field_2797, field_2776, field_2800,
                        (Object) this instanceof net.minecraft.class_481), now);

        java.util.Iterator<ContainerAnimationsModule.Flight> it =
                ContainerAnimationsModule.FLIGHTS.iterator();
        while (it.hasNext()) {
            ContainerAnimationsModule.Flight fl = it.next();
            int[] at = ContainerAnimationsModule.flightPosition(fl, now);
            // Removed through the iterator, so the loop can go on after a landed flight is
            // dropped.
            if (at == null) { it.remove(); continue; }   // landed — stop drawing it
            net.minecraft.class_1799 stack = (net.minecraft.class_1799) fl.stack();
            ctx.method_51445(stack, at[0], at[1]);
            ctx.method_51431(((net.minecraft.class_437) (Object) this).method_64506(), stack, at[0], at[1]);
        }
    }

    /** Hides a slot's item while a stack is still flying into it. */
    @Inject(method = "method_2385", at = @At("HEAD"), cancellable = true, require = 0)
    private void velo$hideIncoming(net.minecraft.class_332 ctx, net.minecraft.class_1735 slot, int mouseX, int mouseY,
                                   org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Cancelling skips the whole slot draw, so the landing stack is not shown twice.
        if (ContainerAnimationsModule.itemMovement()
                && ContainerAnimationsModule.hiddenUntilLanded(slot.field_7874)) {
            ci.cancel();
        }
    }

    /** Holds back the screen's close so the exit animation can play first;
     *  {@code velo$reallyClose} lets the final close through. */
    @Inject(method = "method_25419", at = @At("HEAD"), cancellable = true, require = 0)
    private void velo$close(org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // The final close from velo$begin passes straight through.
        if (velo$reallyClose) return;
        // The close is cancelled only if beginClose accepts it; otherwise the screen closes at
        // once.
        if (ContainerAnimationsModule.closeAnimation()
                && ContainerAnimationsModule.beginClose(this)) {
            ci.cancel();
        }
    }
}
