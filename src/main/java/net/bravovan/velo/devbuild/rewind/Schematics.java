/*
 * Reads a schematic file into a flat list of Block records, each a position plus a state string.
 * read chooses a decoder by the lower-cased file name: ".litematic" goes to litematic, ".schem"
 * and ".schematic" go to sponge (using a nested "Schematic" entry when one is present), and any
 * other name goes to structure. The litematic and structure decoders build their state strings
 * through state, while sponge takes its palette keys as they stand and only adds a "minecraft:"
 * prefix when no namespace is given. Litematic and Sponge data hold packed palette indices whose
 * positions come from their order; structure files list each block's position explicitly.
 */
package net.bravovan.velo.devbuild.rewind;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2505;
import net.minecraft.class_2507;

/**
 * Reads schematic files into a flat list of blocks: Litematica ({@code .litematic} —
 * bit-packed palettes per region), Sponge/WorldEdit ({@code .schem}/{@code .schematic}),
 * and vanilla structure NBT (any other file).
 */
@Environment(EnvType.CLIENT)
final class Schematics {

    @Environment(EnvType.CLIENT)
    record Block(int x, int y, int z, String state) {}

    private Schematics() {}

    static List<Block> read(Path file) throws IOException {
        class_2487 root = class_2507.method_30613(file, class_2505.method_53898());
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".litematic")) return litematic(root);
        if (name.endsWith(".schem") || name.endsWith(".schematic"))
            return sponge(root.method_10562("Schematic").orElse(root));
        return structure(root);
    }

    /** "minecraft:oak_log[axis=y]" — sorted properties, the stable state id. */
    private static String state(class_2487 entry) {
        String block = entry.method_68564("Name", "minecraft:air");
        class_2487 props = entry.method_68568("Properties");
        // With no properties the bare name is returned, with no brackets, for example
        // "minecraft:stone".
        if (props.method_10541().isEmpty()) return block;
        Map<String, String> sorted = new TreeMap<>();
        for (String k : props.method_10541()) sorted.put(k, props.method_68564(k, ""));
        StringBuilder sb = new StringBuilder(block).append('[');
        sorted.forEach((key, value) -> sb.append(key).append('=').append(value).append(','));
        // The properties are non-empty here, so there is always a trailing comma to drop: axis=y
        // and half=top give "[axis=y,half=top," and then "[axis=y,half=top".
        sb.setLength(sb.length() - 1);
        return sb.append(']').toString();
    }

    private static List<Block> structure(class_2487 root) {
        class_2499 palette = root.method_68569("palette");
        // When "palette" is empty, the first entry of "palettes" supplies the palette instead.
        if (palette.size() == 0) palette = root.method_68569("palettes").method_68582(0).method_68569("palette");
        List<String> states = new ArrayList<>();
        for (int i = 0; i < palette.size(); i++) states.add(state(palette.method_68582(i)));
        List<Block> out = new ArrayList<>();
        class_2499 blocks = root.method_68569("blocks");
        for (int i = 0; i < blocks.size(); i++) {
            class_2487 b = blocks.method_68582(i);
            class_2499 pos = b.method_68569("pos");
            int s = b.method_68083("state", 0);
            // A state index outside the palette skips that block instead of throwing.
            if (s >= 0 && s < states.size())
                out.add(new Block(pos.method_68576(0, 0), pos.method_68576(1, 0), pos.method_68576(2, 0), states.get(s)));
        }
        return out;
    }

    private static List<Block> sponge(class_2487 root) {
        // The mask reads the stored 16-bit size as unsigned, so a width above 32767 does not turn
        // negative.
        int w = root.method_68565("Width", (short) 0) & 0xFFFF;
        int h = root.method_68565("Height", (short) 0) & 0xFFFF;
        int l = root.method_68565("Length", (short) 0) & 0xFFFF;
        // Palette and data are either nested under "Blocks" or stored flat.
        class_2487 blocks = root.method_10562("Blocks").orElse(null);
        class_2487 paletteTag = blocks != null ? blocks.method_68568("Palette") : root.method_68568("Palette");
        byte[] data = (blocks != null ? blocks.method_10547("Data") : root.method_10547("BlockData")).orElse(new byte[0]);
        // The array has one slot more than there are keys; ids outside it are dropped, and unused
        // slots stay null and are skipped below.
        String[] palette = new String[paletteTag.method_10541().size() + 1];
        for (String key : paletteTag.method_10541()) {
            int id = paletteTag.method_68083(key, -1);
            if (id >= 0 && id < palette.length) palette[id] = key.contains(":") ? key : "minecraft:" + key;
        }
        List<Block> out = new ArrayList<>();
        int i = 0;
        // Decoding stops at the end of the data or after w*h*l entries, whichever comes first.
        for (int index = 0; i < data.length && index < w * h * l; index++) {
            // Palette ids are stored as varints.
            int value = 0, shift = 0, b;
            // Seven bits per byte, low group first, with the high bit marking continuation: bytes
            // 0x81 0x01 give 1 | (1 << 7) = 129.
            do { b = data[i++]; value |= (b & 0x7F) << shift; shift += 7; } while ((b & 0x80) != 0 && i < data.length);
            // Entries run x fastest, then z, then y: with w=4 and l=3, index 17 gives y=1, z=1,
            // x=1.
            int y = index / (w * l), z = (index % (w * l)) / w, x = index % w;
            if (value >= 0 && value < palette.length && palette[value] != null)
                out.add(new Block(x, y, z, palette[value]));
        }
        return out;
    }

    private static List<Block> litematic(class_2487 root) {
        List<Block> out = new ArrayList<>();
        class_2487 regions = root.method_68568("Regions");
        // Global bounds, so multi-region files stay relative to one origin.
        int baseX = Integer.MAX_VALUE, baseY = Integer.MAX_VALUE, baseZ = Integer.MAX_VALUE;
        for (String r : regions.method_10541()) {
            // The first pass takes the smallest corner over all regions, so every region's blocks
            // share one origin.
            int[] min = regionMin(regions.method_68568(r));
            baseX = Math.min(baseX, min[0]); baseY = Math.min(baseY, min[1]); baseZ = Math.min(baseZ, min[2]);
        }
        for (String r : regions.method_10541()) {
            class_2487 region = regions.method_68568(r);
            int[] min = regionMin(region);
            class_2487 size = region.method_68568("Size");
            int sx = Math.abs(size.method_68083("x", 0)), sy = Math.abs(size.method_68083("y", 0)), sz = Math.abs(size.method_68083("z", 0));
            class_2499 paletteTag = region.method_68569("BlockStatePalette");
            String[] palette = new String[paletteTag.size()];
            for (int i = 0; i < palette.length; i++) palette[i] = state(paletteTag.method_68582(i));
            long[] bits = region.method_10565("BlockStates").orElse(new long[0]);
            // Bits per entry are those needed for the largest palette index, at least 2: a palette
            // of 5 entries has a largest index of 4, which needs 3 bits.
            int perEntry = Math.max(2, 32 - Integer.numberOfLeadingZeros(Math.max(1, palette.length - 1)));
            long mask = (1L << perEntry) - 1L;
            long total = (long) sx * sy * sz;
            // Entries are packed back to back and may span two adjacent longs.
            for (long index = 0; index < total; index++) {
                long start = index * perEntry;
                // With 3 bits per entry, index 21 starts at bit 63: the low bit comes from word 0
                // and the other two from word 1, shifted left by 1.
                int word = (int) (start >> 6), offset = (int) (start & 63);
                // A BlockStates array too short for the region ends that region early.
                if (word >= bits.length) break;
                long value = bits[word] >>> offset;
                if (offset + perEntry > 64 && word + 1 < bits.length) value |= bits[word + 1] << (64 - offset);
                int id = (int) (value & mask);
                // Litematic order is x fastest, then z, then y.
                int x = (int) (index % sx), z = (int) ((index / sx) % sz), y = (int) (index / ((long) sx * sz));
                if (id < palette.length)
                    out.add(new Block(min[0] - baseX + x, min[1] - baseY + y, min[2] - baseZ + z, palette[id]));
            }
        }
        return out;
    }

    private static int[] regionMin(class_2487 region) {
        class_2487 pos = region.method_68568("Position"), size = region.method_68568("Size");
        int[] out = new int[3];
        String[] axes = {"x", "y", "z"};
        for (int i = 0; i < 3; i++) {
            int p = pos.method_68083(axes[i], 0), s = size.method_68083(axes[i], 0);
            // Position 10 with size -3 gives a minimum of 8, covering 8 through 10.
            out[i] = s < 0 ? p + s + 1 : p; // negative sizes extend backwards from the position
        }
        return out;
    }
}
