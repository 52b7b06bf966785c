package net.bravovan.velo.client.theme;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** The colours screens draw with: body text, the accent (and the text that reads on it), the panel surface. */
@Environment(EnvType.CLIENT)
public record Theme(int text, int accentStart, int onAccent, int surface) {
}
