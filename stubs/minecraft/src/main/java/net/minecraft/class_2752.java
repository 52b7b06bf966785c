// Stand-in for the host game's net.minecraft.class_2752 (EntityPassengersSetS2CPacket): the stored fields.
package net.minecraft;

public record class_2752(int entityId, int[] passengerIds) implements class_2596<class_2602> {
    public class_2752(class_1297 vehicle) { this(vehicle.method_5628(), vehicle.method_5685().stream().mapToInt(class_1297::method_5628).toArray()); }
}
