/*
 * Speeds up HUD drawing by swapping a recording GuiRenderState into the draw context for one outer
 * HUD draw, then serving later frames from that recording while it is fresh and the gui size,
 * scale and held input are unchanged. beginRecord and endRecord must bracket the real draw.
 * Between them, Recorder forwards each call and either appends an op code and argument to the
 * shared ops/ARGS list or, in whole-HUD canvas mode, sends it to the HudCanvas state and any open
 * Segment. replay is tried first each frame: in canvas mode it adds one HudCanvas blit, otherwise
 * it re-issues the recorded op list onto the real state. All state is static and unsynchronized,
 * shared by every caller.
 */
package net.bravovan.velo.client.hud;

import net.bravovan.velo.client.modules.performance.HudCacheTuner;

/**
 * Caches the HUD draw calls and replays them for a short interval instead of
 * rebuilding them every frame.
 *
 * <p>Whole-HUD canvas mode (Turbo, not Gnetum): the recorded HUD is drawn into
 * one canvas that is replayed with a single blit, throttled to the monitor's
 * refresh rate (~144Hz when unknown). Oversized items always draw live.
 */
public final class HudFrameCache {

    private HudFrameCache() {}

    /**
     * Freshness window for op-list replay, in nanoseconds; it starts at the 360 Hz fallback and is
     * rewritten by interval().
     */
    private static long intervalNs = 1_000_000_000L / 360;
    private static long refreshCheckedAt;

    /**
     * Re-reads the active video mode only once more than two seconds have passed since the last
     * read, so the window is not queried every frame. The rate is twice the refresh rate clamped
     * to 120..360, or 360 when unreadable: 60 Hz gives 120 (8,333,333 ns), 144 Hz gives 288
     * (3,472,222 ns) and 240 Hz is capped at 360.
     */
    private static long interval(long now) {
        if (now - refreshCheckedAt > 2_000_000_000L) {
            refreshCheckedAt = now;
            int hz = 0;
            try {
                com.mojang.blaze3d.platform.VideoMode mode =
                        net.minecraft.client.Minecraft.getInstance().getWindow().getActiveVideoMode();
                hz = mode == null ? 0 : Math.round(mode.getRefreshRate());
            } catch (RuntimeException | LinkageError ignored) {
            } // unreadable -> fallback rate
            int rate = hz <= 0 ? 360 : Math.max(120, Math.min(360, hz * 2));
            intervalNs = 1_000_000_000L / rate;
        }
        return intervalNs;
    }

    /** Whole-HUD canvas mode: caching is allowed and Gnetum is not caching. */
    public static boolean wholeHud() {
        return allowed() && !HudCacheTuner.gnetumCaching();
    }

    private static long canvasIntervalNs = 1_000_000_000L / 144;
    private static long canvasCheckedAt;

    /**
     * Uses the same two-second refresh probe as interval(), but the rate is the refresh rate
     * itself clamped to 60..240, falling back to 144. For example, 60 Hz gives 16,666,666 ns and
     * 300 Hz is capped at 240, giving 4,166,666 ns.
     */
    private static long canvasInterval(long now) {
        if (now - canvasCheckedAt > 2_000_000_000L) {
            canvasCheckedAt = now;
            int hz = 0;
            try {
                com.mojang.blaze3d.platform.VideoMode mode =
                        net.minecraft.client.Minecraft.getInstance().getWindow().getActiveVideoMode();
                hz = mode == null ? 0 : Math.round(mode.getRefreshRate());
            } catch (RuntimeException | LinkageError ignored) {
            }
            canvasIntervalNs = 1_000_000_000L / (hz <= 0 ? 144 : Math.max(60, Math.min(240, hz)));
        }
        return canvasIntervalNs;
    }

    /** Held movement/action keys as bits, plus the selected hotbar slot from bit 16. */
    private static long inputMask() {
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.client.Options options = client.options;
        // Key bits use values 1 through 256 (bits 0..8), so they never overlap the slot. Forward
        // plus sprint on slot 3 gives 1 | 64 | 3<<16 = 196673.
        long mask = (options.keyUp.isDown() ? 1L : 0L) | (options.keyDown.isDown() ? 2L : 0L)
                | (options.keyLeft.isDown() ? 4L : 0L) | (options.keyRight.isDown() ? 8L : 0L)
                | (options.keyJump.isDown() ? 16L : 0L) | (options.keyShift.isDown() ? 32L : 0L)
                | (options.keySprint.isDown() ? 64L : 0L) | (options.keyAttack.isDown() ? 128L : 0L)
                | (options.keyUse.isDown() ? 256L : 0L);
        // Without a player only the key bits are set, so the slot reads as 0.
        if (client.player != null)
            mask |= (long) client.player.getInventory().getSelectedSlot() << 16;
        return mask;
    }

    /**
     * valid gates op-list replay. recording is true between the outermost beginRecord and its
     * endRecord. canvasMode remembers whether that recording went to HudCanvas.
     */
    private static boolean valid, recording, canvasMode;
    /**
     * Both are stamped in endRecord: replay measures elapsed time from recordedAt and compares the
     * live inputMask() with recordedInput.
     */
    private static long recordedAt, recordedInput;
    private static int recordedWidth, recordedHeight, recordedScale;
    /**
     * Plain counters, incremented per served frame and per started recording.
     */
    public static int replays, records;

    /**
     * Drops both the op list and the canvas, so the next frame draws live and records again.
     */
    public static void invalidate() { valid = false; HudCanvas.invalidate(); }

    /** Profiler runs and any open screen always draw live. */
    private static boolean allowed() {
        return net.bravovan.velo.client.modules.performance.PerformanceBoostModule.hudFrameCache
                && net.bravovan.velo.client.modules.performance.PerformanceBoostModule.turbo
                && !net.bravovan.velo.client.util.ModuleProfiler.enabled
                && net.bravovan.velo.client.util.ClientCompat.currentScreen() == null;
    }

    /** True when this frame is served from the cache (caller skips building). */
    public static boolean replay(net.minecraft.client.gui.GuiGraphicsExtractor context, int width, int height) {
        // Clearing valid here means a recording made before caching was switched off, or before a
        // screen opened, is not replayed later.
        if (!allowed()) { valid = false; return false; }
        int scale = net.bravovan.velo.client.util.ClientCompat.guiScale();
        // Whole-HUD canvas: one blit instead of the whole HUD call list.
        if (wholeHud() && HudCanvas.ready(width, height, scale)
                && System.nanoTime() - recordedAt < canvasInterval(System.nanoTime())
                && inputMask() == recordedInput) {
            // The canvas path does not check valid or the recorded size. HudCanvas.ready is given
            // width, height and scale, and any held-key or hotbar change against recordedInput
            // forces a live draw.
            HudCanvas.addBlit(((net.bravovan.velo.client.mixin.TurboHudStateAccessor) context).velo$state());
            replays++;
            return true;
        }
        // Op-list replay needs a completed recording at the same size and scale that is younger
        // than interval(). At 144 Hz, for example, anything recorded 3,472,222 ns ago or more is
        // rebuilt.
        if (!valid || width != recordedWidth || height != recordedHeight || scale != recordedScale
                || System.nanoTime() - recordedAt >= interval(System.nanoTime())) return false;
        net.minecraft.client.renderer.state.gui.GuiRenderState state =
                ((net.bravovan.velo.client.mixin.TurboHudStateAccessor) context).velo$state();
        // Ops are re-issued in recorded order onto the real state, reusing the same argument
        // objects. Codes 0 to 8 match the Recorder methods that wrote them.
        for (int i = 0; i < opCount; i++) {
            Object arg = ARGS.get(i);
            switch (ops[i]) {
                case 0 -> state.nextStratum();
                case 1 -> state.blurBeforeThisStratum();
                case 2 -> state.up();
                case 3 -> state.addItem((net.minecraft.client.renderer.state.gui.GuiItemRenderState) arg);
                case 4 -> state.addText((net.minecraft.client.renderer.state.gui.GuiTextRenderState) arg);
                case 5 -> state.addPicturesInPictureState(
                        (net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState) arg);
                case 6 -> state.addGuiElement((net.minecraft.client.renderer.state.gui.GuiElementRenderState) arg);
                case 7 -> state.addBlitToCurrentLayer((net.minecraft.client.renderer.state.gui.BlitRenderState) arg);
                case 8 -> state.addGlyphToCurrentLayer((net.minecraft.client.renderer.state.gui.GuiElementRenderState) arg);
            }
        }
        replays++;
        return true;
    }

    /**
     * Single shared proxy; its real and canvas fields are set only between beginRecord and
     * endRecord.
     */
    private static final Recorder RECORDER = new Recorder();
    /**
     * Runs parallel to ops: entry i is the argument for ops[i], and it is null for codes 0, 1 and
     * 2.
     */
    private static final java.util.ArrayList<Object> ARGS = new java.util.ArrayList<>();
    private static byte[] ops = new byte[256];
    private static int opCount;
    /**
     * Holds the context's own state while the Recorder is swapped in, so endRecord can put it
     * back.
     */
    private static net.minecraft.client.renderer.state.gui.GuiRenderState swappedOut;
    /**
     * Depth of beginRecord calls made while a recording was already open.
     */
    private static int nestedRecords;

    /** Swaps in the recording proxy for one real gui.draw() call. */
    public static void beginRecord(net.minecraft.client.gui.GuiGraphicsExtractor context, int width, int height) {
        // Nested calls are only counted, so only the outermost draw is recorded and swappedOut is
        // never overwritten.
        if (recording) { nestedRecords++; return; }
        // When caching is off nothing is swapped and recording stays false, so the matching
        // endRecord returns at once.
        if (!allowed()) return;
        net.bravovan.velo.client.mixin.TurboHudStateAccessor accessor =
                (net.bravovan.velo.client.mixin.TurboHudStateAccessor) context;
        swappedOut = accessor.velo$state();
        RECORDER.real = swappedOut;
        // Starting a recording discards the previous op list, so op-list replay stays off until
        // this recording ends completed.
        opCount = 0;
        ARGS.clear();
        recordedScale = net.bravovan.velo.client.util.ClientCompat.guiScale();
        // Canvas mode needs whole-HUD mode and a true result from HudCanvas.begin; otherwise the
        // frame is recorded as an op list.
        canvasMode = wholeHud() && HudCanvas.begin(width, height, recordedScale);
        // In canvas mode the recorder draws into the canvas state.
        RECORDER.canvas = canvasMode ? HudCanvas.state : null;
        // The canvas blit is added to the real state before the recorder is swapped in, so it
        // precedes every HUD call that stays live on the real state.
        if (canvasMode) HudCanvas.addBlit(swappedOut);
        accessor.velo$setState(RECORDER);
        recording = true;
        records++;
        recordedWidth = width;
        recordedHeight = height;
    }

    /** Restores the real state; keeps the ops only when the frame was clean. */
    public static void endRecord(net.minecraft.client.gui.GuiGraphicsExtractor context, boolean completed) {
        if (!recording) return;
        // Each nested begin is matched by one end here, which leaves the outer recording open.
        if (nestedRecords > 0) { nestedRecords--; return; }
        ((net.bravovan.velo.client.mixin.TurboHudStateAccessor) context).velo$setState(swappedOut);
        // With real cleared, the Recorder behaves as a plain GuiRenderState if it is used outside
        // a recording.
        RECORDER.real = null;
        RECORDER.canvas = null;
        swappedOut = null;
        recording = false;
        if (canvasMode) {
            HudCanvas.end(completed);
            valid = false; // canvas replays go through HudCanvas instead
            canvasMode = false;
        } else {
            // An aborted draw leaves valid false, so a partial op list is never replayed.
            valid = completed;
        }
        // Time and input are stamped after the draw in both modes, so the replay window starts
        // when recording ends.
        recordedAt = System.nanoTime();
        recordedInput = inputMask();
    }

    private static void record(int op, Object arg) {
        // Doubles the op array when it is full (256, 512, ...); ARGS grows on its own.
        if (opCount == ops.length) ops = java.util.Arrays.copyOf(ops, ops.length * 2);
        ops[opCount] = (byte) op;
        ARGS.add(arg);
        opCount++;
    }

    /**
     * A caller-owned run of captured canvas-mode calls: ops and args are parallel arrays holding n
     * entries, and key stays Long.MIN_VALUE until segmentEnd marks the run completed.
     */
    public static final class Segment {
        byte[] ops = new byte[64];
        Object[] args = new Object[64];
        int n;
        long key = Long.MIN_VALUE;
    }

    /** Appends a canvas-mode recorder call to the open segment, if any. */
    private static void capture(int op, Object arg) {
        // With no open segment, canvas-mode calls are drawn but not kept.
        Segment seg = capturing;
        if (seg == null) return;
        // Both arrays grow together (64 to 128, and so on), so index i stays aligned between them.
        if (seg.n == seg.ops.length) {
            seg.ops = java.util.Arrays.copyOf(seg.ops, seg.n * 2);
            seg.args = java.util.Arrays.copyOf(seg.args, seg.n * 2);
        }
        seg.ops[seg.n] = (byte) op;
        seg.args[seg.n++] = arg;
    }

    /**
     * The segment that is receiving captures. segmentBegin sets it only during a canvas recording,
     * and segmentEnd clears it.
     */
    private static Segment capturing;

    /** True while recording the whole-HUD canvas. */
    public static boolean canvasRecording() { return recording && canvasMode; }

    /** Replays a segment completed under the same key through {@link #RECORDER};
     *  false when the caller must draw live. */
    public static boolean segmentReplay(Segment seg, long key) {
        // A segment replays only during a canvas recording, when its stored key equals the
        // caller's key and it holds at least one call.
        if (!canvasRecording() || seg.key != key || seg.n == 0) return false;
        Segment saved = capturing;
        capturing = null; // replaying must not re-append into the segment it reads
        try {
            // Calls go back through RECORDER rather than straight to a state, so they are routed
            // again by the Recorder's canvas/real rules. Code 1 never occurs here because blur is
            // not captured.
            for (int i = 0; i < seg.n; i++) {
                Object arg = seg.args[i];
                switch (seg.ops[i]) {
                    case 0 -> RECORDER.nextStratum();
                    case 2 -> RECORDER.up();
                    case 3 -> RECORDER.addItem((net.minecraft.client.renderer.state.gui.GuiItemRenderState) arg);
                    case 4 -> RECORDER.addText((net.minecraft.client.renderer.state.gui.GuiTextRenderState) arg);
                    case 5 -> RECORDER.addPicturesInPictureState(
                            (net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState) arg);
                    case 6 -> RECORDER.addGuiElement((net.minecraft.client.renderer.state.gui.GuiElementRenderState) arg);
                    case 7 -> RECORDER.addBlitToCurrentLayer((net.minecraft.client.renderer.state.gui.BlitRenderState) arg);
                    case 8 -> RECORDER.addGlyphToCurrentLayer((net.minecraft.client.renderer.state.gui.GuiElementRenderState) arg);
                }
            }
        } finally { capturing = saved; }
        // Counts only segments that were actually replayed.
        segmentHits++;
        return true;
    }

    /** Number of segment replays. */
    public static int segmentHits;

    public static void segmentBegin(Segment seg) {
        // Force-start a fresh body; an open segment is deliberately discarded.
        // Completion is explicit so an aborted body cannot arm the next hit.
        seg.n = 0;
        seg.key = Long.MIN_VALUE;
        java.util.Arrays.fill(seg.args, null); // don't pin item/text states across frames
        // Outside a canvas recording nothing is captured, so the segment stays empty and
        // segmentReplay refuses it.
        capturing = canvasRecording() ? seg : null;
    }

    public static void segmentEnd(Segment seg, long key, boolean completed) {
        // Capture stops even if seg is not the segment currently open.
        capturing = null;
        seg.key = completed ? key : Long.MIN_VALUE;
    }

    /** Pass-through state that records each draw call for replay. */
    static final class Recorder extends net.minecraft.client.renderer.state.gui.GuiRenderState {
        /**
         * The displaced context state. Null means no recording is active, and every override then
         * falls back to super.
         */
        net.minecraft.client.renderer.state.gui.GuiRenderState real;
        /**
         * The HudCanvas state during a canvas recording, else null. When set, calls use canvas
         * routing plus segment capture instead of op-list recording.
         */
        net.minecraft.client.renderer.state.gui.GuiRenderState canvas;

        @Override public void nextStratum() {
            if (real == null) { super.nextStratum(); return; }
            // In canvas mode, stratum changes apply only to the canvas, not to the real state.
            if (canvas != null) { canvas.nextStratum(); capture(0, null); }
            else { real.nextStratum(); record(0, null); }
        }

        @Override public void blurBeforeThisStratum() {
            if (real == null) { super.blurBeforeThisStratum(); return; }
            real.blurBeforeThisStratum();
            // Blur always goes to the real state and is not captured in canvas mode.
            if (canvas == null) record(1, null);
        }

        @Override public void up() {
            if (real == null) { super.up(); return; }
            if (canvas != null) { canvas.up(); capture(2, null); }
            else { real.up(); record(2, null); }
        }

        @Override public void addItem(net.minecraft.client.renderer.state.gui.GuiItemRenderState state) {
            if (real == null) { super.addItem(state); return; }
            if (canvas != null) {
                // Oversized items draw live on the real state.
                if (state.oversizedItemBounds() == null) {
                    // Items bound for the canvas report their bounds to HudCanvas.cover before
                    // being added.
                    HudCanvas.cover(state.bounds());
                    canvas.addItem(state);
                } else {
                    real.addItem(state);
                }
                // Oversized items are captured too, so a segment replay passes them through
                // addItem again and they draw live again.
                capture(3, state);
            } else { real.addItem(state); record(3, state); }
        }

        @Override public void addText(net.minecraft.client.renderer.state.gui.GuiTextRenderState state) {
            if (real == null) { super.addText(state); return; }
            if (canvas != null) {
                // Text always goes to the canvas in this mode after its bounds are reported to
                // HudCanvas.cover.
                HudCanvas.cover(state.bounds());
                canvas.addText(state);
                capture(4, state);
            } else { real.addText(state); record(4, state); }
        }

        @Override
        public void addPicturesInPictureState(net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState state) {
            if (real == null) { super.addPicturesInPictureState(state); return; }
            // Picture-in-picture always draws on the real state in both modes. In canvas mode it
            // is still captured, so segment replays re-add it.
            real.addPicturesInPictureState(state);
            if (canvas == null) record(5, state);
            else capture(5, state);
        }

        @Override
        public void addGuiElement(net.minecraft.client.renderer.state.gui.GuiElementRenderState state) {
            if (real == null) { super.addGuiElement(state); return; }
            if (canvas != null) {
                // HudCanvas picks the canvas or the real state for this element.
                HudCanvas.target(state.pipeline(), state.bounds(), canvas, real).addGuiElement(state);
                // The call is captured whichever state HudCanvas.target chose, and segment replay
                // asks target again.
                capture(6, state);
            } else { real.addGuiElement(state); record(6, state); }
        }

        @Override
        public void addBlitToCurrentLayer(net.minecraft.client.renderer.state.gui.BlitRenderState state) {
            if (real == null) { super.addBlitToCurrentLayer(state); return; }
            if (canvas != null) {
                HudCanvas.target(state.pipeline(), state.bounds(), canvas, real).addBlitToCurrentLayer(state);
                capture(7, state);
            } else { real.addBlitToCurrentLayer(state); record(7, state); }
        }

        @Override
        public void addGlyphToCurrentLayer(net.minecraft.client.renderer.state.gui.GuiElementRenderState state) {
            if (real == null) { super.addGlyphToCurrentLayer(state); return; }
            if (canvas != null) {
                HudCanvas.target(state.pipeline(), state.bounds(), canvas, real).addGlyphToCurrentLayer(state);
                capture(8, state);
            } else { real.addGlyphToCurrentLayer(state); record(8, state); }
        }

        // Everything else delegates to the real state.
        @Override public java.util.Set<Object> getItemModelIdentities() {
            // Queries and reset go to the real state, so readers see the live state's contents
            // rather than the canvas or the recorder's own empty lists.
            return real == null ? super.getItemModelIdentities() : real.getItemModelIdentities(); }
        @Override public void forEachElement(java.util.function.Consumer<net.minecraft.client.renderer.state.gui.GuiElementRenderState> consumer,
                                             TraverseRange range) {
            if (real == null) super.forEachElement(consumer, range);
            else real.forEachElement(consumer, range); }
        @Override public void forEachItem(java.util.function.Consumer<net.minecraft.client.renderer.state.gui.GuiItemRenderState> action) {
            if (real == null) super.forEachItem(action); else real.forEachItem(action); }
        @Override public void forEachText(java.util.function.Consumer<net.minecraft.client.renderer.state.gui.GuiTextRenderState> action) {
            if (real == null) super.forEachText(action); else real.forEachText(action); }
        @Override public void forEachPictureInPicture(
                java.util.function.Consumer<net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState> action) {
            if (real == null) super.forEachPictureInPicture(action); else real.forEachPictureInPicture(action); }
        @Override public void sortElements(java.util.Comparator<net.minecraft.client.renderer.state.gui.GuiElementRenderState> comparator) {
            if (real == null) super.sortElements(comparator); else real.sortElements(comparator); }
        /**
         * Forwarding reset clears the real state, not the recorder's inherited one, while a
         * recording is active.
         */
        @Override public void reset() {
            if (real == null) super.reset(); else real.reset(); }
    }
}
