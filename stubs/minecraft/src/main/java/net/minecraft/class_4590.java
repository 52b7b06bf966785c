// Stand-in for the host game's net.minecraft.class_4590 (AffineTransformation): a stored matrix.
package net.minecraft;

public class class_4590 {
    private final org.joml.Matrix4fc matrix;

    public class_4590(org.joml.Matrix4fc matrix) { this.matrix = matrix; }

    /** getMatrix() */
    public org.joml.Matrix4fc method_22936() { return matrix; }
}
