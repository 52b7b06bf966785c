// Stand-in for the host game's net.minecraft.class_3610 (FluidState): the stored fluid (null = none).
package net.minecraft;

public class class_3610 {
    private final class_3611 fluid;

    public class_3610(class_3611 fluid) { this.fluid = fluid; }

    /** getFluid() */
    public class_3611 method_15772() { return fluid; }

    /** isEmpty() */
    public boolean method_15769() { return fluid == null; }
}
