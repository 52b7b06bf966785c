package net.bravovan.velo.client.mixin;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_303;
import net.minecraft.class_338;
import net.minecraft.class_7469;
import net.minecraft.class_7591;
import net.bravovan.velo.client.modules.qol.ChatTweaksModule;
import net.bravovan.velo.client.pvp.PvpCompat;
import net.bravovan.velo.client.serverpacks.ServerData;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * ChatTweaks, inside the real vanilla ChatHud: a hidden word cancels the message;
 * a duplicate line is merged into one line with an "(Nx)" suffix via an
 * in-place strip/re-add; mentions and a per-line timestamp get prefixed; the
 * history is extended via a targeted ModifyConstant.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_338.class)
public abstract class ChatTweaksMixin {

    @Shadow @Final private List<class_303> field_2061;

    @Shadow
    private void method_44813() {
    }

    @Shadow
    public abstract void method_44811(class_2561 message, class_7469 signature, class_7591 indicator);

    /**
     * Identity keys tie fingerprints to exact line objects, so two equal-looking lines never share
     * an entry.
     */
    @Unique private final Map<class_303, Object[]> velo$lines = new IdentityHashMap<>(); // line -> {plainText, count}

    @Inject(method = "method_44811(Lnet/minecraft/class_2561;Lnet/minecraft/class_7469;Lnet/minecraft/class_7591;)V",
            at = @At("HEAD"), cancellable = true)
    private void velo$tweak(class_2561 message, class_7469 signature, class_7591 indicator, CallbackInfo ci) {
        // The re-added line comes back through here; the flag stops it being filtered, merged or
        // prefixed a second time.
        if (ChatTweaksModule.reentry || message == null) return;

        String plain = message.getString();
        String lower = plain.toLowerCase(Locale.ROOT);
        // Hidden words are matched against lowercased text, so they must already be lowercase to
        // match.
        for (String w : ChatTweaksModule.hiddenWords()) {
            if (lower.contains(w)) {
                ci.cancel();
                return;
            }
        }

        // Identical lines merge into one "(Nx)" line: the old line is stripped and
        // the merged one re-added.
        int count = 1;
        boolean removed = false;
        // Blank messages never stack.
        if (ChatTweaksModule.stacking() && !plain.isBlank()) {
            int scan = ChatTweaksModule.stackAnywhere()
                    ? Math.min(field_2061.size(), 50) // broad: dedupe the recent block (may have other chat between)
                    : Math.min(field_2061.size(), 1); // strict: only the newest line must match
            for (int i = 0; i < scan; i++) {
                // Lines added without a fingerprint, such as those from before this mixin saw
                // them, are never merged.
                Object[] st = velo$lines.get(field_2061.get(i));
                if (st != null && plain.equals(st[0])) {
                    // Stacking a third identical message turns a "(2x)" entry into "(3x)".
                    count = (Integer) st[1] + 1;
                    velo$lines.remove(field_2061.remove(i));
                    removed = true;
                    break;
                }
            }
        }

        String tsPattern = ChatTweaksModule.timestampPattern();
        boolean mention = ChatTweaksModule.mentions() && velo$mentionsMe(plain);
        class_2561 out = message;
        if (mention) {
            out = class_2561.method_43470("» ").method_27692(class_124.field_1065).method_10852(out);
            if (ChatTweaksModule.mentionSound())
                PvpCompat.playUiSound("minecraft:block.note_block.pling", 2f, 0.6f);
        }
        // The timestamp is added after the mention marker, so it ends up leftmost.
        if (tsPattern != null) {
            String ts = "[" + LocalTime.now().format(DateTimeFormatter.ofPattern(tsPattern, Locale.ENGLISH)) + "] ";
            out = class_2561.method_43470(ts).method_27692(class_124.field_1080).method_10852(out);
        }
        if (count > 1)
            out = out.method_27661().method_10852(class_2561.method_43470(" (" + count + "x)").method_27692(class_124.field_1080));

        // The refresh runs before the re-add so the merged line lands on a display without the
        // stripped one.
        if (removed) method_44813(); // refresh after the strip

        ci.cancel();
        ChatTweaksModule.reentry = true;
        try {
            // This recursion passes the head check because reentry is set; finally clears the flag
            // even if the add throws.
            method_44811(out, signature, indicator); // re-add the merged/tagged line
        } finally {
            ChatTweaksModule.reentry = false;
        }

        // Index 0 is assumed to be the line just added; the fingerprint stores the original text
        // and count.
        if (!field_2061.isEmpty()) velo$lines.put(field_2061.get(0), new Object[]{plain, count});
        // Pruning drops only entries whose lines are no longer in the history list.
        if (velo$lines.size() > field_2061.size() * 2 + 50) { // bound the fingerprint cache
            Set<class_303> live = Collections.newSetFromMap(new IdentityHashMap<>());
            live.addAll(field_2061);
            velo$lines.keySet().retainAll(live);
        }
    }

    @ModifyConstant(method = {"method_58744(Lnet/minecraft/class_303;)V", "method_1815"}, constant = @Constant(intValue = 100), require = 0)
    private int velo$history(int vanilla) {
        // The history limit can only raise the vanilla cap of 100, never lower it.
        return Math.max(vanilla, ChatTweaksModule.historyLimit());
    }

    /** True if the message contains the local username as a whole word (and isn't
     *  the local player's own chat line, e.g. &lt;name&gt; hello name). */
    @Unique
    private static boolean velo$mentionsMe(String plain) {
        // With no known local name, nothing counts as a mention.
        String me = ServerData.localName();
        if (me.isEmpty()) return false;
        // The local player's own chat line is not treated as a mention.
        if (plain.startsWith("<" + me + ">")) return false;
        // The name must not touch letters, digits or underscores, so "Steve" does not match
        // "Steve_2".
        return Pattern.compile("(?<![A-Za-z0-9_])" + Pattern.quote(me) + "(?![A-Za-z0-9_])", Pattern.CASE_INSENSITIVE)
                .matcher(plain).find();
    }
}
