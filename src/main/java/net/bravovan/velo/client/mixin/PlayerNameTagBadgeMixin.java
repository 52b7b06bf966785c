/*
 * Rewrites the name tag text shown above players in the world. The hook takes vanilla's result,
 * restyles it, adds a badge for the local player or online Velo users, then lets TierTags decorate
 * it. The result replaces vanilla's only when it is a different object.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Adds Velo badges and tier tags to player name tags in the world. */
@Environment(EnvType.CLIENT)
@Mixin(net.minecraft.class_897.class)
public abstract class PlayerNameTagBadgeMixin {

    /**
     * Runs at RETURN so vanilla's text is available to build on.
     */
    @Inject(method = "method_62426", at = @At("RETURN"), cancellable = true)
    private void velo$playerNameTag(net.minecraft.class_1297 entity,
                                    CallbackInfoReturnable<net.minecraft.class_2561> cir) {
        // A null tag or a non-player entity leaves vanilla's result alone.
        final net.minecraft.class_2561 original = cir.getReturnValue();
        if (original == null || !(entity instanceof net.minecraft.class_1657 player)) return;
        final boolean self = entity == net.minecraft.class_310.method_1551().field_1724;
        // nick hider: other players' tags are drawn as plain text in a fixed color; own tag untouched
        final String name = player.method_7334().name(); // extract BEFORE any rewrites
        final net.minecraft.class_2561 styled;
        // Nick hider applies only to other players; the local player's tag keeps its styling.
        if (!self && net.bravovan.velo.client.modules.qol.NickHiderModule.isActive()) {
            // Flattens the text to a plain string with a single class_124.field_1051 color,
            // dropping all original styling.
            styled = net.minecraft.class_2561.method_43470(original.getString())
                    .method_10862(net.minecraft.class_2583.field_24360.method_27706(
                            net.minecraft.class_124.field_1051));
        } else {
            // Otherwise NameStyles styles the tag, with 2 as its last argument.
            styled = net.bravovan.velo.client.namestyle.NameStyles.tagName(original, name, 2);
        }
        net.minecraft.class_2561 tag = styled;
        // The local player always gets a badge; others only when VeloUserRegistry lists them
        // online.
        if (self || net.bravovan.velo.client.network.VeloUserRegistry.isOnline(
                player.method_5667(), name)) {
            // Own badge kind comes from ownKind, others from kindOf with their method_5667 value
            // and name.
            final int kind = self ? net.bravovan.velo.client.gui.VeloBadge.ownKind()
                    : net.bravovan.velo.client.gui.VeloBadge.kindOf(player.method_5667(), name);
            tag = net.bravovan.velo.client.gui.VeloBadge.prefixWithBadge(tag, kind);
        }
        // Tier decoration runs on every path, badge or not.
        tag = net.bravovan.velo.client.tiers.TierTags.decorate(
                tag, player.method_5667(), false);
        // Reference comparison: if no step returned a new object, vanilla's value is kept.
        if (tag != original) cir.setReturnValue(tag);
    }
}
