package net.bravovan.velo.client.gui.title;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Objects;
import java.util.Optional;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_1074;
import net.minecraft.class_155;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_6368;
import net.minecraft.class_6370;
import net.minecraft.class_639;
import net.minecraft.class_642;
import net.bravovan.velo.client.gui.RemoteTextureLoader;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.config.VeloPaths;

/**
 * Remembers the server you last played on so it can be rejoined in one click
 * from the title screen.
 *
 * <p>The entry is captured on join and stored in the config folder. Its
 * favicon comes from the saved server list or from a background status ping.
 */
@Environment(EnvType.CLIENT)
public final class LastServer {
    private LastServer() {
    }

    @Environment(EnvType.CLIENT)
    public record Entry(String serverName, String address, String favicon, long joinedAt) {
    }

    private static final Gson GSON = new Gson();
    /**
     * Cached entry; loaded makes the file read happen only once, even when it yields null.
     */
    private static Entry cached;
    private static boolean loaded;

    /** Texture id of the decoded favicon; null until it is loaded or when there is none. */
    private static class_2960 icon;
    private static String iconFor;

    /** Minimum time between status pings for the same address. */
    private static final long RECHECK_MS = 5 * 60 * 1000L;

    /** The saved address once it answered a status ping. */
    private static volatile String reachableAddress;
    /**
     * Written by the ping thread and read each frame, hence volatile.
     */
    private static volatile String checkedAddress;
    private static volatile long checkedAt;
    private static volatile boolean checking;

    /** Largest status string the protocol allows, in UTF-8 bytes (32767 chars, up to 3 bytes each). */
    private static final int MAX_STATUS_BYTES = 32767 * 3;

    /** Epoch millis of the last join; 0 before the first join. */
    private static long sessionStart;

    public static void register() {
        // Capture runs on the client thread because the join event can fire off it.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> client.execute(LastServer::capture));
    }

    /**
     * Whether the server answers a status ping, checked on a background thread
     * and cached. Never blocks.
     */
    public static boolean reachable(Entry last) {
        String address = last.address();
        long now = System.currentTimeMillis();
        // The checking flag keeps at most one ping thread alive; a new address or an expired
        // window starts another.
        if (!checking && (!address.equals(checkedAddress) || now - checkedAt > RECHECK_MS)) {
            checking = true;
            checkedAddress = address;
            checkedAt = now;
            Thread thread = new Thread(() -> {
                String status = status(address);
                // Any answer, even one without a favicon, counts as reachable; failure clears it.
                reachableAddress = status != null ? address : null;
                // Also refresh the stored favicon from the same answer.
                String icon = faviconFromStatus(status);
                Entry current = cached;
                // Saves only when the entry still has this address, so a join elsewhere meanwhile
                // is not overwritten.
                if (icon != null && validPng(icon) && current != null && address.equals(current.address())
                        && !icon.equals(current.favicon())) {
                    save(new Entry(current.serverName(), current.address(), icon, current.joinedAt()));
                }
                // Cleared last, so no second check starts while this one may still save.
                checking = false;
            }, "Velo last-server check");
            thread.setDaemon(true);
            thread.start();
        }
        // Returns the last known result; the first call for an address returns false until the
        // ping finishes.
        return address.equals(reachableAddress);
    }

    /** One-shot blocking probe: true only on a real status response. */
    private static boolean probe(String address) {
        return status(address) != null;
    }

    /**
     * The raw status JSON from the Minecraft server list ping, or null when the
     * host doesn't answer one. Shared by the liveness probe and the favicon
     * fetch so a single ping answers both.
     */
    public static String status(String address) {
        try {
            Optional<class_6368> resolved = class_6370.field_33745.method_36907(class_639.method_2950(address));
            if (resolved.isEmpty()) return null;
            InetSocketAddress target = resolved.get().method_36902();
            // Strips a trailing port from host:port but leaves bracketed IPv6 literals whole.
            String host = (address.contains(":") && !address.startsWith("["))
                    ? address.substring(0, address.lastIndexOf(':')) : address;

            try (Socket socket = new Socket()) {
                socket.connect(target, 3000);
                // Bounds each read too, so a silent server cannot hold the thread past the connect
                // timeout.
                socket.setSoTimeout(3000);

                ByteArrayOutputStream handshakeBytes = new ByteArrayOutputStream();
                writeVarInt(handshakeBytes, 0x00);
                writeVarInt(handshakeBytes, class_155.method_31372());
                byte[] hostBytes = host.getBytes(StandardCharsets.UTF_8);
                writeVarInt(handshakeBytes, hostBytes.length);
                handshakeBytes.write(hostBytes);
                // Port goes big-endian in two bytes; write keeps only the low 8 bits of each.
                handshakeBytes.write(target.getPort() >> 8);
                handshakeBytes.write(target.getPort());
                // Next state 1 asks for status rather than login.
                writeVarInt(handshakeBytes, 1);
                ByteArrayOutputStream hsPacket = new ByteArrayOutputStream();
                writeVarInt(hsPacket, handshakeBytes.size());
                hsPacket.write(handshakeBytes.toByteArray());
                // Status request: packet length 1, packet id 0, sent right after the handshake.
                hsPacket.write(0x01);
                hsPacket.write(0x00);
                socket.getOutputStream().write(hsPacket.toByteArray());
                socket.getOutputStream().flush();

                InputStream in = socket.getInputStream();
                // The outer packet length is read and skipped; the JSON string length is checked
                // instead.
                readVarInt(in);
                if (readVarInt(in) != 0x00) return null;
                int length = readVarInt(in);
                // Caps the allocation so a hostile length prefix cannot request a huge buffer.
                if (length < 0 || length > MAX_STATUS_BYTES) return null;
                byte[] body = in.readNBytes(length);
                // A short read means the connection closed mid-body.
                if (body.length != length) return null;
                return new String(body, StandardCharsets.UTF_8);
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    private static int readVarInt(InputStream in) throws IOException {
        int value = 0;
        // At most five 7-bit groups fit an int; a longer run is rejected.
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.read();
            if (b < 0) throw new EOFException();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too long");
    }

    private static void writeVarInt(ByteArrayOutputStream out, int value) {
        // Unsigned shift so negative values end after five bytes instead of looping.
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    private static Path file() {
        return VeloPaths.config().resolve("last-server.json");
    }

    /** Epoch millis when this session's join happened. */
    public static long sessionStart() {
        return sessionStart;
    }

    private static void capture() {
        sessionStart = System.currentTimeMillis();
        String address = ClientCompat.currentServerAddress();
        // Realms and the screenshot tour's join are not saved.
        if (address == null || address.isBlank() || ClientCompat.isRealm()
                || System.getProperty("velo.screenshotTour") != null) return;

        String name = cleanName(ClientCompat.currentServerName(), address);
        byte[] favicon = MenuInfo.savedServerIcon(address);
        if (favicon == null) favicon = faviconBytes();
        // Bytes that do not decode as PNG are dropped rather than stored.
        if (favicon != null && !validPng(Base64.getEncoder().encodeToString(favicon))) favicon = null;
        String faviconB64 = favicon == null ? null : Base64.getEncoder().encodeToString(favicon);
        // Keep the previous favicon when rejoining the same address without one.
        Entry prev = get();
        // Address is compared case-insensitively here but exactly in the ping threads.
        if (faviconB64 == null && prev != null && address.equalsIgnoreCase(prev.address())) {
            faviconB64 = prev.favicon();
        }
        // The blank-name check is redundant after cleanName but keeps the address as the name.
        save(new Entry(name == null || name.isBlank() ? address : name, address, faviconB64, System.currentTimeMillis()));
        // Fetch the live favicon from a status ping in the background.
        Thread pingThread = new Thread(() -> {
            String refreshed = faviconFromStatus(status(address));
            Entry current = cached;
            // Skips the save if another join replaced the entry while pinging.
            if (refreshed != null && validPng(refreshed) && current != null && address.equals(current.address())) {
                save(new Entry(current.serverName(), current.address(), refreshed, current.joinedAt()));
            }
        }, "Velo server icon");
        pingThread.setDaemon(true);
        pingThread.start();
    }

    /** The saved-list name, else the given name, skipping placeholders; falls back to the address. */
    private static String cleanName(String name, String address) {
        String saved = MenuInfo.savedServerName(address);
        if (saved != null && !saved.isBlank() && !isPlaceholder(saved)) return saved;
        if (name != null && !name.isBlank() && !isPlaceholder(name)) return name;
        return address;
    }

    /** Whether {@code name} is the default server name. */
    private static boolean isPlaceholder(String name) {
        String fallback;
        try {
            fallback = class_1074.method_4662("selectServer.defaultName", new Object[0]);
        } catch (RuntimeException ignored) {
            fallback = "Minecraft Server";
        }
        // Matches the English default as well as the translated one, so names saved under another
        // language are caught.
        return name.equalsIgnoreCase("Minecraft Server") || name.equalsIgnoreCase(fallback);
    }

    /**
     * Whether {@code base64} decodes to a real PNG image; the whole image is
     * decoded, not just the header checked.
     */
    private static boolean validPng(String base64) {
        try {
            byte[] png = Base64.getDecoder().decode(base64);
            // Cheap signature check first, so non-PNG data skips the full decode.
            if (png.length < 8 || (png[0] & 0xFF) != 0x89 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G') return false;
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
            return image != null && image.getWidth() > 0 && image.getHeight() > 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void save(Entry entry) {
        // The cache is updated even if the write fails, so the session sees the new entry.
        cached = entry;
        loaded = true;
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), GSON.toJson(entry), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }

    /** The server's favicon as a bare Base64 string, or null if it advertises none. */
    private static String faviconFromStatus(String statusJson) {
        if (statusJson == null) return null;
        try {
            JsonObject status = JsonParser.parseString(statusJson).getAsJsonObject();
            if (!status.has("favicon")) return null;
            String favicon = status.get("favicon").getAsString().replace("\n", "");
            // A value with no comma is treated as having no favicon.
            int comma = favicon.indexOf(',');   // strip the "data:image/png;base64," prefix
            return comma >= 0 ? favicon.substring(comma + 1) : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** The current server entry's favicon bytes, or null. */
    private static byte[] faviconBytes() {
        try {
            class_642 entry = class_310.method_1551().method_1558();
            return entry == null ? null : entry.method_49306();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public static Entry get() {
        if (!loaded) {
            // Set before reading so a failing read is not retried every frame.
            loaded = true;
            try {
                if (Files.exists(file())) {
                    cached = GSON.fromJson(Files.readString(file(), StandardCharsets.UTF_8), Entry.class);
                    if (cached != null && cached.address() != null) {
                        // Replace placeholder names and drop favicons that are not valid PNGs.
                        String name = cleanName(cached.serverName(), cached.address());
                        String icon = cached.favicon() != null && validPng(cached.favicon())
                                ? cached.favicon() : null;
                        if (!name.equals(cached.serverName()) || !Objects.equals(icon, cached.favicon())) {
                            cached = new Entry(name, cached.address(), icon, cached.joinedAt());
                        }
                    }
                }
            } catch (Exception ignored) {
                cached = null;
            }
            // Nothing stored yet: fall back to the first server in the saved list.
            if (cached == null) {
                Object[] first = MenuInfo.firstSavedServer();
                if (first != null && first[1] != null) {
                    byte[] bytes = (byte[]) first[2];
                    // Index 0 is the name, 1 the address, 2 the icon bytes; joinedAt 0 marks an
                    // entry never joined.
                    cached = new Entry((String) (first[0] == null ? first[1] : first[0]), (String) first[1],
                            bytes == null ? null : Base64.getEncoder().encodeToString(bytes), 0L);
                }
            }
        }
        return cached;
    }

    /**
     * The favicon as a texture the card can draw, or null to fall back to the
     * plain-name card. Loads lazily and only re-decodes when the bytes change, so
     * it is safe to call every frame.
     */
    public static class_2960 icon() {
        Entry last = get();
        if (last == null || last.favicon() == null) return null;
        if (!last.favicon().equals(iconFor)) {
            // Recorded before decoding so bad base64 is not retried every frame.
            iconFor = last.favicon();
            icon = null;
            try {
                byte[] png = Base64.getDecoder().decode(last.favicon());
                // The texture id comes from the address hash, so a new favicon for the same server
                // reuses that id.
                RemoteTextureLoader.fromBytes("last_server_" + Integer.toHexString(last.address().hashCode()), png, id -> icon = id);
            } catch (IllegalArgumentException ignored) {
                // Bad base64: leave icon null (plain-name card).
            }
        }
        return icon;
    }

    public static void join() {
        Entry last = get();
        if (last != null) ClientCompat.joinServer(last.address(), last.serverName());
    }
}
