package net.bravovan.velo.client.waypoints;

import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_637;
import net.bravovan.velo.client.util.ClientCompat;

// Teleports the player to a waypoint through the tp/teleport command the server's command tree offers.
@Environment(EnvType.CLIENT)
public final class WaypointTeleport {
    /**
     * Static helpers only; never instantiated.
     */
    private WaypointTeleport() {
    }

    /**
     * True when connected and the server's command tree has a "tp" or "teleport" root node, so
     * callers can hide the action when neither is offered.
     */
    public static boolean available() {
        class_634 network = class_310.method_1551().method_1562();
        if (network == null) {
            return false;
        }
        RootCommandNode<class_637> root = network.method_2886().getRoot();
        return root.getChild("tp") != null || root.getChild("teleport") != null;
    }

    // the "tp" node of the command tree, else "teleport", or null when there's none
    private static CommandNode<?> tpNode() {
        class_634 network = class_310.method_1551().method_1562();
        RootCommandNode<class_637> root = network == null ? null : network.method_2886().getRoot();
        if (root == null) {
            return null;
        }
        CommandNode<class_637> tp = root.getChild("tp");
        return tp != null ? tp : root.getChild("teleport");
    }

    // x and z are sent at their block's center: plain floor() lands on a block corner.
    public static void teleport(double x, double y, double z, String dimension) {
        // Locale.ROOT keeps the decimal separator a dot whatever the user's locale, since the
        // server parses the command. Example: x = -3.7 becomes floor -4 plus 0.5, sent as "-3.50".
        String coords = String.format(Locale.ROOT, "%.2f %.2f %.2f", Math.floor(x) + 0.5, Math.floor(y), Math.floor(z) + 0.5);
        String current = ClientCompat.dimensionId();
        CommandNode<?> tp = tpNode();
        // Falls back to "tp" when no node is known, so a command is still sent.
        String tpName = tp != null ? tp.getName() : "tp";
        // another dimension is reached through "execute in", in singleplayer or when tp takes targets
        boolean needsExecute = dimension != null && !dimension.equals(current)
                && (ClientCompat.isSingleplayer() || (tp != null && (tp.getRedirect() != null ? tp.getRedirect() : tp).getChild("targets") != null));
        // The "execute in" branch always names tp with @s, even when the tree only offers
        // "teleport"; the plain branch uses whichever name the tree has.
        String command = needsExecute ? "execute in " + dimension + " run tp @s " + coords : tpName + " " + coords;
        class_634 network = class_310.method_1551().method_1562();
        // Without a connection nothing is sent and the call does nothing.
        if (network != null) {
            network.method_45730(command);
        }
    }
}
