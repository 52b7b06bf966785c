// Stand-in for the host game's net.minecraft.class_412 (ConnectScreen): records each connect request (no network).
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_412 {
    /** Every connect asked for, as "label -> host:port", for the launcher to print. */
    public static final List<String> CONNECTS = new CopyOnWriteArrayList<>();

    /** connect(parent, client, address, info, quickPlay, cookieStorage) */
    public static void method_36877(class_437 parent, class_310 client, class_639 address, class_642 info,
                                    boolean quickPlay, class_9112 cookies) {
        CONNECTS.add(info.field_3752 + " -> " + address);
    }
}
