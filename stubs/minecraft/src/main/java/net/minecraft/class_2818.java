// Stand-in for the host game's net.minecraft.class_2818: only what the client code names; no game logic.
package net.minecraft;

public class class_2818 {
    private final class_1937 world;
    final int x, z;

    public class_2818(class_1937 world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    /** getBlockTickScheduler() / getFluidTickScheduler(): the world's stored ticks inside this chunk. */
    public Object method_12013() { return ticks(false); }
    public Object method_12014() { return ticks(true); }

    private class_6755<Object> ticks(boolean fluid) {
        java.util.List<class_6760<?>> in = new java.util.ArrayList<>();
        for (class_6760<?> t : world.scheduledTicks) {
            if (t.comp_253().method_10263() >> 4 == x && t.comp_253().method_10260() >> 4 == z && (t.comp_252() instanceof class_3611) == fluid) in.add(t);
        }
        return new class_6755<>(in);
    }

    /** getBlockEntities(): the world's stored block entities inside this chunk. */
    public java.util.Map<class_2338, class_2586> method_12214() {
        java.util.Map<class_2338, class_2586> out = new java.util.HashMap<>();
        world.blockEntities.forEach((p, be) -> { if (p.method_10263() >> 4 == x && p.method_10260() >> 4 == z) out.put(p, be); });
        return out;
    }

    /** Whether the chunk holds nothing: stored. */
    public boolean empty;

    /** isEmpty() */
    public boolean method_12223() { return empty; }
}
