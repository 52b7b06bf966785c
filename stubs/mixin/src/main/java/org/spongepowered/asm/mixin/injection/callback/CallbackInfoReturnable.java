// Stand-in for the Sponge Mixin API (not served by Maven Central): only what the client code names.
package org.spongepowered.asm.mixin.injection.callback;

/** A CallbackInfo that carries the value the target returns. */
public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R returnValue;

    public CallbackInfoReturnable(String name, boolean cancellable) { super(name, cancellable); }
    public CallbackInfoReturnable(String name, boolean cancellable, R value) { super(name, cancellable); this.returnValue = value; }

    public void setReturnValue(R value) { cancel(); this.returnValue = value; }
    public R getReturnValue() { return returnValue; }
    /**
     * A null value throws here; Mixin's getters give false or zero.
     */
    public boolean getReturnValueZ() { return (Boolean) returnValue; }
    public int getReturnValueI() { return ((Number) returnValue).intValue(); }
    public float getReturnValueF() { return ((Number) returnValue).floatValue(); }
    public double getReturnValueD() { return ((Number) returnValue).doubleValue(); }
    public long getReturnValueJ() { return ((Number) returnValue).longValue(); }
}
