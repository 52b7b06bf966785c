// Stand-in for the host game's net.minecraft.class_644 (MultiplayerServerListPinger): records the pings asked for;
// the stand-in reaches no server, so none is answered.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_644 {
    /** The servers a ping was asked for, in order. */
    public final List<class_642> asked = new CopyOnWriteArrayList<>();

    /** add(server, saver, pingCallback, connection) */
    public void method_3003(class_642 server, Runnable saver, Runnable done, class_12239 connection)
            throws java.net.UnknownHostException {
        asked.add(server);
    }
}
