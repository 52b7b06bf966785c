// Stand-in for the host game's com.mojang.serialization.JsonOps: only what the client code names; no game logic.
package com.mojang.serialization;

public class JsonOps {
}
