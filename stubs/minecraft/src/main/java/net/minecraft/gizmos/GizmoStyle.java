// Stand-in for the host game's net.minecraft.gizmos.GizmoStyle: only what the client code names; no game logic.
package net.minecraft.gizmos;

public class GizmoStyle {
}
