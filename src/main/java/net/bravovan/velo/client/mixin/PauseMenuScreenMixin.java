/*
 * Lets the pause screen serve as PauseMenu.Env, so PauseMenu can list its buttons, read their
 * message keys and drop one from the shadowed list. Hooks at the end of init and at both ends of
 * render call into PauseMenu. Each hook has require = 0, so one whose target is not found is
 * skipped without failing the game.
 */
package net.bravovan.velo.client.mixin;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.title.PauseMenu;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands the pause screen to {@link PauseMenu}: its hotspot buttons join the screen, the dim and
 * glass pass run before the vanilla frame, and the restyled menu is drawn over it.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_433.class)
public abstract class PauseMenuScreenMixin extends class_437 implements PauseMenu.Env {

    @Shadow @Final private List<class_4068> field_33816;

    protected PauseMenuScreenMixin(class_2561 title) {
        super(title);
    }

    /**
     * Runs at the end of init, once the vanilla buttons exist, so each hotspot PauseMenu makes is
     * added after them.
     */
    @Inject(method = "method_25426", at = @At("TAIL"), require = 0)
    private void velo$addMenu(CallbackInfo ci) {
        for (class_339 hotspot : PauseMenu.createHotspots(this)) method_37063(hotspot);
    }

    /**
     * Runs at the start of render, before any vanilla drawing, so PauseMenu's pass lies underneath
     * the frame.
     */
    @Inject(method = "method_25394", at = @At("HEAD"), require = 0)
    private void velo$beforeVanilla(class_332 context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        PauseMenu.beforeVanilla(context, field_22789, field_22790);
    }

    @Inject(method = "method_25394", at = @At("TAIL"), require = 0)
    private void velo$drawMenu(class_332 context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        PauseMenu.render(context, field_22789, field_22790, mouseX, mouseY, this);
    }

    @Override
    public List<class_339> buttons() {
        // Builds a new list on each call from the screen's children, in their order, keeping only
        // the class_339 ones.
        List<class_339> out = new ArrayList<>();
        for (class_364 child : method_25396()) {
            if (child instanceof class_339 widget) out.add(widget);
        }
        return out;
    }

    @Override
    public String keyOf(class_339 widget) {
        class_2561 message = widget.method_25369();
        // Returns the key of a class_2588 message content, or null for a null message or any other
        // kind of content.
        return message != null && message.method_10851() instanceof class_2588 translatable ? translatable.method_11022() : null;
    }

    @Override
    public void undraw(class_339 widget) {
        field_33816.remove(widget);
    }

    @Override
    public class_339 ukulib() {
        // Returns the first button whose lowercased class name contains "ukulib", or null when
        // none does.
        for (class_339 widget : buttons()) {
            if (widget.getClass().getName().toLowerCase(java.util.Locale.ROOT).contains("ukulib")) return widget;
        }
        return null;
    }
}
