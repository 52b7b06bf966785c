package net.bravovan.velo.client.redstone;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps block-state properties across a block replace: carries a direction between blocks with
 * different property names (sign rotation, log axis, crafter orientation, facing) by converting to a
 * common direction, rotating that direction by the chosen turn, then writing it back in the target
 * block's own vocabulary.
 */
public final class ReplaceProps {
	/**
	 * The order sets next(): NONE, RIGHT, HALF, LEFT, OPPOSITE, then back to NONE.
	 */
	public enum Turn {
		NONE("As is"), RIGHT("90\u00b0 right"), HALF("180\u00b0"), LEFT("90\u00b0 left"), OPPOSITE("Opposite");

		public final String label;

		Turn(String label) {
			this.label = label;
		}

		public Turn next() {
			return values()[(ordinal() + 1) % values().length];
		}
	}

	public record Options(boolean keepProperties, boolean keepDirection, Turn turn) {
	}

	private static final Set<String> DIRECTION_PROPS = Set.of("facing", "orientation", "axis", "rotation");
	/**
	 * Order matches sign rotation, where index times 4 gives the value: south 0, west 4, north 8,
	 * east 12. A step forward is a 90 degree right turn.
	 */
	private static final List<String> HORIZONTAL = List.of("south", "west", "north", "east");

	private ReplaceProps() {
	}

	/** Parses "minecraft:stone[a=b]" into its property map; missing brackets yield an empty map. */
	public static Map<String, String> parse(String stateComponent) {
		Map<String, String> out = new LinkedHashMap<>();
		int bracket = stateComponent.indexOf('[');
		// Anything without a closing bracket at the end gives no properties rather than a partial
		// parse.
		if (bracket < 0 || !stateComponent.endsWith("]")) return out;
		for (String pair : stateComponent.substring(bracket + 1, stateComponent.length() - 1).split(",")) {
			int eq = pair.indexOf('=');
			// eq > 0 skips pairs with no '=' or an empty key.
			if (eq > 0) out.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return out;
	}

	/**
	 * Builds the replacement state's properties: copies common compatible properties, then carries
	 * the source direction (auto-converted between property names) into the target's vocabulary,
	 * with the turn applied. Properties supplied explicitly by the user always win.
	 */
	public static Map<String, String> carry(Map<String, String> source, Set<String> targetProps, Set<String> explicit, Options options) {
		Map<String, String> out = new LinkedHashMap<>();
		if (options.keepProperties()) {
			for (Map.Entry<String, String> e : source.entrySet()) {
				// Direction properties are skipped here; the direction block below rebuilds them
				// so values can't clash across vocabularies.
				if (targetProps.contains(e.getKey()) && !explicit.contains(e.getKey()) && !DIRECTION_PROPS.contains(e.getKey())) {
					out.put(e.getKey(), e.getValue());
				}
			}
			// Maps between slab "type" and stair/trapdoor "half" for top and bottom only, never
			// for slab "double".
			if (source.containsKey("half") && targetProps.contains("type") && !targetProps.contains("half")
				&& !explicit.contains("type") && Set.of("top", "bottom").contains(source.get("half"))) {
				out.put("type", source.get("half"));
			}
			if (source.containsKey("type") && targetProps.contains("half") && !targetProps.contains("type")
				&& !explicit.contains("half") && Set.of("top", "bottom").contains(source.get("type"))) {
				out.put("half", source.get("type"));
			}
		}
		if (!options.keepDirection()) return out;

		String[] direction = direction(source);
		if (direction == null) return out;
		String dir = turn(direction[0], options.turn());
		String top = direction[1];
		// OPPOSITE also flips a vertical secondary, while the plain turns rotate only a horizontal
		// secondary.
		if (options.turn() == Turn.OPPOSITE && top != null) top = opposite(top);
		else if (top != null && HORIZONTAL.contains(top)) top = turn(top, options.turn());

		if (targetProps.contains("facing") && !explicit.contains("facing")) out.put("facing", dir);
		if (targetProps.contains("orientation") && !explicit.contains("orientation")) {
			boolean vertical = dir.equals("up") || dir.equals("down");
			// Vertical orientations need a horizontal partner and default to north; horizontal
			// ones always pair with up, for example east_up.
			String second = vertical ? (top != null && HORIZONTAL.contains(top) ? top : "north") : "up";
			out.put("orientation", dir + "_" + second);
		}
		if (targetProps.contains("axis") && !explicit.contains("axis")) {
			String axis = switch (dir) {
				case "east", "west" -> "x";
				case "up", "down" -> "y";
				default -> "z";
			};
			out.put("axis", axis);
		}
		// Rotation is only written for horizontal directions, so up or down leaves the target's
		// default.
		if (targetProps.contains("rotation") && !explicit.contains("rotation") && HORIZONTAL.contains(dir)) {
			out.put("rotation", String.valueOf(HORIZONTAL.indexOf(dir) * 4));
		}
		return out;
	}

	/** The state's facing as { primary, secondary-or-null }, normalized across direction properties. */
	static String[] direction(Map<String, String> props) {
		if (props.containsKey("facing")) return new String[]{props.get("facing"), null};
		if (props.containsKey("orientation")) {
			String[] parts = props.get("orientation").split("_");
			// Orientation values split into exactly two parts such as "up_north"; any other shape
			// gives no direction.
			return parts.length == 2 ? parts : null;
		}
		if (props.containsKey("axis")) {
			return new String[]{switch (props.get("axis")) {
				case "x" -> "east";
				case "y" -> "up";
				// Axis z and unknown axis values both read as south.
				default -> "south";
			}, null};
		}
		if (props.containsKey("rotation")) {
			try {
				// Rounds to the nearest quarter turn, so 16-step values like 6 become index 2
				// (north); floorMod keeps negatives in range.
				int index = Math.floorMod(Math.round(Integer.parseInt(props.get("rotation")) / 4.0F), 4);
				return new String[]{HORIZONTAL.get(index), null};
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	static String turn(String dir, Turn turn) {
		if (turn == Turn.OPPOSITE) return opposite(dir);
		int index = HORIZONTAL.indexOf(dir);
		// up, down and unknown names are left alone by quarter turns.
		if (index < 0 || turn == Turn.NONE) return dir;
		int steps = switch (turn) {
			case RIGHT -> 1;
			case HALF -> 2;
			case LEFT -> 3;
			default -> 0;
		};
		return HORIZONTAL.get((index + steps) % 4);
	}

	static String opposite(String dir) {
		return switch (dir) {
			case "north" -> "south";
			case "south" -> "north";
			case "east" -> "west";
			case "west" -> "east";
			case "up" -> "down";
			case "down" -> "up";
			default -> dir;
		};
	}
}
