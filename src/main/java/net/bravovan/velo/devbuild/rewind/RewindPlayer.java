/*
 * Replays a recorded session inside the running client by building a local, in-memory connection
 * and pushing the recording's packets into it as if a server had sent them. A recording is split
 * into segments, each with a config file and a packet file; the packet file starts with a snapshot
 * up to an end marker, then holds packets separated by tick markers. Opening connects to segment
 * 0, and each client tick advances one recorded tick unless paused. Seeking forward inside a
 * segment just reads ahead; any other seek either soft-resets the loaded level or reconnects from
 * scratch. One instance is active at a time through the static current field, which the static
 * tick, close and test hooks all read.
 */
package net.bravovan.velo.devbuild.rewind;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10182;
import net.minecraft.class_11653;
import net.minecraft.class_1297;
import net.minecraft.class_1934;
import net.minecraft.class_243;
import net.minecraft.class_2535;
import net.minecraft.class_2561;
import net.minecraft.class_2596;
import net.minecraft.class_2598;
import net.minecraft.class_2604;
import net.minecraft.class_2626;
import net.minecraft.class_2637;
import net.minecraft.class_2666;
import net.minecraft.class_2668;
import net.minecraft.class_2672;
import net.minecraft.class_2678;
import net.minecraft.class_2703;
import net.minecraft.class_2708;
import net.minecraft.class_2716;
import net.minecraft.class_2724;
import net.minecraft.class_2806;
import net.minecraft.class_2901;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_370;
import net.minecraft.class_4076;
import net.minecraft.class_4184;
import net.minecraft.class_424;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_634;
import net.minecraft.class_635;
import net.minecraft.class_7923;
import net.minecraft.class_8589;
import net.minecraft.class_8913;
import net.minecraft.class_9112;
import net.minecraft.class_9127;
import net.minecraft.class_9157;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays a recording through a fake network connection over an {@link EmbeddedChannel}. The
 * recorded play-phase packets are fed in as inbound packets, so every packet gets its normal
 * client-side handling.
 */
@Environment(EnvType.CLIENT)
final class RewindPlayer {
	private static final Logger LOG = LoggerFactory.getLogger("Velo Rewind");
	/** The viewer's own entity id — high enough not to collide with recorded ones. */
	private static final int CAMERA_ID = 2_000_000_007;

	/**
	 * Packet names matched against packetName(), not class names, so a type id such as
	 * "set_health" drops "ClientboundSetHealthPacket"; play() discards these before any other
	 * handling.
	 */
	private static final Set<String> DROP = Set.of(
		"ClientboundPlayerPositionPacket",
		"ClientboundSetHealthPacket",
		"ClientboundSetExperiencePacket",
		"ClientboundContainerSetContentPacket",
		"ClientboundContainerSetSlotPacket",
		"ClientboundSetCursorItemPacket",
		"ClientboundSetPlayerInventoryPacket",
		"ClientboundSetHeldSlotPacket",
		"ClientboundPlayerAbilitiesPacket",
		"ClientboundPlayerCombatKillPacket",
		"ClientboundSetCameraPacket",
		"ClientboundOpenScreenPacket",
		"ClientboundOpenBookPacket",
		"ClientboundMountScreenOpenPacket",
		"ClientboundContainerClosePacket",
		"ClientboundResourcePackPushPacket",
		"ClientboundResourcePackPopPacket",
		"ClientboundShowDialogPacket",
		"ClientboundClearDialogPacket",
		"ClientboundCommandsPacket",
		"ClientboundRecipeBookAddPacket",
		"ClientboundUpdateAdvancementsPacket",
		"ClientboundCooldownPacket",
		"ClientboundPlayerLookAtPacket",
		"ClientboundStartConfigurationPacket");

	/**
	 * The only active player; open() refuses while it is set and close() clears it first.
	 */
	private static RewindPlayer current;

	/** Packet classes that already failed, so each is reported at WARN only once. */
	private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();

	private final Path file;
	private final RewindReader reader;
	/** Per segment: its config index and its tick count. */
	private final List<int[]> segments = new ArrayList<>();
	/**
	 * Sum of every segment's tick count, e.g. segments of 1200 and 600 ticks give 1800; seek()
	 * clamps to it.
	 */
	private final int totalTicks;
	/**
	 * Entity id of the recorded player from the meta, or -1; play() uses it to find where the
	 * camera starts.
	 */
	private final int selfId;

	/** The recording's own UUID, rewritten to {@link #fakeUuid} in every packet. */
	private final byte[] selfUuid;
	/**
	 * Random by default, but the constructor swaps in a name-based UUID whenever the recorded UUID
	 * is known, so the same recording always maps to the same fake UUID.
	 */
	private byte[] fakeUuid = uuidBytes(UUID.randomUUID());

	/**
	 * The channel, connection and frame stream are replaced on every connect(); a soft reset only
	 * reopens the frames.
	 */
	private EmbeddedChannel channel;
	private class_2535 connection;
	private RewindReader.Frames frames;

	/**
	 * Index of the segment being played and the absolute tick at which it begins.
	 */
	private int segment;
	private int segmentStart;

	/** Absolute tick — the playback position. */
	private int tick;
	/**
	 * Paused and speed are sent together through applyRate() whenever either changes.
	 */
	private boolean paused;
	private float speed = 1.0F;
	/** Set when the recording ran out or playback failed. */
	private boolean ended;
	/**
	 * Ticks spent without a level; tick() gives up past 20 * 60 and resets it whenever playback
	 * runs.
	 */
	private int loadWait;
	/**
	 * Counts spectator attempts; tick() stops retrying after 40.
	 */
	private int spectatorTries;

	/** Where the recorded player was first added, used to place the camera. */
	private class_243 cameraAt;

	/** Chunks changed since the snapshot — the ones a soft seek in the same segment re-sends. */
	private final Set<Long> dirty = new HashSet<>();

	/**
	 * True while a snapshot is fed, so play() does not count snapshot packets as changes.
	 */
	private boolean inSnapshot;

	/**
	 * True only during softReset(), making play() skip the join and respawn packets and already
	 * loaded chunks.
	 */
	private boolean softSnapshot;

	/**
	 * Chunks a same-segment soft reset must re-send; null when crossing segments, in which case
	 * every chunk packet goes through.
	 */
	private Set<Long> redoChunks;

	/** A login, respawn or unreadable section update makes a soft seek unsound — reconnect instead. */
	private boolean dimensionChanged;

	/**
	 * Replaced as a whole by restoreEdits(); the selected clip bounds playback in tick().
	 */
	RewindEdits edits;

	final RewindAutosave autosave;

	/**
	 * Recorded UUID as text, taken from the meta or, lacking that, from the current profile; null
	 * when neither is available.
	 */
	private final String recordedSelf;

	/** Every player the recording mentions, when it first and last saw them and whether it was the recording's own. */
	private volatile List<Object[]> playersScan;
	/**
	 * Guards players() so only one scan thread is started at a time.
	 */
	private volatile boolean scanning;

	/**
	 * Cached reflective handle set by setPending() on first use.
	 */
	private static Field pendingField;

	/**
	 * The tracks map is filled by its field initializer before this body runs, so the three tracks
	 * can be put in here. Segments are read from the meta in order, e.g. "config": 0, "ticks":
	 * 1200 adds {0, 1200}; an entry only matches when config comes before ticks.
	 */
	private RewindPlayer(Path file) throws Exception {
		for (String t : new String[]{"Camera", "Speed", "FOV"}) {
			this.tracks.put(t, new TreeSet<>());
		}
		this.keyframes = this.tracks.get("Camera");
		this.file = file;
		this.reader = new RewindReader(file);
		String meta = this.reader.meta();
		// Each segment in the meta names its config file and its tick count.
		Matcher seg = Pattern.compile("\"config\":\\s*(\\d+),\\s*\"ticks\":\\s*(\\d+)").matcher(meta);
		int total = 0;
		while (seg.find()) {
			int t = Integer.parseInt(seg.group(2));
			this.segments.add(new int[]{Integer.parseInt(seg.group(1)), t});
			total += t;
		}
		this.totalTicks = total;
		Matcher id = Pattern.compile("\"selfId\":\\s*(-?\\d+)").matcher(meta);
		// Falls back to -1 when the meta has no selfId.
		this.selfId = id.find() ? Integer.parseInt(id.group(1)) : -1;
		Matcher uuid = Pattern.compile("\"selfUuid\":\\s*\"([0-9a-f-]+)\"").matcher(meta);
		String selfText = uuid.find() ? uuid.group(1) : null;
		// Without a recorded UUID, assume the recording belongs to the current profile.
		if (selfText == null) {
			// Reading the profile is wrapped so a failure there just leaves the recording without
			// an own UUID.
			try {
				GameProfile profile = class_310.method_1551().method_53462();
				selfText = profile != null && profile.id() != null ? profile.id().toString() : null;
			} catch (RuntimeException ignored) {
				selfText = null;
			}
		}
		this.recordedSelf = selfText;
		this.selfUuid = selfText != null ? uuidBytes(UUID.fromString(selfText)) : null;
		if (this.selfUuid != null) {
			// nameUUIDFromBytes gives a stable UUID derived from the prefixed recorded UUID.
			this.fakeUuid = uuidBytes(UUID.nameUUIDFromBytes(
				("velo-rewind:" + selfText).getBytes(StandardCharsets.UTF_8)));
		}
		// Segment lengths handed to RewindEdits.load, the same array clipTicks() builds.
		int[] ticks = new int[this.segments.size()];
		for (int i = 0; i < ticks.length; i++) {
			ticks[i] = this.segments.get(i)[1];
		}
		this.edits = RewindEdits.load(file, ticks);
		this.autosave = new RewindAutosave(file, this.edits);
	}

	Path file() {
		return this.file;
	}

	/** The fake UUID the recorded player is rewritten to. */
	UUID replaySelfUuid() {
		// Reads the 16 bytes back as two big-endian longs, the layout uuidBytes() writes.
		ByteBuffer b = ByteBuffer.wrap(this.fakeUuid);
		return new UUID(b.getLong(), b.getLong());
	}

	/** The recorded player's UUID, or "" when it is unknown. */
	String recordedSelfUuid() {
		return this.recordedSelf == null ? "" : this.recordedSelf;
	}

	/** The recorded player's entity id, or -1 when it is unknown. */
	int selfEntityId() {
		return this.selfId;
	}

	/**
	 * UUID, name, first seen tick, last seen tick (or the segment end when it was still there)
	 * and whether it was the recording's own player. Null until a background scan has finished.
	 */
	List<Object[]> players() {
		// The first call starts a daemon thread and returns null; later calls return the same list
		// once the thread has published it, since both fields are volatile.
		if (this.playersScan == null && !this.scanning) {
			this.scanning = true;
			Thread.ofPlatform().daemon().name("velo-rewind-players").start(this::scanPlayers);
		}
		return this.playersScan;
	}

	/**
	 * Reads every segment with its own RewindReader, so the playback stream is not disturbed. Each
	 * row is {uuid, name, first tick, last tick, is own}. Tick markers count up from the segment
	 * start, so players added in the snapshot get that segment's first tick. Only spawned players
	 * are tracked; removal sets the last tick, and players still present at the segment end get
	 * that end.
	 */
	private void scanPlayers() {
		Map<UUID, Object[]> out = new LinkedHashMap<>();
		Map<UUID, String> names = new HashMap<>();
		Map<Integer, UUID> byId = new HashMap<>();
		class_9127<?> info = RewindRecorder.playProtocol();
		UUID self = this.selfUuid == null ? null : this.replaySelfUuid();
		try (RewindReader r = new RewindReader(this.file)) {
			for (int seg = 0; seg < this.segments.size(); seg++) {
				int tick = this.segmentStart(seg);
				int end = tick + this.segments.get(seg)[1];
				Set<UUID> present = new HashSet<>();
				try (RewindReader.Frames frames = r.open("seg-" + seg + ".bin")) {
					RewindReader.Frame f;
					while ((f = frames.next()) != null) {
						if (f.type() == 2) {
							tick++;
							continue;
						}
						if (f.type() != 1) {
							continue;
						}
						// Rewritten the same way playback does it, so the own player matches replaySelfUuid().
						byte[] body = f.body().clone();
						if (this.selfUuid != null) {
							replace(body, this.selfUuid, this.fakeUuid);
						}
						class_2596<?> p = decode(info, body);
						if (p instanceof class_2703 pi) {
							for (class_2703.class_2705 e : pi.method_46329()) {
								if (e.comp_1107() != null) {
									names.put(e.comp_1106(), e.comp_1107().name());
								}
							}
						} else if (p instanceof class_2604 add
							&& class_7923.field_41177.method_10221(add.method_11169()).method_12832().equals("player")) {
							byId.put(add.method_11167(), add.method_11164());
							present.add(add.method_11164());
							final int t = tick;
							// computeIfAbsent keeps the first sighting, even when the player
							// reappears in a later segment; only the last tick moves on.
							out.computeIfAbsent(add.method_11164(), k -> new Object[]{k, null, t, t, k.equals(self)});
						} else if (p instanceof class_2716 rm) {
							// Ids are mapped back through byId; ids of entities that were never a
							// spawned player are skipped.
							for (int id : RewindCompat.removedIds(rm)) {
								UUID u = byId.get(id);
								if (u != null && out.containsKey(u)) {
									out.get(u)[3] = tick;
									present.remove(u);
								}
							}
						}
					}
				} catch (Exception ignored) {
				}
				// Still present when the segment ended, so the last tick becomes the segment end.
				for (UUID u : present) {
					out.get(u)[3] = end;
				}
			}
		} catch (Exception e) {
			LOG.warn("Velo Rewind: couldn't scan the players of {}", this.file.getFileName(), e);
		}
		for (Object[] row : out.values()) {
			// Names come from player-info entries; the own player falls back to "(you)", any other
			// unnamed player to null.
			row[1] = names.getOrDefault((UUID) row[0], ((UUID) row[0]).equals(self) ? "(you)" : null);
		}
		// The list is published before the flag is cleared, so players() never starts a second
		// scan in between.
		this.playersScan = new ArrayList<>(out.values());
		this.scanning = false;
	}

	/** Tells the autosave the edits changed. */
	void saveEdits() {
		this.autosave.changed();
	}

	/** Step back one edit state. False when there's nothing to undo. */
	boolean undo() {
		// restoreEdits() rejects a null state, so an empty undo history returns false.
		return this.restoreEdits(this.autosave.undo(this.edits));
	}

	boolean redo() {
		return this.restoreEdits(this.autosave.redo());
	}

	/** Put one whole edit state in. */
	boolean replaceEdits(RewindEdits e) {
		// Only a state restoreEdits() accepted is recorded as a change.
		if (!this.restoreEdits(e)) return false;
		this.saveEdits();
		return true;
	}

	/**
	 * Rejects null states and states without clips. The selection is clamped, e.g. selected 5 in a
	 * list of 2 clips becomes 1, and the playhead only moves when the selected index differs from
	 * before.
	 */
	private boolean restoreEdits(RewindEdits e) {
		if (e == null || e.clips == null || e.clips.isEmpty()) return false;
		// The selection can be out of the new list's range.
		int before = this.edits.selected;
		e.selected = Math.max(0, Math.min(e.clips.size() - 1, e.selected));
		this.edits = e;
		// Move the playhead to the newly selected clip.
		if (e.selected != before) this.seek(this.clipStart(this.edits.clip()));
		return true;
	}

	/** Absolute tick where a segment begins. */
	int segmentStart(int index) {
		// Sums the lengths of earlier segments, e.g. lengths 100, 200, 300 give segmentStart(2) =
		// 300; an index past the end gives the total.
		int s = 0;
		for (int i = 0; i < index && i < this.segments.size(); i++) s += this.segments.get(i)[1];
		return s;
	}

	/** Where a clip begins on the absolute tick line. */
	int clipStart(RewindEdits.Clip c) {
		return this.segmentStart(c.segment) + c.start;
	}

	int clipEnd(RewindEdits.Clip c) {
		return this.clipStart(c) + c.length;
	}

	/** The playhead inside the selected clip. */
	int clipPosition() {
		// Clamped to 0..clip length, so a playhead outside the clip reads as its nearest edge.
		return Math.max(0, Math.min(this.edits.clip().length, this.tick - this.clipStart(this.edits.clip())));
	}

	void selectClip(int index) {
		// Clamps the index, moves the playhead to the clip's start and records the change.
		this.edits.selected = Math.max(0, Math.min(this.edits.clips.size() - 1, index));
		this.seek(this.clipStart(this.edits.clip()));
		this.saveEdits();
	}

	/** New clip covering the same span as the selected one. */
	void addClip() {
		// The copy takes the segment and span only, named by the new clip count, e.g. "Clip 3"
		// when two exist.
		RewindEdits.Clip from = this.edits.clip();
		RewindEdits.Clip c = new RewindEdits.Clip();
		c.segment = from.segment;
		c.start = from.start;
		c.length = from.length;
		c.name = "Clip " + (this.edits.clips.size() + 1);
		this.edits.clips.add(c);
		this.selectClip(this.edits.clips.size() - 1);
	}

	void seekClip(int clipTick) {
		RewindEdits.Clip c = this.edits.clip();
		// The clip tick is clamped to 0..length before converting to an absolute tick.
		this.seek(this.clipStart(c) + Math.max(0, Math.min(c.length, clipTick)));
	}

	int segmentLength(int index) {
		// Out-of-range indexes give 0 instead of throwing.
		return index >= 0 && index < this.segments.size() ? this.segments.get(index)[1] : 0;
	}

	int segmentCount() {
		return this.segments.size();
	}

	static boolean active() {
		return current != null;
	}

	static RewindPlayer current() {
		return current;
	}

	static void open(Path file, class_437 from) {
		class_310 mc = class_310.method_1551();
		// Does nothing while a replay is active or a level is already loaded.
		if (current != null || mc.field_1687 != null) {
			return;
		}
		try {
			RewindPlayer player = new RewindPlayer(file);
			if (player.segments.isEmpty()) {
				throw new IllegalStateException("empty recording");
			}
			// current is set before connecting so the catch below can reset it; any failure is
			// logged and shown as a toast with the exception message.
			current = player;
			current.connect(0);
			RewindSound.open(file);
		} catch (Exception e) {
			LOG.warn("Velo Rewind couldn't open {}", file, e);
			current = null;
			class_370.method_27024(mc.method_1566(), class_370.class_9037.field_47588,
				class_2561.method_43470("Velo Rewind"), class_2561.method_43470("Couldn't open: " + e.getMessage()));
		}
	}

	/**
	 * Builds the in-memory connection for one segment, then feeds, in this order: the class_2901
	 * packet built from the local profile, every packet of the segment's config file, and the
	 * segment's snapshot up to its end marker. The position is set to the segment's first tick,
	 * and playback speed is applied last.
	 */
	private void connect(int index) throws Exception {
		class_310 mc = class_310.method_1551();
		this.segment = index;
		this.segmentStart = 0;
		for (int i = 0; i < index; i++) {
			this.segmentStart += this.segments.get(i)[1];
		}
		this.tick = this.segmentStart;

		// Created unregistered so the handlers can be added before register() is called below.
		this.channel = new EmbeddedChannel(false, false);
		class_2535.method_52911(this.channel.pipeline(), class_2598.field_11942);
		this.connection = new class_2535(class_2598.field_11942);
		this.channel.pipeline().addLast("packet_handler", this.connection);
		this.channel.register();

		// The login listener also counts as done once the replayed level and player exist.
		class_635 login = new class_635(this.connection, mc, null, new class_442(),
			false, null, status -> {}, new class_11653(0L) {
				@Override
				public boolean method_72902() {
					class_310 m = class_310.method_1551();
					return (m.field_1687 != null && m.field_1724 != null) || super.method_72902();
				}
			}, new class_9112(Map.of(), Map.of(), false));
		this.connection.method_52902("velo-rewind", 0, login);
		// Stores the connection in the client through reflection, see setPending().
		setPending(mc, this.connection);

		this.deliver(new class_2901(mc.method_53462()));
		try (RewindReader.Frames config = this.reader.open("config-" + this.segments.get(index)[0] + ".bin")) {
			RewindReader.Frame f;
			while ((f = config.next()) != null) {
				if (f.type() == 1) {
					// Config packets are decoded with the class_9157.field_48699 protocol, not the
					// play protocol used for segment packets.
					class_2596<?> p = decode(class_9157.field_48699, f.body());
					if (p != null) this.deliver(p);
				}
			}
		}

		// The same stream stays open afterwards; advance() continues reading right after the
		// snapshot marker.
		this.frames = this.reader.open("seg-" + index + ".bin");
		// A fresh connection has nothing changed since its snapshot.
		this.dirty.clear();
		this.dimensionChanged = false;

		// The segment's snapshot, fed up to its end marker.
		this.inSnapshot = true;
		RewindReader.Frame f;
		while ((f = this.frames.next()) != null) {
			if (f.type() == 3) {
				break;
			}
			if (f.type() == 1) {
				this.play(f.body());
			}
		}
		this.inSnapshot = false;
		this.deliver(new class_2668(class_2668.field_46637, 0.0F));
		// Start the camera a little above and behind where the recorded player appeared.
		if (this.cameraAt != null) {
			// E.g. a player first seen at (10, 64, -5) places the camera at (10, 65.5, -2.5), with
			// yaw 180 and pitch 20.
			this.deliver(new class_2708(CAMERA_ID,
				new class_10182(this.cameraAt.method_1031(0, 1.5, 2.5), class_243.field_1353, 180, 20), Set.of()));
		}
		this.applyRate();
		LOG.info("Velo Rewind: playing {} from tick {} of {}", this.file.getFileName(), this.tick, this.totalTicks);
	}

	private static void setPending(class_310 mc, class_2535 c) {
		try {
			// The field is looked up once under either name and then reused; a lookup failure only
			// logs.
			if (pendingField == null) {
				pendingField = RewindCompat.field(class_310.class, "integratedServerConnection", "field_1746");
				pendingField.setAccessible(true);
			}
			pendingField.set(mc, c);
		} catch (ReflectiveOperationException e) {
			LOG.warn("Velo Rewind: no pending connection", e);
		}
	}

	/**
	 * Delivers a class_2703 packet for the local profile with game mode class_1934.field_9219,
	 * filling its entries through reflection, and also sets that mode through mc.field_1761 when
	 * it exists. tick() calls this repeatedly until the viewer counts as a spectator.
	 */
	void viewerSpectator(class_310 mc) {
		try {
			class_2703 packet = new class_2703(EnumSet.of(class_2703.class_5893.field_29136,
				class_2703.class_5893.field_29137), List.of());
			GameProfile profile = mc.method_53462();
			// The entries list has no public setter.
			Field f = RewindCompat.field(class_2703.class, "entries", "field_12369");
			f.setAccessible(true);
			f.set(packet, List.of(new class_2703.class_2705(profile.id(), profile, false, 0, class_1934.field_9219,
				null, true, 0, null)));
			this.deliver(packet);
			if (mc.field_1761 != null) {
				mc.field_1761.method_2907(class_1934.field_9219);
			}
		} catch (Exception e) {
			LOG.warn("Velo Rewind: couldn't make the camera a spectator", e);
		}
	}

	static void flushEdits() {
		RewindPlayer p = current;
		if (p != null) {
			// Writes the edits out through the autosave immediately, if a replay is open.
			p.autosave.flush(p.edits);
		}
	}

	private void applyRate() {
		// The rate scales with speed, e.g. speed 2 sends 40 with the paused flag.
		this.deliver(new class_8913(20.0F * this.speed, this.paused));
	}

	/**
	 * Handles one recorded packet body: rewrites the own UUID in place, decodes it, drops listed
	 * types, filters for soft resets or marks changes, swaps join and respawn for spectator
	 * versions, then delivers. A body that fails to decode is skipped.
	 */
	private void play(byte[] body) {
		if (this.selfUuid != null) {
			replace(body, this.selfUuid, this.fakeUuid);
		}
		class_2596<?> packet = decode(RewindRecorder.playProtocol(), body);
		if (packet == null) {
			return;
		}
		String type = packetName(packet);
		if (DROP.contains(type)) {
			return;
		}

		if (this.softSnapshot) {
			// The level is kept during a soft reset, so join and respawn packets would only
			// disturb it.
			if (packet instanceof class_2678 || packet instanceof class_2724) return;
			// Chunks that are already loaded and unchanged since the snapshot are left as they are.
			if (packet instanceof class_2672 c && this.redoChunks != null && !this.redoChunks.contains(
					chunkKey(RewindCompat.chunkX(c), RewindCompat.chunkZ(c)))
					&& class_310.method_1551().field_1687.method_2935().method_2857(
					RewindCompat.chunkX(c), RewindCompat.chunkZ(c), class_2806.field_12803, false) != null) {
				return;
			}
		} else if (!this.inSnapshot) {
			this.markDirty(packet);
		}
		// The viewer joins under its own entity id and as a spectator.
		if (packet instanceof class_2678 login) {
			// Rebuilt with CAMERA_ID as the entity id and a spectator version of the game mode
			// data, keeping the other fields.
			packet = new class_2678(CAMERA_ID, login.comp_89(), login.comp_92(), login.comp_97(),
				login.comp_98(), login.comp_169(), login.comp_99(), false, login.comp_1964(),
				spectator(login.comp_1727()), false);
		} else if (packet instanceof class_2724 respawn) {
			packet = new class_2724(spectator(respawn.comp_1728()), respawn.comp_1729());
		} else if (packet instanceof class_2604 add && add.method_11167() == this.selfId && this.cameraAt == null) {
			this.cameraAt = new class_243(add.method_11175(), add.method_11174(), add.method_11176());
		} else if (packet instanceof class_2668 event && event.method_11491() == class_2668.field_25648) {
			// This game event is left out of playback.
			return;
		}
		this.deliver(packet);
	}

	private static class_8589 spectator(class_8589 i) {
		return RewindCompat.spectator(i);
	}

	/** The packet's name built from its type id, which stays the same in every runtime mapping. */
	static String packetName(class_2596<?> packet) {
		// E.g. type id "player_position" becomes "ClientboundPlayerPositionPacket"; empty parts
		// from doubled underscores are skipped.
		StringBuilder b = new StringBuilder("Clientbound");
		for (String part : packet.method_65080().comp_2231().method_12832().split("_")) {
			if (!part.isEmpty()) b.append(Character.toUpperCase(part.charAt(0))).append(part, 1, part.length());
		}
		return b.append("Packet").toString();
	}

	/**
	 * Failures never escape; each packet class is logged at WARN only the first time FAILED
	 * accepts its name.
	 */
	private void deliver(class_2596<?> packet) {
		try {
			// Once the play listener runs on this connection, clientbound packets go to it directly.
			class_634 listener = class_310.method_1551().method_1562();
			if (listener != null && this.connection != null && listener.method_48296() == this.connection
					&& packet.method_65080().comp_2230() == class_2598.field_11942 && !(packet instanceof class_2678)) {
				packet.method_65081(listener);
				return;
			}
			// Otherwise the packet travels the channel pipeline as if received.
			this.channel.writeInbound(packet);
			// Run the tasks the handlers queued on the channel.
			this.channel.runPendingTasks();
		} catch (Throwable t) {
			if (FAILED.add(packet.getClass().getSimpleName())) {
				LOG.warn("Velo Rewind: {} failed", packet.getClass().getSimpleName(), t);
			}
		}
	}

	/** Decodes one recorded packet body with the given protocol, or null when it can't. */
	private static class_2596<?> decode(class_9127<?> info, byte[] body) {
		// Any decode error gives null, which callers treat as a packet to skip.
		if (info == null) {
			return null;
		}
		ByteBuf buf = Unpooled.wrappedBuffer(body);
		try {
			return info.comp_2236().decode(buf);
		} catch (Throwable t) {
			return null;
		}
	}

	private static byte[] uuidBytes(UUID u) {
		// Big-endian 16 bytes, most significant long first, the layout matched by replace().
		return ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
	}

	/**
	 * Scans every offset and overwrites each 16-byte match in place; after a match the index moves
	 * past the replaced bytes, so overlapping matches are not rewritten. Data shorter than 16
	 * bytes is left unchanged.
	 */
	private static void replace(byte[] data, byte[] from, byte[] to) {
		for (int i = 0; i + 16 <= data.length; i++) {
			boolean match = true;
			for (int k = 0; k < 16; k++) if (data[i + k] != from[k]) { match = false; break; }
			if (match) {
				System.arraycopy(to, 0, data, i, 16);
				i += 15;
			}
		}
	}

	int position() {
		return this.tick;
	}

	int totalTicks() {
		return this.totalTicks;
	}

	boolean paused() {
		return this.paused;
	}

	float speed() {
		return this.speed;
	}

	String name() {
		// Only a trailing ".vrewind" is removed; other names pass through.
		return this.file.getFileName().toString().replaceFirst("\\.vrewind$", "");
	}

	void togglePause() {
		// Resuming after the end or past the clip's end restarts from the clip's start.
		if (this.paused && (this.ended || this.tick >= this.clipEnd(this.edits.clip()))) {
			this.ended = false;
			this.seek(this.clipStart(this.edits.clip()));
		}
		this.paused = !this.paused;
		this.applyRate();
	}

	void setSpeed(float s) {
		// Clamped to 0.1..8, e.g. 20 becomes 8.
		this.speed = Math.max(0.1F, Math.min(8.0F, s));
		this.applyRate();
	}

	/**
	 * Finds the segment holding the target, e.g. lengths 100 and 200 with target 150 give segment
	 * 1 starting at 100; a target equal to the total stays in the last segment. Forward moves in
	 * the current segment only read ahead; others rebuild from a segment start, softly when
	 * possible, and then read forward.
	 */
	void seek(int target) {
		target = Math.max(0, Math.min(this.totalTicks, target));
		int segIndex = 0;
		int start = 0;
		while (segIndex + 1 < this.segments.size() && target >= start + this.segments.get(segIndex)[1]) {
			start += this.segments.get(segIndex)[1];
			segIndex++;
		}
		this.ended = false;

		if (segIndex == this.segment && target >= this.tick) {
			this.advance(target - this.tick);
			return;
		}
		try {
			this.frames.close();
			if (this.canSoft(segIndex)) {
				this.softReset(segIndex);
				// After the soft reset the position is the segment start, so the reading ahead
				// covers the rest.
				if (target > this.tick) this.advance(target - this.tick);
			} else {
				this.reconnect(segIndex, target);
			}
		} catch (Exception e) {
			LOG.warn("Velo Rewind seek failed", e);
		}
	}

	/**
	 * Saves the camera pose and open screen, shows a progress screen, releases the old channel and
	 * connects the segment anew, then reads forward and restores the pose and screen. A target of
	 * -1, as advance() passes, starts at the segment's first tick.
	 */
	private void reconnect(int index, int target) throws Exception {
		class_310 mc = class_310.method_1551();

		class_243 eye = mc.field_1724 != null ? mc.field_1724.method_73189() : null;
		float yRot = mc.field_1724 != null ? mc.field_1724.method_36454() : 0;
		float xRot = mc.field_1724 != null ? mc.field_1724.method_36455() : 0;
		class_437 screen = mc.field_1755;

		EmbeddedChannel oldChannel = this.channel;
		// Cleared before the old channel is released; connect() assigns the new one.
		this.connection = null;
		// Leave the level behind a progress screen while the new connection loads.
		mc.method_76795(new class_424(class_2561.method_43470("Velo Rewind")), false);
		oldChannel.finishAndReleaseAll();

		this.connect(index);
		if (target > this.tick) this.advance(target - this.tick);

		// Put the camera back where it was.
		if (eye != null) {
			this.deliver(new class_2708(CAMERA_ID,
				new class_10182(eye, class_243.field_1353, yRot, xRot), Set.of()));
		}

		// The saved screen is only restored when the new level loaded.
		if (screen != null && mc.field_1687 != null) mc.method_1507(screen);
	}

	/** A soft reset keeps the level, so it needs one, the same dimension and the same config. */
	private boolean canSoft(int index) {
		class_310 mc = class_310.method_1551();
		// Segments share a config when their config indexes are equal.
		return mc.field_1687 != null && mc.field_1724 != null
			&& !this.dimensionChanged
			&& this.segments.get(index)[0] == this.segments.get(this.segment)[0];
	}

	/**
	 * Removes every entity but the local player, then replays the segment's snapshot into the
	 * existing level with the soft flags set. The flags are cleared in the finally block even when
	 * reading fails. The changed-chunk set is emptied afterwards, since the level now matches the
	 * snapshot again.
	 */
	private void softReset(int index) throws Exception {
		class_310 mc = class_310.method_1551();

		IntArrayList ids = new IntArrayList();
		for (class_1297 e : mc.field_1687.method_18112()) {
			if (e != mc.field_1724) ids.add(e.method_5628());
		}
		if (!ids.isEmpty()) this.deliver(new class_2716(ids));
		// Within the same segment only chunks changed since the snapshot are re-sent.
		this.redoChunks = index == this.segment ? new HashSet<>(this.dirty) : null;
		this.segment = index;
		this.segmentStart = this.segmentStart(index);
		this.tick = this.segmentStart;
		this.frames = this.reader.open("seg-" + index + ".bin");
		this.softSnapshot = true;
		this.inSnapshot = true;
		try {
			RewindReader.Frame f;
			while ((f = this.frames.next()) != null) {
				if (f.type() == 3) break;
				if (f.type() == 1) this.play(f.body());
			}
		} finally {
			this.softSnapshot = false;
			this.inSnapshot = false;
			this.redoChunks = null;
		}
		this.dirty.clear();
		this.applyRate();
	}

	private static long chunkKey(int x, int z) {
		// Puts x in the high 32 bits and z in the low; the mask keeps a negative z from filling
		// the high bits, e.g. x = 1, z = -1 gives 0x00000001FFFFFFFF.
		return (long) x << 32 | z & 0xFFFFFFFFL;
	}

	/**
	 * Records which chunk each live change touches. Block positions shift right by 4 to chunk
	 * coordinates, e.g. x = -1 gives chunk -1. Packets that change the level as a whole set
	 * dimensionChanged instead.
	 */
	private void markDirty(class_2596<?> p) {
		if (p instanceof class_2626 b) {
			this.dirty.add(chunkKey(b.method_11309().method_10263() >> 4, b.method_11309().method_10260() >> 4));
		} else if (p instanceof class_2672 c) {
			this.dirty.add(chunkKey(RewindCompat.chunkX(c), RewindCompat.chunkZ(c)));
		} else if (p instanceof class_2666 f) {
			this.dirty.add(chunkKey(f.comp_1726().field_9181, f.comp_1726().field_9180));
		} else if (p instanceof class_2637 u) {
			// sectionPos is private
			try {
				if (sectionPosField == null) {
					sectionPosField = RewindCompat.field(class_2637.class, "sectionPos", "field_26345");
					sectionPosField.setAccessible(true);
				}
				class_4076 sp = (class_4076) sectionPosField.get(u);
				this.dirty.add(chunkKey(sp.method_18674(), sp.method_18687()));
			} catch (ReflectiveOperationException e) {
				// Without the section the change can't be tracked, so the next seek reconnects.
				this.dimensionChanged = true;
			}
		} else if (p instanceof class_2678 || p instanceof class_2724) {
			this.dimensionChanged = true;
		}
	}

	private static Field sectionPosField;

	static void exit() {
		// Closes the replay, then shows the recordings library.
		class_310 mc = class_310.method_1551();
		close();
		mc.method_76795(new RewindLibraryScreen(new class_442()), false);
	}

	static void close() {
		// current is cleared first so the static hooks see no replay while it shuts down. Edits
		// are flushed before anything is closed, and errors from closing the streams are ignored.
		RewindPlayer p = current;
		current = null;
		if (p == null) return;
		p.autosave.flush(p.edits);
		RewindSound.close();
		try {
			if (p.frames != null) p.frames.close();
			p.reader.close();
		} catch (Exception ignored) {
		}
		if (p.channel != null) p.channel.finishAndReleaseAll();
	}

	/** Path of a recording to play through a scripted test, from a system property. */
	private static final String PLAY_TEST = System.getProperty("velo.rewindPlayTest");
	/**
	 * Client ticks since start, driving the scripted test below.
	 */
	private static int testTicks;
	private static RewindEditorScreen testEditor;
	private static int exportShot;

	/**
	 * Runs only when the test property is set. Each step is keyed to a tick count: open at 60, set
	 * keyframes at 150, take screenshots and open the editor, seek at 210, start an export at 300
	 * and press Start at 304. It ends the run 30 ticks after the export finishes or fails, after
	 * 2400 ticks, or at 320 in bar-debug mode.
	 */
	static void testTick() {
		if (PLAY_TEST == null) {
			return;
		}
		class_310 mc = class_310.method_1551();
		testTicks++;
		// Opens only when no level is loaded yet.
		if (testTicks == 60 && mc.field_1687 == null) {
			mc.field_1690.field_1837 = false;
			open(Path.of(PLAY_TEST), mc.field_1755);
		}
		RewindPlayer p = current;
		if (p == null || mc.field_1724 == null) {
			return;
		}
		if (testTicks == 150) {
			class_4184 cam = mc.field_1773.method_19418();
			RewindEdits.Clip c = p.edits.clip();
			c.tracks.clear();
			// The camera moves 6 blocks along x and turns 40 degrees of yaw over 80 ticks.
			put(c, "cam_x", 0, cam.method_71156().field_1352);
			put(c, "cam_x", 80, cam.method_71156().field_1352 + 6.0);
			put(c, "cam_y", 0, cam.method_71156().field_1351 + 2.0);
			put(c, "cam_z", 0, cam.method_71156().field_1350);
			put(c, "cam_yaw", 0, cam.method_19330());
			put(c, "cam_yaw", 80, cam.method_19330() + 40.0F);
			put(c, "cam_pitch", 0, 20.0);
			put(c, "cam_roll", 40, 8.0);
			c.track("time").global = 13000.0;
			put(c, "rain", 0, 0.0);
			put(c, "rain", 60, 1.0);
			c.track("cam_x").keys.get(80).label = "pan";
		}
		if (testTicks == 200) {
			shot(mc, "rewind-play-1.png");
			LOG.info("Velo Rewind test: tick {} / {}, entities {}",
				p.position(), p.totalTicks(), mc.field_1687.method_18120());
		}
		if (testTicks == 205) {
			shot(mc, "rewind-play-viewport.png");
			mc.method_1507(new RewindEditorScreen());
		}
		if (testTicks == 210) {
			p.seekClip(20);
		}
		if (testTicks == 240) {
			shot(mc, "rewind-play-seek.png");
			LOG.info("Velo Rewind test after soft seek: clip tick {}, level still {}",
				p.clipPosition(), mc.field_1687 != null);
		}
		if (testTicks == 250) {
			mc.method_1507(null);
		}
		if (testTicks == 290) {
			shot(mc, "rewind-play-bar.png");
		}
		if (testTicks == 300 && !Boolean.getBoolean("velo.rewindBarDebug")) {
			// Audio mode index 1 when the property is "voice", otherwise 2.
			RewindExport.audioMode = RewindExport.AUDIO_MODES.get(
				"voice".equals(System.getProperty("velo.rewindTestAudio")) ? 1 : 2);
			LOG.info("Velo Rewind test: viewer spectator {}, audio {}",
				mc.field_1724.method_7325(), RewindSound.status());
			testEditor = new RewindEditorScreen();
			mc.method_1507(testEditor);
			testEditor.testOpenExport();
		}
		if (testTicks == 304 && testEditor != null) {
			LOG.info("Velo Rewind test: Start pressed {}", testEditor.testPress("Start"));
		}
		if (testTicks == 320) {
			shot(mc, "rewind-export-progress.png");
		}
		// Records the first tick at which the export reached a final state.
		if (testTicks > 300 && (RewindExport.state == RewindExport.State.DONE
				|| RewindExport.state == RewindExport.State.FAILED) && exportShot == 0) {
			exportShot = testTicks;
			LOG.info("Velo Rewind test export: {} {} -> {}",
				RewindExport.state, RewindExport.message, RewindExport.output);
		}
		if (exportShot > 0 && testTicks == exportShot + 20) {
			shot(mc, "rewind-play-export.png");
		}
		// && binds tighter than ||, so each side is a separate stop condition.
		if (exportShot > 0 && testTicks == exportShot + 30 || testTicks > 2400
				|| testTicks == 320 && Boolean.getBoolean("velo.rewindBarDebug")) {
			mc.method_1592();
		}
	}

	private static void put(RewindEdits.Clip c, String id, int tick, double value) {
		// Any existing key at that tick in the track is replaced.
		RewindEdits.Key k = new RewindEdits.Key();
		k.value = value;
		c.track(id).keys.put(tick, k);
	}

	private static void shot(class_310 mc, String name) {
		// Saves a screenshot under the given name and logs once it is written.
		class_318.method_22690(mc.field_1697, name, mc.method_1522(), 1,
			msg -> LOG.info("Velo Rewind test shot {}", name));
	}

	/**
	 * Runs once per client tick. It saves edits, closes the replay when the connection reports
	 * false, and gives up if no level appears within about 60 s at 20 ticks per second. It retries
	 * making the viewer a spectator, discards outbound channel messages, then advances one
	 * recorded tick unless paused, ended or at the clip's end.
	 */
	static void tick() {
		RewindPlayer p = current;
		if (p == null) return;
		p.autosave.tick(p.edits);

		class_310 mc = class_310.method_1551();

		if (p.connection != null && !p.connection.method_10758()) {
			close();
			return;
		}
		// Give up when the level hasn't loaded within 60 s.
		if (mc.field_1687 == null && p.loadWait++ > 20 * 60) {
			LOG.warn("Velo Rewind: {} didn't load in 60 s", p.file.getFileName());
			RewindPlayer.exit();
			class_370.method_27024(mc.method_1566(), class_370.class_9037.field_47588,
				class_2561.method_43470("Velo Rewind"), class_2561.method_43470("The replay didn't load"));
			return;
		}

		if (mc.field_1724 != null && mc.field_1687 != null) {
			RewindSound.tick(p);
		}

		// Retry every 10 ticks, a limited number of times, until the viewer is a spectator.
		if (mc.field_1724 != null && !mc.field_1724.method_7325() && p.spectatorTries++ < 40
				&& mc.field_1687.method_75260() % 10 == 0) {
			p.viewerSpectator(mc);
		}

		// Releases what the handlers wrote outbound.
		p.channel.releaseOutbound();

		if (mc.field_1687 != null && mc.field_1724 != null && !p.paused && !p.ended) {
			// A running level resets the load timeout.
			p.loadWait = 0;
			// Pause at the end of the selected clip.
			if (p.tick >= p.clipEnd(p.edits.clip())) {
				p.paused = true;
				p.applyRate();
				return;
			}
			p.advance(1);
		}
	}

	/**
	 * Each tick marker consumes one of n and packet frames are played between them. When a segment
	 * runs out, the next one is entered and the rest of n is dropped. After the last segment,
	 * playback ends paused. An exception marks it ended.
	 */
	private void advance(int n) {
		try {
			while (n > 0) {
				RewindReader.Frame f = this.frames.next();
				if (f == null) {
					if (this.segment + 1 < this.segments.size()) {
						int next = this.segment + 1;
						this.frames.close();
						// Crossing segments softly is only possible when the next one shares the
						// config and the level was kept.
						if (this.canSoft(next)) this.softReset(next);
						else this.reconnect(next, -1);
					} else {
						this.ended = true;
						this.paused = true;
						this.applyRate();
					}
					return;
				}
				if (f.type() == 2) {
					this.tick++;
					n--;
				} else if (f.type() == 1) {
					this.play(f.body());
				}
			}
		} catch (Exception e) {
			LOG.warn("Velo Rewind playback failed", e);
			this.ended = true;
		}
	}

	int[] clipTicks() {
		// Segment lengths in order, the same values passed to RewindEdits.load.
		int[] out = new int[this.segments.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = this.segments.get(i)[1];
		}
		return out;
	}

	/**
	 * Filled with "Camera", "Speed" and "FOV" in that order by the constructor; the LinkedHashMap
	 * keeps that order.
	 */
	final Map<String, TreeSet<Integer>> tracks = new LinkedHashMap<>(Map.of());
	/**
	 * The same set as the "Camera" entry of tracks.
	 */
	final TreeSet<Integer> keyframes;

	boolean editorOpened;

}
