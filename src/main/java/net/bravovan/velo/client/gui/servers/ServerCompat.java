package net.bravovan.velo.client.gui.servers;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1131;
import net.minecraft.class_12239;
import net.minecraft.class_124;
import net.minecraft.class_155;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_4267;
import net.minecraft.class_437;
import net.minecraft.class_500;
import net.minecraft.class_641;
import net.minecraft.class_642;
import net.minecraft.class_644;

/** Wraps the vanilla multiplayer screen, its server list and its pinger. */
@Environment(EnvType.CLIENT)
public final class ServerCompat {

    /** Ping/render state without naming the vanilla enum at every call site. */
    @Environment(EnvType.CLIENT)
    public enum State { WAITING, PINGING, ONLINE, INCOMPATIBLE, OFFLINE }

    /** Shared daemon pool for server pings. */
    private static final ExecutorService PINGS = Executors.newFixedThreadPool(5, r -> {
        Thread thread = new Thread(r, "velo-server-ping");
        thread.setDaemon(true);
        return thread;
    });

    private ServerCompat() {
    }

    /**
     * Keys are weak so closed screens can be collected; values are weak so a removed widget is not
     * kept alive.
     */
    private static final Map<class_437, WeakReference<Object>> VANILLA = new WeakHashMap<>();

    private static class_500 screen(class_437 s) {
        return (class_500) s;
    }

    public static boolean isServerScreen(class_437 s) {
        return s instanceof class_500;
    }

    /** One list entry. */
    @Environment(EnvType.CLIENT)
    public static final class Server {
        final class_642 info;

        Server(class_642 info) {
            this.info = info;
        }

        public String name() { return info.field_3752 == null ? "" : info.field_3752; }
        public String address() { return info.field_3761 == null ? "" : info.field_3761; }
        public class_2561 motd() { return info.field_3757 == null ? class_2561.method_43473() : info.field_3757; }
        public class_2561 players() { return info.field_3753 == null ? class_2561.method_43473() : info.field_3753; }
        public class_2561 version() { return info.field_3760 == null ? class_2561.method_43473() : info.field_3760; }

        /** The last measured ping. */
        public long ping() { return info.field_3758; }

        /** @return the favicon bytes, or null. */
        public byte[] favicon() { return info.method_49306(); }

        public State state() {
            return switch (info.method_55825()) {
                case field_47880 -> State.WAITING;
                case field_47881 -> State.PINGING;
                case field_47884 -> State.ONLINE;
                case field_47883 -> State.INCOMPATIBLE;
                case field_47882 -> State.OFFLINE;
            };
        }

        public Object raw() { return info; }
    }

    /** Current entries of a multiplayer screen. */
    public static List<Server> servers(class_437 s) {
        class_641 list = screen(s).method_2529();
        List<Server> out = new ArrayList<>();
        if (list == null) {
            return out;
        }
        // Each wrapper holds the live entry object, so later pings and selection act on the list's
        // own entries.
        for (int i = 0; i < list.method_2984(); i++) {
            out.add(new Server(list.method_2982(i)));
        }
        return out;
    }

    /** A standalone entry (e.g. to feed the vanilla edit dialog). */
    public static Server detached(String name, String address) {
        return new Server(new class_642(name, address, class_642.class_8678.field_45611));
    }

    /**
     * Appends and saves a new entry unless the address is already listed,
     * then refreshes the vanilla list widget.
     */
    public static void addToList(class_437 s, String name, String address) {
        class_641 list = screen(s).method_2529();
        // Duplicate addresses are ignored; a null list means nothing is added or saved.
        if (list == null || list.method_44295(address) != null) {
            return;
        }
        // The entry is appended, then the list is saved, then the widget is refilled so the new
        // row shows.
        list.method_2988(new class_642(name, address,
                class_642.class_8678.field_45611), false);
        list.method_2987();
        resetVanillaList(s);
    }

    /**
     * Pings an entry that is still waiting. Runs on the shared pool.
     *
     * @param changed run on the client thread once the state has changed
     */
    public static void pingIfNeeded(class_437 s, Server server, Runnable changed) {
        class_642 info = server.info;
        // Only WAITING entries are pinged; switching to PINGING before submitting stops a second
        // call from queueing a duplicate ping.
        if (info.method_55825() != class_642.class_9083.field_47880) {
            return; // already pinging or done
        }
        info.method_55824(class_642.class_9083.field_47881);
        // The message and player lines are cleared so stale text is not shown while the ping runs.
        info.field_3757 = class_2561.method_43473();
        info.field_3753 = class_2561.method_43473();
        class_310 client = class_310.method_1551();
        class_644 pinger = screen(s).method_2538();
        PINGS.submit(() -> {
            try {
                // Saving is marshalled onto the client thread rather than done on the ping thread.
                Runnable saver = () -> client.execute(() -> class_641.method_2986(info));
                Runnable done = () -> {
                    int protocol = class_155.method_16673().comp_4027();
                    // An entry reached by the ping counts as ONLINE only when its protocol equals
                    // this client's; otherwise it is INCOMPATIBLE.
                    info.method_55824(info.field_3756 == protocol
                            ? class_642.class_9083.field_47884
                            : class_642.class_9083.field_47883);
                    client.execute(changed);
                };
                pinger.method_3003(info, saver, done,
                        class_12239.method_75867(client.field_1690.method_1639()));
            } catch (UnknownHostException e) {
                // A name that cannot be resolved is reported separately from other failures so the
                // row can say so.
                info.method_55824(class_642.class_9083.field_47882);
                info.field_3757 = class_2561.method_43471("multiplayer.status.cannot_resolve")
                        .method_27692(class_124.field_1079);
                client.execute(changed);
            } catch (Exception e) {
                info.method_55824(class_642.class_9083.field_47882);
                info.field_3757 = class_2561.method_43471("multiplayer.status.cannot_connect")
                        .method_27692(class_124.field_1079);
                client.execute(changed);
            }
        });
    }

    /** Allow a re-ping from WAITING. */
    public static void resetPing(Server server) {
        // Putting the entry back to WAITING lets the next pingIfNeeded call ping it again.
        server.info.method_55824(class_642.class_9083.field_47880);
    }

    /** Joins through the multiplayer screen's own connect path. */
    public static void join(class_437 s, Server server) {
        screen(s).method_2548(server.info);
    }

    /** The vanilla server list widget of the screen, remembered once found. */
    public static class_339 vanillaList(class_437 s) {
        // A widget found among the current children is looked up first and refreshes the
        // remembered one; the weak entry is used only when the widget is not a child right now.
        for (class_364 child : s.method_25396()) {
            if (child instanceof class_4267 w) {
                VANILLA.put(s, new WeakReference<>(w));
                return w;
            }
        }
        WeakReference<Object> known = VANILLA.get(s);
        return known == null ? null : (class_339) known.get();
    }

    /** LAN worlds currently shown in the vanilla list widget. */
    public static List<Lan> lan(class_437 s) {
        List<Lan> out = new ArrayList<>();
        // Without a vanilla list widget the result is empty rather than null.
        if (!(vanillaList(s) instanceof class_4267 list)) {
            return out;
        }
        for (class_4267.class_504 entry : list.method_25396()) {
            if (entry instanceof class_4267.class_4269 lan) {
                class_1131 info = lanInfoOf(lan);
                out.add(new Lan(lan,
                        info == null ? "LAN World" : info.method_4813(),
                        info == null ? "" : info.method_4812()));
            }
        }
        return out;
    }

    /** The LAN entry hides its broadcast record; find the {@code class_1131} field reflectively. */
    private static class_1131 lanInfoOf(Object entry) {
        // The first field of the broadcast type is used; any access failure yields null, which
        // callers show as "LAN World".
        for (Field field : entry.getClass().getDeclaredFields()) {
            if (field.getType() == class_1131.class) {
                try {
                    field.setAccessible(true);
                    return (class_1131) field.get(entry);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * An opaque LAN handle wrapping the vanilla list entry.
     *
     * @param motd display line ("LAN World" when unknown)
     * @param address the broadcast address
     */
    @Environment(EnvType.CLIENT)
    public record Lan(Object entry, String motd, String address) {
    }

    /** Selects the LAN entry in the vanilla list widget. */
    public static void selectLan(class_437 s, Lan lan) {
        if (vanillaList(s) instanceof class_4267 list) {
            list.method_20122((class_4267.class_504) lan.entry());
        }
    }

    /** Selects and joins a LAN entry. */
    public static void joinLan(class_437 s, Lan lan) {
        selectLan(s, lan);
        ((class_4267.class_504) lan.entry()).method_74043();
    }

    /** Select by the Velo row's wrapper; null clears. */
    public static void select(class_437 s, Server server) {
        class_339 w = vanillaList(s);
        if (!(w instanceof class_4267 list)) {
            return;
        }
        class_4267.class_504 pick = null;
        if (server != null) {
            for (class_4267.class_504 entry : list.method_25396()) {
                // Entries are matched by identity with the wrapped entry, not by address; with no
                // match the selection is cleared.
                if (entry instanceof class_4267.class_4270 se
                        && se.method_20133() == server.info) {
                    pick = entry;
                }
            }
        }
        list.method_20122(pick);
    }

    private static void resetVanillaList(class_437 s) {
        class_339 w = vanillaList(s);
        if (w instanceof class_4267 list) {
            list.method_20125(screen(s).method_2529());
        }
    }
}
