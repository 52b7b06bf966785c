package net.bravovan.velo.client.gui.window;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

// A Velo page shown inside the menu shell. Each owns a rail entry.

@Environment(EnvType.CLIENT)
public interface MenuPage {

    // The id of the rail entry this page owns
    String railId();

    // Cap on the page's content width inside the shell. Default
    // fills the panel. A page can return less to wrap its content narrower
    default int shellMaxContentWidth() {
        // MAX_VALUE means no cap, so the panel width always wins.
        return Integer.MAX_VALUE;
    }
}
