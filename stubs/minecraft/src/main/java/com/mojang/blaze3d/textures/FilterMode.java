// Stand-in for the host game's com.mojang.blaze3d.textures.FilterMode: only what the client code names; no game logic.
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST, LINEAR
}
