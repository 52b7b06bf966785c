// Stand-in for the host game's net.minecraft.class_4587: only what the client code names; no game logic.
package net.minecraft;

public class class_4587 {
    private final java.util.ArrayDeque<class_4665> stack = new java.util.ArrayDeque<>();

    public class_4587() { stack.push(new class_4665(new org.joml.Matrix4f(), new org.joml.Matrix3f())); }

    /** Entry: a position matrix and its normal matrix. */
    public static class class_4665 {
        private final org.joml.Matrix4f position;
        private final org.joml.Matrix3f normal;

        class_4665(org.joml.Matrix4f position, org.joml.Matrix3f normal) {
            this.position = position;
            this.normal = normal;
        }

        /** getPositionMatrix() */
        public org.joml.Matrix4f method_23761() { return position; }

        /** getNormalMatrix() */
        public org.joml.Matrix3f method_23762() { return normal; }

        /** transformNormal(normal, dest) */
        public org.joml.Vector3f method_56821(org.joml.Vector3fc n, org.joml.Vector3f dest) { return normal.transform(n, dest).normalize(); }
    }

    /** push() */
    public void method_22903() {
        class_4665 top = stack.peek();
        stack.push(new class_4665(new org.joml.Matrix4f(top.position), new org.joml.Matrix3f(top.normal)));
    }

    /** pop() */
    public void method_22909() {
        if (stack.size() <= 1) throw new IllegalStateException("Matrix stack underflow");
        stack.pop();
    }

    /** peek() */
    public class_4665 method_23760() { return stack.peek(); }

    /** translate(x, y, z) */
    public void method_46416(float x, float y, float z) { stack.peek().position.translate(x, y, z); }

    /** translate(double x, y, z) */
    public void method_22904(double x, double y, double z) { method_46416((float) x, (float) y, (float) z); }

    /** scale(x, y, z) */
    public void method_22905(float x, float y, float z) {
        stack.peek().position.scale(x, y, z);
        // A positive uniform scale changes the normal matrix here too, unlike Minecraft, which
        // leaves it unchanged.
        if (x != 0 && y != 0 && z != 0) stack.peek().normal.scale(1 / x, 1 / y, 1 / z);
    }

    /** multiply(quaternion) */
    public void method_22907(org.joml.Quaternionf rotation) {
        stack.peek().position.rotate(rotation);
        stack.peek().normal.rotate(rotation);
    }

    /** The depth of the stack, 1 when balanced. */
    public int depth() { return stack.size(); }

    /** multiplyPositionMatrix(matrix) */
    public void method_34425(org.joml.Matrix4f matrix) { stack.peek().position.mul(matrix); }
}
