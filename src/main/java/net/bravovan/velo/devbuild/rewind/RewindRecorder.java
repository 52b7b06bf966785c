package net.bravovan.velo.devbuild.rewind;

import com.mojang.datafixers.util.Pair;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_10264;
import net.minecraft.class_1259;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1530;
import net.minecraft.class_1540;
import net.minecraft.class_155;
import net.minecraft.class_1676;
import net.minecraft.class_1799;
import net.minecraft.class_1923;
import net.minecraft.class_1934;
import net.minecraft.class_2248;
import net.minecraft.class_2539;
import net.minecraft.class_2547;
import net.minecraft.class_2561;
import net.minecraft.class_2596;
import net.minecraft.class_2598;
import net.minecraft.class_2604;
import net.minecraft.class_2616;
import net.minecraft.class_2629;
import net.minecraft.class_266;
import net.minecraft.class_2668;
import net.minecraft.class_2672;
import net.minecraft.class_2678;
import net.minecraft.class_268;
import net.minecraft.class_269;
import net.minecraft.class_2703;
import net.minecraft.class_2724;
import net.minecraft.class_2726;
import net.minecraft.class_2736;
import net.minecraft.class_2739;
import net.minecraft.class_2744;
import net.minecraft.class_2751;
import net.minecraft.class_2752;
import net.minecraft.class_2757;
import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_2945;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_4282;
import net.minecraft.class_433;
import net.minecraft.class_5889;
import net.minecraft.class_5900;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_8038;
import net.minecraft.class_8646;
import net.minecraft.class_8674;
import net.minecraft.class_9011;
import net.minecraft.class_9127;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records the packets the client receives, plus a synthesized view of the local
 * player, into a Rewind file.
 */
@Environment(EnvType.CLIENT)
public final class RewindRecorder {

    @Environment(EnvType.CLIENT)
    private enum State { IDLE, RECORDING, PAUSED }

    private static final Logger LOG = LoggerFactory.getLogger("Velo Rewind");

    private static volatile State state = State.IDLE;

    /** Protocol of each clientbound phase, captured when the connection enters it. Encoding uses these directly. */
    private static volatile class_9127<?> configProtocol;
    private static volatile class_9127<?> playProtocol;
    private static volatile boolean newConfigPhase;

    /** Configuration phase of the current connection, one complete phase, in order. */
    private static final List<Object[]> CONFIG = new ArrayList<>();

    /** The login packet of this connection, exactly as the server sent it. */
    private static class_2596<?> login;

    /**
     * The most recent server respawn (dimension change, respawn after death), to
     * re-send with each snapshot. {@code null} until one happens.
     */
    private static class_2596<?> respawn;

    /**
     * Packets describing lasting state (tags, difficulty, spawn and so on), re-sent
     * with every snapshot. One per type, newest wins.
     */
    private static final Map<Class<?>, class_2596<?>> STICKY = new LinkedHashMap<>();
    private static final Set<String> STICKY_TYPES = Set.of(
            "ClientboundUpdateTagsPacket",
            "ClientboundServerDataPacket",
            "ClientboundChangeDifficultyPacket",
            "ClientboundSetDefaultSpawnPositionPacket",
            "ClientboundTabListPacket",
            "ClientboundSetSimulationDistancePacket",
            "ClientboundSetChunkCacheRadiusPacket",
            "ClientboundSetTimePacket",
            "ClientboundPlayerAbilitiesPacket",
            "ClientboundUpdateMobEffectPacket");
    private static final Set<String> SKIP = Set.of(
            "ClientboundKeepAlivePacket", "ClientboundPingPacket",
            "ClientboundDisconnectPacket", "ClientboundTransferPacket",
            "ClientboundCookieRequestPacket", "ClientboundStoreCookiePacket",
            "ClientboundPongResponsePacket", "ClientboundCustomQueryPacket");

    private static RewindWriter writer;
    /** Short file-name stamp for the current recording. */
    private static String fileName;
    private static long startedAt;
    private static int selfId = -1;
    /** Username of the local player. */
    private static String knownSelfName = "";
    /** UUID of the local player. */
    private static String knownSelfUuid = "";
    /** Address of the server we are on, or "singleplayer". */
    private static String knownServer;

    private static boolean selfSpawn;
    private static final Map<Integer, Object> lastData = new HashMap<>();
    private static final class_1799[] lastEquip = new class_1799[class_1304.values().length];
    private static boolean lastSwinging;
    /**
     * The connection is moving to another server or reconfiguring while recording:
     * keep the recording running and re-snapshot once the next login arrives.
     */
    private static boolean switching;
    /** Safety valve so a switch that never completes can't pin the recorder on. */
    private static long switchingSince;
    private static boolean resnapshot;
    /** Ticks waited for the chunk under the player to arrive before re-snapshotting. */
    private static int resnapshotWait;

    /** Name to save the next recording under, or {@code null} to ask the user. */
    static volatile String apiName;

    /** File the last recording was saved to, for the built-in self-test. */
    static Path lastFile() { return lastFile; }

    /** Ticks until the thumbnail is taken, or -1 when none is pending. */
    private static int thumbIn = -1;
    private static boolean thumbHudWas;

    private RewindRecorder() {}

    // ---- lifecycle ---------------------------------------------------------------

    public static boolean active() { return state != State.IDLE; }

    public static boolean paused() { return state == State.PAUSED; }

    /** Protocol of the current connection's play phase. */
    public static class_9127<?> playProtocol() { return playProtocol; }

    /** The connection entered a new clientbound protocol phase. */
    public static void onInbound(final class_9127<?> info) {
        // Only clientbound phases matter, since only received packets are recorded.
        if (info.comp_2235() != class_2598.field_11942) return;
        if (info.comp_2234() == class_2539.field_45671) {
            configProtocol = info;
            newConfigPhase = true;
            // When idle, the protocol is still captured, so a recording started later has its
            // codec.
            if (state != State.IDLE) {
                // A new configuration phase while recording means the connection is switching.
                switching = true;
                switchingSince = System.currentTimeMillis();
            }
        } else if (info.comp_2234() == class_2539.field_20591) {
            playProtocol = info;
        }
    }

    /** Called for each packet the client handles. */
    public static void onHandle(final class_2547 listener, final class_2596<?> packet) {
        final String type = RewindPlayer.packetName(packet);
        // Switching is flagged before the SKIP check because transfer packets are themselves
        // skipped.
        if (state != State.IDLE && ("ClientboundTransferPacket".equals(type)
                || "ClientboundStartConfigurationPacket".equals(type))) {
            // The connection is leaving for another server or reconfiguring.
            switching = true;
            switchingSince = System.currentTimeMillis();
        }
        if (SKIP.contains(type)) return;

        if (listener instanceof class_8674) {
            // Configuration phase, in order: one complete set per connection. A
            // new one means we (re)joined, so start over from it.
            if (newConfigPhase) {
                newConfigPhase = false;
                CONFIG.clear();
                if (state != State.IDLE) {
                    // Close the config phase we have and start the new one.
                    switching = true;
                    switchingSince = System.currentTimeMillis();
                    writer.newConfig();
                }
            }
            CONFIG.add(new Object[] { packet, configProtocol });
            if (state != State.IDLE) writer.config(packet, configProtocol);
            return;
        }
        if (!(listener instanceof class_634)) return;

        if (packet instanceof class_2678) {
            login = packet;
            // A fresh join clears the old respawn and STICKY, so a snapshot never mixes state from
            // the previous server.
            respawn = null; // a fresh join starts from a fresh first spawn
            STICKY.clear(); // and re-collects the lasting-state packets
            selfSpawn = true;
            if (switching) {
                // Just landed on the server we switched to: re-snapshot once its
                // terrain has loaded.
                switching = false;
                // The re-snapshot waits for tick to see the player's chunk, not the login, since
                // terrain arrives later.
                resnapshot = true;
            }
        } else if (packet instanceof class_2724) {
            respawn = packet;
            selfSpawn = true;
        } else if (STICKY_TYPES.contains(type)) {
            STICKY.put(packet.getClass(), packet);
        }

        // Our own position is synthesized every tick, not copied from the live
        // stream. While paused we record nothing at all.
        if (state == State.RECORDING && !"ClientboundPlayerPositionPacket".equals(type)) {
            writer.packet(packet, playProtocol);
        }
    }

    /** Start recording, or stop and save. */
    public static void toggle() {
        if (state == State.IDLE) start();
        else stop();
    }

    /** Pause, or resume with a fresh snapshot of the scene. */
    public static void togglePause() {
        if (state == State.RECORDING) {
            writer.endSegment();
            state = State.PAUSED;
            RewindRecorder.say("Velo Rewind paused");
        } else if (state == State.PAUSED) {
            // Mid-switch there is no current scene to snapshot yet.
            if (switching) return;
            resnapshot = false;
            writer.beginSegment();
            snapshot();
            state = State.RECORDING;
            RewindRecorder.say("Velo Rewind recording");
        }
    }

    private static void start() {
        final class_310 mc = class_310.method_1551();
        // Never record while a recording is being played back.
        if (RewindPlayer.active()) return;
        // Starting needs a player, a level and a connection; otherwise this does nothing and says
        // nothing.
        if (mc.field_1724 == null || mc.field_1687 == null || mc.method_1562() == null) return;
        // Without the login packet and play protocol a recording can't be played back.
        if (login == null || playProtocol == null) {
            RewindRecorder.say("Velo Rewind: rejoin the world once to record it");
            return;
        }

        try {
            final Path dir = mc.field_1697.toPath().resolve("velo-rewind");
            Files.createDirectories(dir);
            // The second-resolution stamp names the file, so two recordings started in the same
            // second share a path.
            fileName = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
            writer = new RewindWriter(dir.resolve(fileName + ".vrewind"), RewindRecorder::encode);
        } catch (Exception e) {
            LOG.warn("Couldn't start a Velo Rewind recording", e);
            RewindRecorder.say("Velo Rewind couldn't start: " + e.getMessage());
            return;
        }
        writer.start();
        // The stored config phase is written first, so the file opens with the phase that came
        // before the login.
        for (Object[] c : CONFIG) writer.config(c[0], c[1]);
        startedAt = System.currentTimeMillis();
        knownServer = null;
        remember(mc);
        writer.beginSegment();
        snapshot();
        // The head metadata is written after the first snapshot, from the identity remember has
        // just refreshed.
        writer.head(metaFields(mc));
        state = State.RECORDING;
        // Clearing these after start drops any switch or re-snapshot flag left over from before
        // recording began.
        switching = false;
        resnapshot = false;

        // Take the thumbnail a little later.
        thumbIn = 30;

        // Only forward audio while this writer is still the current one and recording.
        final RewindWriter audioTo = writer;
        // The sink checks the writer it was made for, so audio arriving after a stop or a new
        // start isn't written into the wrong file.
        RewindAudio.sink = (track, pcm, channels, rate, x, y, z) -> {
            if (writer == audioTo && state == State.RECORDING) {
                audioTo.audio(track, pcm, channels, rate, x, y, z);
            }
        };
        RewindAudio.started();

        RewindRecorder.say("Velo Rewind recording");
    }

    /** Everything that describes a save besides when it ends, as fragments of the meta object. */
    private static String metaFields(final class_310 mc) {
        remember(mc);
        final String server = knownServer != null ? knownServer : "singleplayer";
        final String selfName = knownSelfName;
        final String selfUuid = knownSelfUuid;
        return "\"minecraft\": \"" + class_155.method_16673().comp_4025() + "\", \"protocol\": "
                + class_155.method_31372() + ", \"server\": " + json(server) + ", \"startedAt\": "
                + startedAt + ", \"selfId\": " + selfId + ", \"selfUuid\": " + json(selfUuid)
                + ", \"selfName\": " + json(selfName);
    }

    /** Refresh the cached identity/server from the live client. */
    private static void remember(final class_310 mc) {
        if (mc.field_1724 != null) {
            knownSelfName = mc.field_1724.method_7334().name();
            knownSelfUuid = mc.field_1724.method_5667().toString();
            // On a multiplayer server the address is used, in singleplayer "singleplayer", and
            // otherwise the last known value stays.
            knownServer = mc.method_1558() != null ? mc.method_1558().field_3761
                    : mc.method_1496() ? "singleplayer" : knownServer;
        }
    }

    /** Save the recording synchronously as the game closes, waiting up to 15 seconds. */
    public static void shutdown() {
        final RewindWriter w = writer;
        if (w == null) return;
        RewindAudio.sink = null;
        RewindAudio.stopped();
        writer = null;
        // The state is cleared before the blocking save, so a tick running meanwhile sees IDLE and
        // does nothing.
        state = State.IDLE;
        w.endSegment();
        final Path file = w.finishBlocking(metaFields(class_310.method_1551()), 15000L);
        LOG.info("Velo Rewind: saved {} as the game closed", file);
    }

    private static void stop() {
        final class_310 mc = class_310.method_1551();
        RewindAudio.sink = null; // stop capturing before the file is sealed
        RewindAudio.stopped();
        final RewindWriter w = writer;
        // The writer is cleared before finishing, so ticks and audio stop reaching it while it
        // saves in the background.
        writer = null;
        state = State.IDLE;
        if (w == null) return;
        w.endSegment();

        final String meta = metaFields(mc);
        switching = false;
        resnapshot = false;
        RewindRecorder.say("Velo Rewind saving...");
        // The completion callback runs on the client thread through mc.execute, since it opens
        // screens and sends chat.
        w.finish(meta, file -> mc.execute(() -> {
            if (file == null) {
                RewindRecorder.say("Velo Rewind couldn't save: " + w.error());
                return;
            }
            lastFile = file;
            // A name given up front: save it under that name and skip the prompt.
            final String named = apiName;
            apiName = null;
            if (named != null) {
                try {
                    // Characters not allowed in file names become underscores; an existing file
                    // with that name is never overwritten, and the stamped name is kept.
                    final Path to = file.resolveSibling(named.replaceAll("[\\\\/:*?\"<>|]", "_") + ".vrewind");
                    if (!Files.exists(to)) { Files.move(file, to); lastFile = to; }
                } catch (Exception e) {
                    LOG.warn("Velo Rewind: couldn't name the recording {}", named, e);
                }
                RewindRecorder.say("Velo Rewind saved");
                return;
            }
            RewindSaveScreen.open(file);
        }));
    }

    // ---- per tick ----------------------------------------------------------------

    public static void tick() {
        final class_310 mc = class_310.method_1551();
        if (state == State.IDLE) return;

        // No world: stop, unless a server switch is in progress (for up to a minute).
        if (mc.field_1724 == null || mc.field_1687 == null) {
            // With no world, recording stops at once unless a switch is under way, and even then
            // after 60 seconds at most.
            if (!switching || System.currentTimeMillis() - switchingSince > 60000L) stop();
            return;
        }
        // Keep last-known identity/server fresh while recording.
        if (mc.field_1687.method_75260() % 20 == 0) remember(mc);
        if (state != State.RECORDING) return;

        if (resnapshot) {
            // Wait for the chunk under the player to arrive (at least 20 ticks,
            // at most 100) before re-snapshotting.
            final boolean chunkHere = mc.field_1687.method_8393(
                    mc.field_1724.method_24515().method_10263() >> 4,
                    mc.field_1724.method_24515().method_10260() >> 4);
            // Counts ticks since the re-snapshot was requested: below 20 it always waits, from 20
            // to 99 it waits only while the chunk under the player is missing, and at 100 it
            // snapshots regardless so a chunk that never arrives can't hold recording back.
            if (resnapshotWait++ < 100 && (!chunkHere || resnapshotWait < 20)) return;
            resnapshotWait = 0;
            resnapshot = false;
            writer.beginSegment();
            snapshot();
            RewindRecorder.say("Velo Rewind: following you to this server");
        }

        // Hide the HUD one tick before the thumbnail and restore it right after.
        if (thumbIn >= 0) {
            if (thumbIn == 1) {
                // The user's own HUD setting is saved and restored after the capture, so taking
                // the thumbnail doesn't change the preference.
                thumbHudWas = mc.field_1690.field_1842;
                hideHud(mc, true);
            } else if (thumbIn == 0) {
                thumbnail(mc);
                hideHud(mc, thumbHudWas);
            }
            thumbIn--;
        }

        final class_746 p = mc.field_1724;
        // A new login or respawn, or an entity id different from the one last spawned, means the
        // recorded self must be spawned again before any per-tick movement refers to it.
        if (selfSpawn || p.method_5628() != selfId) spawnSelf(p);

        writer.packet(class_10264.method_64558(p), playProtocol);
        // Head yaw is packed into a byte of 256 steps per turn, e.g. 90 degrees becomes 64 and 180
        // degrees becomes 128; angles past 180 wrap through the int-to-byte cast.
        writer.packet(new class_2726(p, (byte) (int) Math.floor(p.method_5791() * 256.0F / 360.0F)), playProtocol);

        final List<class_2945.class_7834<?>> changed = dataChanges(p, false);
        if (!changed.isEmpty()) writer.packet(new class_2739(p.method_5628(), changed), playProtocol);

        final List<Pair<class_1304, class_1799>> equip = new ArrayList<>();
        for (final class_1304 slot : class_1304.values()) {
            final class_1799 now = p.method_6118(slot);
            final class_1799 was = lastEquip[slot.ordinal()];
            // A null previous stack means this slot hasn't been sent since the last spawn, so it
            // always counts as changed; stacks are compared by content, and a copy is kept so
            // later edits to the live stack don't hide a change.
            if (was == null || !class_1799.method_7973(was, now)) {
                lastEquip[slot.ordinal()] = now.method_7972();
                // On the first pass after a spawn, empty slots are left out so the packet only
                // lists real equipment; after that, a slot turning empty is sent so playback
                // clears it.
                if (was != null || !now.method_7960()) equip.add(Pair.of(slot, now.method_7972()));
            }
        }
        if (!equip.isEmpty()) writer.packet(new class_2744(p.method_5628(), equip), playProtocol);

        // Edge-triggered: a held swing would otherwise re-fire every tick.
        final int swing = RewindCompat.swing(p);
        // Only the first tick of a swing is sent, since RewindCompat.swing stays non-negative for
        // the whole swing.
        if (swing >= 0 && !lastSwinging) writer.packet(new class_2616(p, swing), playProtocol);
        lastSwinging = swing >= 0;

        writer.tick();
    }

    /** Keep the HUD out of the still, without taking the player's preference with it. */
    private static void hideHud(final class_310 mc, final boolean hidden) {
        mc.field_1690.field_1842 = hidden;
    }

    /** Saves a 480-pixel-wide copy of the current frame as the recording's thumbnail. */
    private static void thumbnail(final class_310 mc) {
        // The writer is captured now because the screenshot callback runs later, possibly after
        // this recording has stopped.
        final RewindWriter w = writer; // this recording, not whatever is current then
        class_318.method_1663(mc.method_1522(), image -> {
            try (image) {
                final int width = 480;
                // The height keeps the aspect ratio at 480 wide, e.g. a 1920 by 1080 frame gives
                // 480 by 270; both max calls keep it from becoming zero or dividing by zero.
                final int height = Math.max(1, image.method_4323() * width / Math.max(1, image.method_4307()));
                try (class_1011 small = new class_1011(width, height, false)) {
                    image.method_4300(0, 0, image.method_4307(), image.method_4323(), small);
                    final Path tmp = Files.createTempFile("velo-rewind", ".png");
                    small.method_4314(tmp);
                    w.thumbnail(Files.readAllBytes(tmp), "thumb.png");
                    Files.deleteIfExists(tmp);
                }
            } catch (Exception e) {
                LOG.warn("Velo Rewind: no thumbnail", e);
            }
        });
    }

    // ---- self-test drive ---------------------------------------------------------
    //
    // Records, pauses, resumes and saves, takes screenshots of the save prompt and
    // the library, verifies the file, then quits. Only active with one property set.

    private static final boolean TEST = Boolean.getBoolean("velo.rewindTest");

    private static int testTicks;
    private static int saveShown;
    private static Path lastFile;

    /** Drive the recorder like a player would; no-op unless launched with -Dvelo.rewindTest. */
    public static void testTick() {
        if (!TEST) return;
        final class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        testTicks++;

        if (mc.field_1755 instanceof RewindSaveScreen) {
            if (++saveShown == 25) shot(mc, "rewind-save.png");
            else if (saveShown > 30) mc.method_1507(null);
        }

        switch (testTicks) {
            case 100 -> toggle();                                            // start recording
            case 150 -> mc.method_1507(new class_433(true));                  // pause menu
            case 170 -> shot(mc, "rewind-pause-recording.png");
            case 180 -> mc.method_1507(null);
            case 200 -> togglePause();                                        // pause mid-recording...
            case 240 -> togglePause();                                        // ...and resume
            case 400 -> toggle();                                             // stop and save
        }
        if (testTicks > 400 && lastFile != null) {
            final Path f = lastFile;
            lastFile = null;
            verify(f);

            // Jumping to 1000 runs verify only once and times the library screen, screenshot and
            // quit that follow.
            testTicks = 1000;
        }
        if (testTicks == 1050) mc.method_1507(new RewindLibraryScreen(null));
        if (testTicks == 1100) shot(mc, "rewind-library.png");
        if (testTicks == 1110) mc.method_1592();
    }

    /** Saves a screenshot under the given name. */
    private static void shot(final class_310 mc, final String name) {
        class_318.method_22690(mc.field_1697, name, mc.method_1522(), 1,
                msg -> LOG.info("Velo Rewind test shot {}", name));
    }

    /** Print what a finished recording holds, checked by reading it back from disk. */
    public static void verify(final Path file) {
        final Map<String, Integer> counts = new TreeMap<>();
        int frames = 0;
        int ticks = 0;
        int bad = 0;
        try (RewindReader reader = new RewindReader(file)) {
            LOG.info("Velo Rewind verify {}: meta {}", file.getFileName(), reader.meta());
            // Config files are numbered from 0 until one is missing, since each configuration
            // phase (each switch) adds one.
            for (int k = 0; ; k++) {
                try (RewindReader.Frames f = reader.open("config-" + k + ".bin")) {
                    if (f == null) break;
                    RewindReader.Frame fr;
                    while ((fr = f.next()) != null) {
                        frames++;
                        // Frames are decoded with the protocols live now, so the check holds only
                        // while those still match the recorded ones.
                        bad += decode(configProtocol, fr.body(), counts, "config ") ? 0 : 1;
                    }
                }
            }
            for (int s = 0; s < reader.segments(); s++) {
                try (RewindReader.Frames f = reader.open("seg-" + s + ".bin")) {
                    RewindReader.Frame fr;
                    while ((fr = f.next()) != null) {
                        frames++;
                        // Frame type 2 is a tick, 1 a packet.
                        if (fr.type() == 2) { ticks++; continue; }
                        if (fr.type() != 1) continue;
                        bad += decode(playProtocol, fr.body(), counts, "") ? 0 : 1;
                    }
                }
            }
        } catch (Exception e) {
            LOG.warn("Velo Rewind verify failed", e);
        }
        LOG.info("Velo Rewind verify: {} frames, {} ticks, {} undecodable, packets {}",
                frames, ticks, bad, counts);
    }

    /** Decode one frame through the connection's own codec. */
    private static boolean decode(final class_9127<?> info, final byte[] body,
                                  final Map<String, Integer> counts, final String prefix) {
        final ByteBuf buf = Unpooled.wrappedBuffer(body);
        try {
            final Object packet = info.comp_2236().decode(buf);
            counts.merge(prefix + packet.getClass().getSimpleName(), 1, Integer::sum);
            // A frame counts as good only if the codec consumed every byte, so leftover bytes are
            // reported like a failure.
            return buf.readableBytes() == 0;
        } catch (Throwable t) {
            counts.merge(prefix + "ERROR " + t.getClass().getSimpleName(), 1, Integer::sum);
            return false;
        }
    }

    /** Status line for the toast overlay. */
    public static String status() {
        final RewindWriter w = writer;
        if (w == null) return "";
        // For example, 1500 ticks is 75 seconds, shown as "1:15".
        final int s = w.ticks() / 20;
        return (state == State.PAUSED ? "Paused " : "REC ") + String.format("%d:%02d", s / 60, s % 60);
    }

    // ---- internals ---------------------------------------------------------------

    private static void spawnSelf(final class_746 p) {
        selfId = p.method_5628();
        selfSpawn = false;
        // Clearing the cached data and equipment makes the next tick's diff start over, so nothing
        // sent for the previous entity id is assumed to still hold.
        lastData.clear();
        Arrays.fill(lastEquip, null);
        writer.packet(addEntity(p), playProtocol);
        final List<class_2945.class_7834<?>> all = dataChanges(p, true);
        if (!all.isEmpty()) writer.packet(new class_2739(p.method_5628(), all), playProtocol);
    }

    private static List<class_2945.class_7834<?>> dataChanges(final class_746 p, final boolean all) {
        final List<class_2945.class_7834<?>> out = new ArrayList<>();
        for (final class_2945.class_2946<?> item : items(p.method_5841())) {
            if (item == null) continue;
            final class_2945.class_7834<?> v = item.method_46359();
            final Object now = v.comp_1117();
            final Object was = lastData.get(v.comp_1115());
            // An entry is sent when everything is requested, when its id has never been seen, or
            // when its value differs; the first two cases matter because a stored null is a real
            // value.
            if (all || !lastData.containsKey(v.comp_1115()) || !same(was, now)) {
                // Item stacks are stored as copies, since the live stack can change in place and
                // would otherwise always compare equal to itself.
                lastData.put(v.comp_1115(), now instanceof class_1799 s ? s.method_7972() : now);
                out.add(v);
            }
        }
        return out;
    }

    private static boolean same(final Object a, final Object b) {
        // Item stacks are compared by content; other values use equals, and two nulls count as the
        // same.
        if (a instanceof class_1799 x && b instanceof class_1799 y) return class_1799.method_7973(x, y);
        return Objects.equals(a, b);
    }

    private static class_2945.class_2946<?>[] items(final class_2945 data) {
        try {
            if (itemsField == null) {
                // Looked up by either its mapped or its intermediary name.
                itemsField = RewindCompat.field(class_2945.class, "entries", "field_13331");
                itemsField.setAccessible(true);
            }
            return (class_2945.class_2946<?>[]) itemsField.get(data);
        } catch (ReflectiveOperationException e) {
            // When the entry array can't be read, an empty array means no self data is recorded,
            // rather than the tick failing.
            return new class_2945.class_2946[0];
        }
    }

    private static Field itemsField;

    /**
     * Re-issue everything the world consists of, so a segment can be played from
     * its start.
     */
    private static void snapshot() {
        final class_310 mc = class_310.method_1551();
        final class_638 level = mc.field_1687;
        final class_634 conn = mc.method_1562();
        final class_746 self = mc.field_1724;
        // With no world, connection or player there is nothing to snapshot, but the segment still
        // gets its end marker so the file stays well-formed.
        if (level == null || conn == null || self == null) { writer.snapshotEnd(); return; }

        final long t0 = System.nanoTime();
        // Replay the login exactly as the server sent it.
        writer.packet(login, playProtocol);
        if (respawn != null) writer.packet(respawn, playProtocol);

        // STICKY keeps insertion order, so lasting-state packets are replayed in the order they
        // were first seen.
        for (final class_2596<?> p : STICKY.values()) writer.packet(p, playProtocol);

        // The player list is sent before entities so every player spawned below already has an
        // entry to match.
        writer.packet(playerInfo(conn), playProtocol);
        writer.packet(new class_5889(level.method_8621()), playProtocol);
        final class_1923 center = self.method_31476();
        writer.packet(new class_4282(center.field_9181, center.field_9180), playProtocol);
        // Loaded chunks out to the view distance plus two, capped at 34.
        final int view = mc.field_1690.method_38521();
        // For example, a view distance of 12 gives a span of 14, a 29 by 29 square of chunks
        // around the player; 32 or more is capped at 34.
        final int span = Math.min(34, view + 2);
        int chunks = 0;
        for (int dx = -span; dx <= span; dx++) {
            for (int dz = -span; dz <= span; dz++) {
                final class_2818 chunk = level.method_2935().method_2857(
                        center.field_9181 + dx, center.field_9180 + dz, class_2806.field_12803, false);
                // Chunks that aren't loaded, and loaded chunks that are empty, are skipped.
                if (chunk == null || chunk.method_12223()) continue;
                writer.packet(new class_2672(chunk, level.method_22336(), null, null), playProtocol);
                chunks++;
            }
        }

        int entities = 0;
        final List<class_1297> riders = new ArrayList<>();
        for (final class_1297 e : level.method_18112()) {
            // The local player is left out here and spawned by spawnSelf, which also resets its
            // per-tick diff state.
            if (e == self) continue;
            writer.packet(addEntity(e), playProtocol);
            final List<class_2945.class_7834<?>> data = e.method_5841().method_46357();
            if (data != null && !data.isEmpty()) writer.packet(new class_2739(e.method_5628(), data), playProtocol);
            if (e instanceof class_1309 living) {
                final List<Pair<class_1304, class_1799>> equip = new ArrayList<>();
                for (final class_1304 slot : class_1304.values()) {
                    final class_1799 stack = living.method_6118(slot);
                    if (!stack.method_7960()) equip.add(Pair.of(slot, stack.method_7972()));
                }
                if (!equip.isEmpty()) writer.packet(new class_2744(e.method_5628(), equip), playProtocol);
            }
            if (!e.method_5685().isEmpty()) riders.add(e);
            entities++;
        }
        // Passengers are sent only after every entity is spawned, so each vehicle and rider
        // already exists when the passenger packet arrives.
        for (final class_1297 vehicle : riders) writer.packet(new class_2752(vehicle), playProtocol);
        spawnSelf(self);

        // Boss bars, scoreboard objectives, scores, display slots and teams.
        try {
            for (final Object event : bossEvents(mc)) {
                writer.packet(class_2629.method_34089((class_1259) event), playProtocol);
            }
            final class_269 board = level.method_8428();
            for (class_266 objective : board.method_1151()) {
                // Mode 0 of the objective packet adds the objective, which has to exist before its
                // scores and display slots refer to it.
                writer.packet(new class_2751(objective, 0), playProtocol);
                for (class_9011 entry : board.method_1184(objective)) {
                    writer.packet(new class_2757(entry.comp_2127(), objective.method_1113(),
                            entry.comp_2128(), Optional.ofNullable(entry.comp_2129()),
                            Optional.ofNullable(entry.comp_2130())), playProtocol);
                }
            }
            for (class_8646 slot : class_8646.values()) {
                class_266 shown = board.method_1189(slot);
                if (shown != null) writer.packet(new class_2736(slot, shown), playProtocol);
            }
            for (class_268 team : board.method_1159()) {
                writer.packet(class_5900.method_34172(team, true), playProtocol);
            }
        } catch (RuntimeException e) {
            LOG.warn("Velo Rewind: no boss bars / scoreboard in the snapshot", e);
        }
        // Current weather, read straight from the level.
        if (level.method_8419()) {
            writer.packet(new class_2668(class_2668.field_25646, 0.0f), playProtocol);
            writer.packet(new class_2668(class_2668.field_25652, level.method_8430(1.0f)), playProtocol);
            writer.packet(new class_2668(class_2668.field_25653, level.method_8478(1.0f)), playProtocol);
        }
        // Ends the snapshot on every path through this method, including after a scoreboard
        // failure.
        writer.snapshotEnd();
        LOG.info("Velo Rewind snapshot: {} chunks, {} entities in {} ms", chunks, entities,
                (System.nanoTime() - t0) / 1_000_000);
    }

    /** Live boss bars, read from the boss bar overlay's map. */
    private static Collection<?> bossEvents(final class_310 mc) {
        try {
            final Object overlay = mc.field_1705.method_1740();
            if (bossEventsField == null) {
                // The first Map-typed field declared on the overlay is taken to be the live boss
                // bars, and it is cached; if none is found, the null field throws and this returns
                // an empty list.
                for (Field f : overlay.getClass().getDeclaredFields()) {
                    if (Map.class.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        bossEventsField = f;
                        break;
                    }
                }
            }
            return ((Map<?, ?>) bossEventsField.get(overlay)).values();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return List.of();
        }
    }

    private static Field bossEventsField;

    private static class_2604 addEntity(final class_1297 e) {
        int data = 0;
        // Each spawn carries one extra int whose meaning depends on the entity type: the block
        // state for a falling block, the facing for a hanging entity, and the owner's entity id
        // for a projectile that has an owner. Otherwise it is 0.
        if (e instanceof class_1540 falling) data = class_2248.method_9507(falling.method_6962());
        else if (e instanceof class_1530 hanging) data = hanging.method_5735().method_10146();
        else if (e instanceof class_1676 projectile && projectile.method_24921() != null) {
            data = projectile.method_24921().method_5628();
        }
        final class_1299<?> type = e.method_5864();
        return new class_2604(e.method_5628(), e.method_5667(),
                e.method_23317(), e.method_23318(), e.method_23321(),
                e.method_36455(), e.method_36454(),
                type, data,
                e.method_18798(), (double) e.method_5791());
    }

    private static class_2703 playerInfo(final class_634 conn) {
        final EnumSet<class_2703.class_5893> actions = EnumSet.of(
                class_2703.class_5893.field_29136, class_2703.class_5893.field_29137,
                class_2703.class_5893.field_40700, class_2703.class_5893.field_29138,
                class_2703.class_5893.field_29139, class_2703.class_5893.field_54981,
                class_2703.class_5893.field_52324);
        final class_2703 packet = new class_2703(actions, List.of());
        final List<class_2703.class_2705> entries = new ArrayList<>();
        final Collection<class_640> listed = conn.method_45732();
        // Every known player-list entry is copied with its listed flag, latency, game mode,
        // display name and the other fields the action set covers.
        for (final class_640 info : conn.method_2880()) {
            entries.add(new class_2703.class_2705(info.method_2966().id(), info.method_2966(),
                    listed.contains(info), info.method_2959(), info.method_2958(), info.method_2971(),
                    info.method_65195(), info.method_62154(), null));
        }
        // Loaded players without a player-list entry get a basic, unlisted one,
        // so their spawn in the snapshot has an entry to match.
        final class_310 client = class_310.method_1551();
        if (client.field_1687 != null) {
            for (final class_742 pl : client.field_1687.method_18456()) {
                // A loaded player with no entry gets an unlisted survival entry with latency 0, so
                // their spawn in the snapshot has an entry to match.
                if (conn.method_2871(pl.method_5667()) == null) {
                    entries.add(new class_2703.class_2705(pl.method_5667(), pl.method_7334(),
                            false, 0, class_1934.field_9215, null, true, 0, null));
                }
            }
        }
        try {
            if (entriesField == null) {
                // Looked up by either its mapped or its intermediary name.
                entriesField = RewindCompat.field(class_2703.class, "entries", "field_12369");
                entriesField.setAccessible(true);
            }
            // The packet is built with an empty list and the entries are written into it by
            // reflection; if that fails, the packet still goes out with no entries.
            entriesField.set(packet, entries);
        } catch (ReflectiveOperationException e) {
            LOG.warn("Velo Rewind: couldn't write the player list", e);
        }
        return packet;
    }

    private static Field entriesField;

    /** Packet classes that failed to encode, each logged only once. */
    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();

    /** Encode a packet with the given protocol; bundles are flattened to their children. */
    private static void encode(final Object packet, final Object protocol, final Consumer<byte[]> out) {
        // A bundle is recorded as its separate children, each encoded with the same protocol in
        // order.
        if (packet instanceof class_8038<?> bundle) {
            for (final class_2596<?> sub : bundle.method_48324()) encode(sub, protocol, out);
            return;
        }
        final class_9127<?> info = (class_9127<?>) protocol;
        // Before the play or config protocol has been seen there is no codec, so the packet is
        // dropped without logging.
        if (info == null) return;
        final ByteBuf buf = Unpooled.buffer(256);
        try {
            info.comp_2236().encode(buf, (class_2596) packet);
            final byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
            out.accept(bytes);
        } catch (Throwable t) {
            // Each failing packet class is logged once, since the same class would otherwise log
            // on every tick; FAILED is concurrent because encoding may not run on the client
            // thread.
            if (FAILED.add(packet.getClass().getName())) {
                LOG.warn("Velo Rewind can't record {}: {}", packet.getClass().getSimpleName(), t.toString());
            }
        } finally {
            // Releases the buffer on every path, including failed encodes, so none of it leaks.
            buf.release();
        }
    }

    private static void say(final String text) {
        final class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(text), true);
    }

    private static String json(final String s) {
        // Only backslashes and double quotes are escaped, so the string is assumed to hold no
        // control characters.
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
