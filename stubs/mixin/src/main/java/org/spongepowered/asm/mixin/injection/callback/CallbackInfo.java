// Stand-in for the Sponge Mixin API (not served by Maven Central): only what the client code names.
package org.spongepowered.asm.mixin.injection.callback;

/** What a handler is handed: whether it asked the target to return early. */
public class CallbackInfo {
    private final String name;
    private final boolean cancellable;
    private boolean cancelled;

    public CallbackInfo(String name, boolean cancellable) {
        this.name = name;
        this.cancellable = cancellable;
    }

    public String getId() { return name; }
    public boolean isCancellable() { return cancellable; }
    public boolean isCancelled() { return cancelled; }

    public void cancel() {
        // Throws IllegalStateException here; Mixin throws its CancellationException.
        if (!cancellable) throw new IllegalStateException(name + " is not cancellable");
        cancelled = true;
    }
}
