/*
 * Converts clips to and from two gzipped formats: a versioned stream with a string palette
 * (.veloschem), and a single-region .litematic NBT tree that is built and read through RmWorld.
 * Every path either loads or saves on a daemon thread, or inside RmWorld.onServer, and then
 * reports back by posting to class_310.method_1551().execute. Both formats share one Clip shape.
 * Its states and blockEntities are flat arrays indexed by clip.index. Its ticks are int[]{cell,
 * time, priority, fluid}, and its entities are Object[]{x, y, z, yaw, tag}. The load method picks
 * a reader by file extension, and convert chains a load with a save into the other folder.
 */
package net.bravovan.velo.client.redstone;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Reads and writes schematics: Velo's own gzipped .veloschem format and
 * Litematica's .litematic format.
 */
public final class SchematicIO {

    /**
     * Written with writeUTF and checked with readUTF before anything else, so a gzip file of any
     * other kind fails at once.
     */
    private static final String MAGIC = "VELOSCHEM";
    /**
     * The version that save writes. loadVelo rejects newer files and branches on older ones: below
     * 2 there is no entity section, and below 3 each tick is only a cell index.
     */
    private static final int VERSION = 3;
    /**
     * Written as the root Version of every .litematic this class produces.
     */
    private static final int LITEMATIC_VERSION = 7;

    private SchematicIO() {}

    public static Path veloFolder() {
        // Resolved from the game directory on each call; the Velo folder sits inside the
        // schematics folder returned below.
        return FabricLoader.getInstance().getGameDir().resolve("schematics").resolve("velo");
    }

    /** Folder Litematica reads .litematic files from. */
    public static Path litematicFolder() {
        return FabricLoader.getInstance().getGameDir().resolve("schematics");
    }

    // ===== .veloschem =====

    public static void save(Path file, Clip clip, String name) throws IOException {
        // Parent folders are created first, so a fresh game directory does not make
        // newOutputStream fail.
        Files.createDirectories(file.getParent());

        // intern the per-cell state components so repeated blocks store once
        Map<String, Integer> palette = new HashMap<>();
        List<String> paletteList = new ArrayList<>();
        int[] cells = new int[clip.states.length];
        for (int i = 0; i < clip.states.length; i++) {
            // Cells are keyed by their text form, so equal states held as different objects still
            // share one entry. A null cell is written as plain air text.
            String key = clip.states[i] == null ? "minecraft:air" : RmWorld.toText(clip.states[i]);
            Integer id = palette.get(key);
            if (id == null) {
                // Ids are handed out in first-seen order, so paletteList.get(id) is the text for
                // that id. Example: cells lever, null, lever give palette [lever, air] and cells
                // [0, 1, 0].
                id = paletteList.size();
                palette.put(key, id);
                paletteList.add(key);
            }
            cells[i] = id;
        }

        // loadVelo reads fields in exactly this order: magic, version, name, time, sizes, palette,
        // cells, block entities, ticks, entities. Adding or moving a field without a matching
        // version branch there misaligns every later read.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new GZIPOutputStream(Files.newOutputStream(file))))) {
            out.writeUTF(MAGIC);
            out.writeInt(VERSION);
            writeString(out, name);
            out.writeLong(System.currentTimeMillis());
            out.writeInt(clip.sx);
            out.writeInt(clip.sy);
            out.writeInt(clip.sz);

            out.writeInt(paletteList.size());
            for (String s : paletteList) writeString(out, s);
            // One int per cell in states order, whatever the palette size.
            for (int cell : cells) out.writeInt(cell);

            // block entity data, sparse
            List<Integer> blockEntityCells = new ArrayList<>();
            // Only non-null cells are written, each as its cell index followed by its tag text, so
            // empty space costs nothing.
            for (int i = 0; i < clip.blockEntities.length; i++) {
                if (clip.blockEntities[i] != null) blockEntityCells.add(i);
            }
            out.writeInt(blockEntityCells.size());
            for (int cell : blockEntityCells) {
                out.writeInt(cell);
                writeString(out, RmWorld.tagToText(clip.blockEntities[cell]));
            }

            out.writeInt(clip.ticks.size());
            for (int[] t : clip.ticks) {
                out.writeInt(t[0]);
                out.writeInt(t[1]);
                // Priority and fluid flag go out as single bytes, so only their low 8 bits are
                // kept; readByte sign-extends them on load.
                out.writeByte(t[2]);
                out.writeByte(t[3]);
            }

            // loose entities (v2)
            out.writeInt(clip.entities.size());
            for (Object[] e : clip.entities) {
                // Each entry must hold boxed Double x, y and z, a Float yaw, and a tag at index 4,
                // or these casts throw ClassCastException.
                out.writeDouble((Double) e[0]);
                out.writeDouble((Double) e[1]);
                out.writeDouble((Double) e[2]);
                out.writeFloat((Float) e[3]);
                writeString(out, RmWorld.tagToText(e[4]));
            }
        }
    }

    public static Clip loadVelo(Path file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new GZIPInputStream(Files.newInputStream(file))))) {
            if (!MAGIC.equals(in.readUTF())) throw new IOException("Not a .veloschem file");
            int version = in.readInt();
            // Older versions are accepted and handled by the version checks below.
            if (version > VERSION) throw new IOException("Made by a newer Vayxo Client");
            // Name and save time are read only to move the stream forward; both are discarded.
            readString(in);
            in.readLong();
            int sx = in.readInt();
            int sy = in.readInt();
            int sz = in.readInt();
            // Rejects zero or negative sides and any volume above 400 million cells before any
            // array is allocated. The long cast keeps a size such as 2000x2000x2000 from
            // overflowing int.
            if ((long) sx * sy * sz > 400_000_000L || sx <= 0 || sy <= 0 || sz <= 0) {
                throw new IOException("Schematic too big");
            }
            Clip clip = new Clip(sx, sy, sz);

            int paletteSize = in.readInt();
            // save adds at most one palette entry per cell, so a longer palette can only come from
            // a damaged file.
            if (paletteSize < 0 || paletteSize > clip.states.length) throw new IOException("Damaged file");
            Object[] palette = new Object[paletteSize];
            // Palette texts that fromText cannot turn into a state become air, which leaves no
            // null holes.
            Object air = RmWorld.parse("minecraft:air", Map.of());
            for (int i = 0; i < paletteSize; i++) {
                Object state = RmWorld.fromText(readString(in));
                palette[i] = state == null ? air : state;
            }
            for (int i = 0; i < clip.states.length; i++) {
                int paletteId = in.readInt();
                if (paletteId < 0 || paletteId >= palette.length) throw new IOException("Damaged file");
                clip.states[i] = palette[paletteId];
            }

            int tileEntities = in.readInt();
            for (int i = 0; i < tileEntities; i++) {
                int cell = in.readInt();
                if (cell < 0 || cell >= clip.blockEntities.length) throw new IOException("Damaged file");
                // An out-of-range cell aborts the load. If a cell repeats, the last tag read for
                // it wins.
                clip.blockEntities[cell] = RmWorld.tagFromText(readString(in));
            }

            int ticks = in.readInt();
            // Tick counts that are negative or above twice the cell count are treated as damage.
            if (ticks < 0 || ticks > clip.states.length * 2L) throw new IOException("Damaged file");
            for (int i = 0; i < ticks; i++) {
                if (version >= 3) {
                    int index = in.readInt();
                    int time = in.readInt();
                    int priority = in.readByte();
                    int fluid = in.readByte();
                    // A bad index is skipped only after all of the entry's fields are read, which
                    // keeps the stream aligned. The time is clamped to at least 1.
                    if (index < 0 || index >= clip.states.length) continue;
                    clip.ticks.add(new int[]{index, Math.max(1, time), priority, fluid});
                } else {
                    int index = in.readInt();
                    if (index < 0 || index >= clip.states.length) continue;
                    // Files before version 3 hold only the cell, so time 1, priority 3 and a block
                    // tick (not fluid) are assumed.
                    clip.ticks.add(new int[]{index, 1, 3, 0});
                }
            }

            if (version >= 2) {
                int looseEntities = in.readInt();
                for (int i = 0; i < looseEntities; i++) {
                    double x = in.readDouble();
                    double y = in.readDouble();
                    double z = in.readDouble();
                    float yaw = in.readFloat();
                    Object tag = RmWorld.tagFromText(readString(in));
                    // Entities whose tag text does not parse are dropped.
                    if (tag != null) clip.entities.add(new Object[]{x, y, z, yaw, tag});
                }
            }
            return clip;
        }
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        // null is written the same way as an empty string and reads back as empty.
        byte[] bytes = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
        // Unlike writeUTF, the int length prefix allows texts longer than 65535 bytes.
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException {
        int length = in.readInt();
        // The 16 MiB cap stops a damaged length from allocating a huge buffer before readFully
        // runs.
        if (length < 0 || length > 16 * 1024 * 1024) throw new IOException("Damaged file");
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    // ===== .litematic =====

    /** Reads a .litematic. Multi-region files are merged into one clip at
     *  their original offsets. */
    public static Clip loadLitematic(Path file) throws IOException {
        Object root = RmWorld.readGzipNbt(file);
        Object regionsTag = RmWorld.child(root, "Regions");
        JsonObject regions = RmWorld.json(regionsTag).getAsJsonObject();
        if (regions.size() == 0) throw new IOException("No regions in this schematic");

        // bounding box over all regions (the AABB, with negative sizes resolved)
        int[] min = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
        int[] max = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (Map.Entry<String, JsonElement> entry : regions.entrySet()) {
            int[][] bb = regionAABB(entry.getValue().getAsJsonObject());
            for (int i = 0; i < 3; i++) {
                min[i] = Math.min(min[i], bb[0][i]);
                // max holds the last occupied coordinate. Example: regions at x 0 with size 4 and
                // at x 10 with size 2 give min 0 and max 11, so sx is 12.
                max[i] = Math.max(max[i], bb[0][i] + bb[1][i] - 1);
            }
        }
        int sx = max[0] - min[0] + 1;
        int sy = max[1] - min[1] + 1;
        int sz = max[2] - min[2] + 1;
        // The same 400 million cell cap as loadVelo, computed in long.
        if ((long) sx * sy * sz > 400_000_000L) throw new IOException("Schematic too big (" + sx + "x" + sy + "x" + sz + ")");
        Clip clip = new Clip(sx, sy, sz);
        Object air = RmWorld.parse("minecraft:air", Map.of());
        // Pre-filling with air means gaps between regions, and cells that a region's data does not
        // reach, end up as air rather than null.
        Arrays.fill(clip.states, air);

        // Ticks from all regions collect here as {cell, time, priority, fluid, subTick} so they
        // can be ordered once at the end.
        List<long[]> rawTicks = new ArrayList<>();

        // Regions are merged in iteration order. Where two overlap, the later region's cells,
        // including its air, overwrite the earlier ones.
        for (Map.Entry<String, JsonElement> rentry : regions.entrySet()) {
            JsonObject region = rentry.getValue().getAsJsonObject();
            int[][] aabb = regionAABB(region);
            int rsx = aabb[1][0], rsy = aabb[1][1], rsz = aabb[1][2];
            // This region's offset inside the merged box; every position read below is shifted by
            // it.
            int ox = aabb[0][0] - min[0], oy = aabb[0][1] - min[1], oz = aabb[0][2] - min[2];

            JsonArray palJson = region.getAsJsonArray("BlockStatePalette");
            Object[] palette = new Object[palJson.size()];
            for (int i = 0; i < palette.length; i++) {
                JsonObject p = palJson.get(i).getAsJsonObject();
                Map<String, String> props = new HashMap<>();
                if (p.has("Properties")) {
                    for (Map.Entry<String, JsonElement> pe : p.getAsJsonObject("Properties").entrySet()) {
                        props.put(pe.getKey(), pe.getValue().getAsString());
                    }
                }
                // Names that parse fails on become air.
                Object state = RmWorld.parse(p.get("Name").getAsString(), props);
                palette[i] = state == null ? air : state;
            }

            // unpack the long array: enough bits per block for the palette, at least 2
            JsonArray packed = region.getAsJsonArray("BlockStates");
            long[] words = new long[packed.size()];
            for (int i = 0; i < words.length; i++) words[i] = packed.get(i).getAsLong();
            // The width is the bit length of the largest palette id, with a minimum of 2. Example:
            // 5 entries give max id 4, which needs 3 bits; 1 or 2 entries give 2 bits.
            int bits = Math.max(2, 32 - Integer.numberOfLeadingZeros(Math.max(1, palette.length - 1)));
            long mask = (1L << bits) - 1;
            for (int y = 0; y < rsy; y++) {
                for (int z = 0; z < rsz; z++) {
                    for (int x = 0; x < rsx; x++) {
                        // Cells are ordered x fastest, then z, then y, which matches the loop
                        // nesting.
                        long index = (long) y * rsx * rsz + (long) z * rsx + x;
                        long start = index * bits;
                        // start >>> 6 picks the 64-bit word, and start & 63 picks the bit offset
                        // inside it.
                        int word = (int) (start >>> 6);
                        int offset = (int) (start & 63);
                        // If the array is too short, the remaining cells stay air.
                        if (word >= words.length) continue;
                        long value = (words[word] >>> offset);
                        // A value that crosses a word boundary takes its high bits from the next
                        // word. Example: with 3 bits at start 63, the offset is 63, so one bit
                        // comes from words[0] and two from words[1] << 1, and the mask drops the
                        // rest.
                        if (offset + bits > 64 && word + 1 < words.length) {
                            value |= words[word + 1] << (64 - offset);
                        }
                        int paletteId = (int) (value & mask);
                        // Ids past the end of the palette leave the cell as air.
                        if (paletteId >= palette.length) continue;
                        clip.states[clip.index(ox + x, oy + y, oz + z)] = palette[paletteId];
                    }
                }
            }

            // loose entities
            Object regionTag = RmWorld.child(regionsTag, rentry.getKey());
            for (Object entity : RmWorld.list(RmWorld.child(regionTag, "Entities"))) {
                JsonObject e = RmWorld.json(entity).getAsJsonObject();
                if (!e.has("Pos")) continue;
                JsonArray pos = e.getAsJsonArray("Pos");
                // Only the first Rotation value is kept, as yaw; if there is no Rotation, yaw is
                // 0.
                float yaw = e.has("Rotation") ? e.getAsJsonArray("Rotation").get(0).getAsFloat() : 0f;
                // Positions are shifted by the region offset into merged-box coordinates.
                clip.entities.add(new Object[]{
                        pos.get(0).getAsDouble() + ox, pos.get(1).getAsDouble() + oy,
                        pos.get(2).getAsDouble() + oz, yaw, entity});
            }

            // block entities, stored at their cell
            for (Object te : RmWorld.list(RmWorld.child(regionTag, "TileEntities"))) {
                JsonObject p = RmWorld.json(te).getAsJsonObject();
                if (!p.has("x")) continue;
                int x = p.get("x").getAsInt() + ox;
                int y = p.get("y").getAsInt() + oy;
                int z = p.get("z").getAsInt() + oz;
                // Tile entities outside the merged box are dropped. The tag is stored unchanged,
                // so its own x, y and z stay region-relative.
                if (x < 0 || y < 0 || z < 0 || x >= sx || y >= sy || z >= sz) continue;
                int index = clip.index(x, y, z);
                clip.blockEntities[index] = te;
            }
            for (String key : new String[]{"PendingBlockTicks", "PendingFluidTicks"}) {
                for (Object tickTag : RmWorld.list(RmWorld.child(regionTag, key))) {
                    JsonObject p = RmWorld.json(tickTag).getAsJsonObject();
                    if (!p.has("x") || !p.has("Time")) continue;
                    int x = p.get("x").getAsInt() + ox;
                    int y = p.get("y").getAsInt() + oy;
                    int z = p.get("z").getAsInt() + oz;
                    if (x < 0 || y < 0 || z < 0 || x >= sx || y >= sy || z >= sz) continue;
                    // Priority is kept 3 higher than the file value, so file priority -1 becomes
                    // 2, and saveLitematic subtracts 3 again. A missing Priority counts as 0.
                    int priority = p.has("Priority") ? p.get("Priority").getAsInt() + 3 : 3;
                    long subTick = p.has("SubTick") ? p.get("SubTick").getAsLong() : 0;
                    // Time is clamped to at least 1, and fluid ticks get 1 in slot 3.
                    rawTicks.add(new long[]{clip.index(x, y, z), Math.max(1, p.get("Time").getAsInt()),
                            priority, key.contains("Fluid") ? 1 : 0, subTick});
                }
            }
        }

        // order scheduled ticks by time, then priority, then sub-tick
        rawTicks.sort((a, b) -> a[1] != b[1] ? Long.compare(a[1], b[1])
                : a[2] != b[2] ? Long.compare(a[2], b[2]) : Long.compare(a[4], b[4]));
        // The sub-tick only serves the sort and is dropped here; from now on, list order carries
        // it, and saveLitematic renumbers from that order.
        for (long[] t : rawTicks) clip.ticks.add(new int[]{(int) t[0], (int) t[1], (int) t[2], (int) t[3]});

        return clip;
    }

    /** Writes a .litematic (version 7, one region) - opens straight in Litematica. */
    public static void saveLitematic(Path file, Clip clip, String name) throws IOException {
        Files.createDirectories(file.getParent());

        // palette
        Map<Object, Integer> index = new IdentityHashMap<>();
        List<Object> palette = new ArrayList<>();
        // Air is put in first as id 0, so null cells always map to 0. States are matched by object
        // identity, so equal states held as different objects get separate entries.
        Object air = RmWorld.parse("minecraft:air", Map.of());
        index.put(air, 0);
        palette.add(air);
        int[] blocks = new int[clip.states.length];
        int realBlocks = 0;
        int i = 0;
        for (int y = 0; y < clip.sy; y++)
            for (int z = 0; z < clip.sz; z++)
                for (int x = 0; x < clip.sx; x++) {
                    Object state = clip.states[clip.index(x, y, z)];
                    if (state == null) state = air;
                    Integer id = index.get(state);
                    if (id == null) {
                        id = palette.size();
                        index.put(state, id);
                        palette.add(state);
                    }
                    // realBlocks becomes TotalBlocks in the metadata.
                    if (!RmWorld.isAir(state)) realBlocks++;
                    // blocks is filled in y, z, x order, the same order loadLitematic unpacks.
                    blocks[i++] = id;
                }
        // This uses the same width rule as the reader, so the file unpacks with the width it was
        // packed with.
        int bits = Math.max(2, 32 - Integer.numberOfLeadingZeros(Math.max(1, palette.size() - 1)));
        // Rounds the total bit count up to whole 64-bit words. Example: 10 cells at 3 bits need 30
        // bits, which is one word.
        long[] packed = new long[(int) (((long) blocks.length * bits + 63) / 64)];
        for (int b = 0; b < blocks.length; b++) {
            long start = (long) b * bits;
            int word = (int) (start >>> 6);
            int offset = (int) (start & 63);
            packed[word] |= (long) blocks[b] << offset;
            // The spill-over word always exists, because each value ends at or before
            // blocks.length * bits, and the array length covers that.
            if (offset + bits > 64) packed[word + 1] |= (long) blocks[b] >>> (64 - offset);
        }

        // palette tags
        List<Object> paletteTag = new ArrayList<>();
        for (Object state : palette) {
            Object tag = RmWorld.nbtCompound();
            RmWorld.nbtPut(tag, "Name", RmWorld.id(state));
            // Properties are parsed back out of the text form. Example: text ending in
            // [face=wall,powered=true] yields Properties face=wall and powered=true. Text with no
            // '[' after its first character gets only Name.
            String component = RmWorld.toText(state);
            int bracket = component.indexOf('[');
            if (bracket > 0 && component.endsWith("]")) {
                Object props = RmWorld.nbtCompound();
                for (String kv : component.substring(bracket + 1, component.length() - 1).split(",")) {
                    int eq = kv.indexOf('=');
                    // Pairs that have no '=' after their first character are skipped.
                    if (eq > 0) RmWorld.nbtPut(props, kv.substring(0, eq), kv.substring(eq + 1));
                }
                RmWorld.nbtPut(tag, "Properties", props);
            }
            paletteTag.add(tag);
        }

        // tile entities: same data, but with their position baked into the tag
        List<Object> tileEntities = new ArrayList<>();
        for (int x = 0; x < clip.sx; x++)
            for (int y = 0; y < clip.sy; y++)
                for (int z = 0; z < clip.sz; z++) {
                    Object entityTag = clip.blockEntities[clip.index(x, y, z)];
                    if (entityTag == null) continue;
                    Object tag = RmWorld.nbtCopy(entityTag);
                    // These coordinates are clip-relative, which is correct because the region
                    // sits at position 0,0,0.
                    RmWorld.nbtPut(tag, "x", x);
                    RmWorld.nbtPut(tag, "y", y);
                    RmWorld.nbtPut(tag, "z", z);
                    tileEntities.add(tag);
                }

        // loose entities
        List<Object> entities = new ArrayList<>();
        for (Object[] e : clip.entities) {
            // Pos is set from the clip-relative position stored in the entry.
            Object tag = RmWorld.nbtCopy(e[4]);
            Object pos = RmWorld.nbtDoubles((Double) e[0], (Double) e[1], (Double) e[2]);
            RmWorld.nbtPut(tag, "Pos", pos);
            entities.add(tag);
        }

        // pending ticks, numbered in order as sub-ticks
        List<Object> blockTicks = new ArrayList<>();
        List<Object> fluidTicks = new ArrayList<>();
        int subTick = 0;
        for (int[] t : clip.ticks) {
            // Ticks on null cells are skipped and do not use up a sub-tick number.
            Object state = clip.states[t[0]];
            if (state == null) continue;
            // The cell index is split as x * sy * sz + y * sz + z. Example: with sy 4 and sz 5,
            // cell 47 gives x 2, y 1, z 2.
            int x = t[0] / (clip.sy * clip.sz);
            int y = (t[0] / clip.sz) % clip.sy;
            int z = t[0] % clip.sz;
            Object tag = RmWorld.nbtCompound();
            if (t[3] == 1) {
                // The fluid name falls back to water, and a non-source state gets the flowing_
                // prefix.
                String fluid = RmRender.fluid(state) == null ? "water" : RmRender.fluid(state);
                RmWorld.nbtPut(tag, "Fluid", "minecraft:" + (RmRender.source(state) ? fluid : "flowing_" + fluid));
            } else {
                RmWorld.nbtPut(tag, "Block", RmWorld.id(state));
            }
            // Undoes the +3 added when .litematic ticks are read.
            RmWorld.nbtPut(tag, "Priority", t[2] - 3);
            // Sub-ticks count up in list order, which keeps the order that loadLitematic sorts by.
            RmWorld.nbtPut(tag, "SubTick", (long) subTick++);
            RmWorld.nbtPut(tag, "Time", t[1]);
            RmWorld.nbtPut(tag, "x", x);
            RmWorld.nbtPut(tag, "y", y);
            RmWorld.nbtPut(tag, "z", z);
            (t[3] == 1 ? fluidTicks : blockTicks).add(tag);
        }

        Object region = RmWorld.nbtCompound();
        // The single region sits at the origin with positive size, so regionAABB reads it back
        // unchanged.
        RmWorld.nbtPut(region, "Position", xyz(0, 0, 0));
        RmWorld.nbtPut(region, "Size", xyz(clip.sx, clip.sy, clip.sz));
        RmWorld.nbtPut(region, "BlockStatePalette", RmWorld.nbtList(paletteTag));
        RmWorld.nbtPut(region, "BlockStates", packed);
        RmWorld.nbtPut(region, "TileEntities", RmWorld.nbtList(tileEntities));
        RmWorld.nbtPut(region, "Entities", RmWorld.nbtList(entities));
        RmWorld.nbtPut(region, "PendingBlockTicks", RmWorld.nbtList(blockTicks));
        RmWorld.nbtPut(region, "PendingFluidTicks", RmWorld.nbtList(fluidTicks));

        // A null or blank name becomes Region. The same name keys the region and fills the Name
        // field in Metadata.
        String safeName = name == null || name.isBlank() ? "Region" : name;
        Object regions = RmWorld.nbtCompound();
        RmWorld.nbtPut(regions, safeName, region);

        long now = System.currentTimeMillis();
        Object metadata = RmWorld.nbtCompound();
        RmWorld.nbtPut(metadata, "Name", safeName);
        String player = net.bravovan.velo.client.gui.title.MenuInfo.username();
        RmWorld.nbtPut(metadata, "Author", player == null || player.isBlank() ? "Vayxo Client" : player);
        RmWorld.nbtPut(metadata, "Description", "Made with Vayxo Client Redstone Mode");
        RmWorld.nbtPut(metadata, "RegionCount", 1);
        // Volume is clamped so it fits the int tag.
        RmWorld.nbtPut(metadata, "TotalVolume", (int) Math.min(Integer.MAX_VALUE, clip.volume()));
        RmWorld.nbtPut(metadata, "TotalBlocks", realBlocks);
        RmWorld.nbtPut(metadata, "TimeCreated", now);
        RmWorld.nbtPut(metadata, "TimeModified", now);
        RmWorld.nbtPut(metadata, "EnclosingSize", xyz(clip.sx, clip.sy, clip.sz));

        Object root = RmWorld.nbtCompound();
        RmWorld.nbtPut(root, "MinecraftDataVersion", RmWorld.dataVersion());
        RmWorld.nbtPut(root, "Version", LITEMATIC_VERSION);
        RmWorld.nbtPut(root, "SubVersion", 1);
        RmWorld.nbtPut(root, "Metadata", metadata);
        RmWorld.nbtPut(root, "Regions", regions);

        RmWorld.writeGzipNbt(file, root);
    }

    /**
     * Builds the x/y/z compound used for Position, Size and EnclosingSize.
     */
    private static Object xyz(int x, int y, int z) {
        Object tag = RmWorld.nbtCompound();
        RmWorld.nbtPut(tag, "x", x);
        RmWorld.nbtPut(tag, "y", y);
        RmWorld.nbtPut(tag, "z", z);
        return tag;
    }

    // ===== shared =====

    public static Clip load(Path file) throws IOException {
        // Any name that does not end in .litematic, in any letter case, goes to the .veloschem
        // reader, where a wrong format fails the magic check.
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".litematic") ? loadLitematic(file) : loadVelo(file);
    }

    /** Converts between .veloschem and .litematic on a background thread, then
     *  calls done (on the client thread) with the new file, or null on error. */
    public static void convert(Path file, java.util.function.Consumer<Path> done) {
        // Both the load and the save run on this daemon thread; only the message and the callback
        // are posted through class_310.method_1551().execute.
        Thread thread = new Thread(() -> {
            java.nio.file.Path out = null;
            String error = null;
            try {
                String fileName = file.getFileName().toString();
                // The source extension sets the direction. A .litematic becomes a .veloschem in
                // the Velo folder, and anything else becomes a .litematic in the schematics
                // folder.
                boolean toLitematic = !fileName.toLowerCase(Locale.ROOT).endsWith(".litematic");
                // Only the last extension is removed. Example: door.v2.litematic gives the base
                // door.v2.
                String base = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
                Clip clip = load(file);
                out = unique((toLitematic ? litematicFolder() : veloFolder())
                        .resolve(base + (toLitematic ? ".litematic" : ".veloschem")));
                if (toLitematic) saveLitematic(out, clip, base);
                else save(out, clip, base);
            } catch (Exception e) {
                // Any exception, not only IOException, lands here and sets out to null. An
                // exception with no message is reported by its class name.
                error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                out = null;
            }
            // Copied into effectively final locals so the posted lambda can capture them.
            java.nio.file.Path result = out;
            String failure = error;
            net.minecraft.class_310.method_1551().execute(() -> {
                if (result != null) RmState.info("Converted to " + result.getFileName());
                else RmState.error("Couldn't convert " + file.getFileName() + ": " + failure);
                // done, when given, receives null on failure.
                if (done != null) done.accept(result);
            });
        }, "velo-schematic-convert");
        thread.setDaemon(true);
        thread.start();
    }

    private static java.nio.file.Path unique(java.nio.file.Path file) {
        // If the name is taken, numbers from 2 upward are tried. Example: door.litematic exists,
        // so door (2).litematic is tried, then door (3).litematic. The name needs a dot, which the
        // caller here always adds.
        if (!java.nio.file.Files.exists(file)) return file;
        String fileName = file.getFileName().toString();
        int dot = fileName.lastIndexOf('.');
        String base = fileName.substring(0, dot);
        String ext = fileName.substring(dot);
        for (int i = 2; ; i++) {
            java.nio.file.Path candidate = file.resolveSibling(base + " (" + i + ")" + ext);
            if (!java.nio.file.Files.exists(candidate)) return candidate;
        }
    }

    /** AABB of a region: {min x/y/z, size positive} - handles negative sizes. */
    private static int[][] regionAABB(JsonObject region) {
        JsonObject p = region.getAsJsonObject("Position");
        JsonObject s = region.getAsJsonObject("Size");
        int[] pos = {p.get("x").getAsInt(), p.get("y").getAsInt(), p.get("z").getAsInt()};
        int[] size = {s.get("x").getAsInt(), s.get("y").getAsInt(), s.get("z").getAsInt()};
        int[] min = new int[3];
        int[] ext = new int[3];
        for (int i = 0; i < 3; i++) {
            // A negative size means the region extends toward lower coordinates from pos. Example:
            // pos 5 with size -3 covers 3 to 5, so min is 3 and the extent is 3.
            min[i] = size[i] < 0 ? pos[i] + size[i] + 1 : pos[i];
            ext[i] = Math.abs(size[i]);
        }
        return new int[][]{min, ext};
    }

    /** Loads a schematic (.veloschem or .litematic) on a background thread and
     *  queues it as a placement; Redstone Mode opens if it isn't already. */
    public static void loadToClipboard(Path file) {
        // Parsing runs on a daemon thread. Placements, RedstoneMode and RmState are touched only
        // inside the posted tasks.
        Thread thread = new Thread(() -> {
            try {
                String lowerName = file.getFileName().toString().toLowerCase(Locale.ROOT);
                Clip clip = lowerName.endsWith(".litematic") ? loadLitematic(file) : loadVelo(file);
                net.minecraft.class_310.method_1551().execute(() -> {
                    Placements.add(file.getFileName().toString(), clip);
                    if (!RedstoneMode.active()) RedstoneMode.enter();
                    RmState.info("Loaded " + file.getFileName() + " (" + clip.sx + "x" + clip.sy + "x" + clip.sz
                            + ") - aim and left click to place it, Shift+scroll to rotate");
                });
            } catch (Exception e) {
                net.minecraft.class_310.method_1551().execute(
                        () -> RmState.error("Couldn't load " + file.getFileName() + ": " + e.getMessage()));
            }
        }, "velo-schematic-load");
        thread.setDaemon(true);
        thread.start();
    }

    public static void saveSelection(String name) {
        saveSelection(name, false);
    }

    public static void saveSelection(String name, boolean asLitematic) {
        // box is read as inclusive corners, min x, y, z then max x, y, z, so each size is max -
        // min + 1.
        int[] box = RmState.box();
        if (box == null) {
            RmState.error("Select an area first");
            return;
        }
        // Characters other than letters, digits, space, underscore, dot and hyphen become
        // underscores. Example: my/door! becomes my_door_. A name of only spaces becomes redstone.
        String clean = name.replaceAll("[^A-Za-z0-9 _.-]", "_").strip();
        String safe = clean.isEmpty() ? "redstone" : clean;
        Path target = asLitematic ? litematicFolder().resolve(safe + ".litematic")
                : veloFolder().resolve(safe + ".veloschem");
        // When not in singleplayer, the client level is captured on the calling thread and only
        // the file writing moves to a daemon thread. A null level returns without any message.
        if (!RmWorld.singleplayer()) {
            Object level = RmWorld.clientLevel();
            if (level == null) return;
            Clip clip = RmOps.capture(level, box[0], box[1], box[2],
                    box[3] - box[0] + 1, box[4] - box[1] + 1, box[5] - box[2] + 1, true);
            Thread writer = new Thread(() -> write(target, clip, clean, safe, asLitematic),
                    "velo-schematic-save");
            writer.setDaemon(true);
            writer.start();
            return;
        }
        // In singleplayer, capture and write both run inside the onServer callback against the
        // server level.
        RmWorld.onServer(serverLevel -> {
            Clip clip = RmOps.capture(serverLevel, box[0], box[1], box[2],
                    box[3] - box[0] + 1, box[4] - box[1] + 1, box[5] - box[2] + 1, true);
            write(target, clip, clean, safe, asLitematic);
        });
    }

    /**
     * clean names the .veloschem and may be empty, while safe, which is never empty, names the
     * .litematic. Success or failure is posted as a message.
     */
    private static void write(Path target, Clip clip, String clean, String safe, boolean asLitematic) {
        try {
            if (asLitematic) saveLitematic(target, clip, safe);
            else save(target, clip, clean);
            net.minecraft.class_310.method_1551().execute(() ->
                    RmState.info("Saved " + target.getFileName()
                            + (asLitematic ? " - in schematics/, ready for Litematica" : " - find it under Schematics > Vayxo")));
        } catch (IOException e) {
            net.minecraft.class_310.method_1551().execute(
                    () -> RmState.error("Couldn't save: " + e.getMessage()));
        }
    }

    /** Everything we can load: .veloschem and .litematic files in the Velo
     *  folder and the schematics folder. */
    public static List<Path> loadable() {
        List<Path> files = new ArrayList<>();
        for (Path dir : new Path[]{veloFolder(), litematicFolder()}) {
            // Missing folders are skipped, and a listing failure skips only that folder.
            if (!Files.isDirectory(dir)) continue;
            // Files.list is not recursive, so the Velo subfolder inside the schematics folder is
            // read only by its own pass. Each folder is sorted on its own, with Velo files first.
            try (var stream = Files.list(dir)) {
                stream.filter(p -> {
                            String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
                            return n.endsWith(".veloschem") || n.endsWith(".litematic");
                        })
                        .sorted()
                        .forEach(files::add);
            } catch (IOException ignored) {}
        }
        return files;
    }
}
