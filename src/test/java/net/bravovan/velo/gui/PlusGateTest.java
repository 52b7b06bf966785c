package net.bravovan.velo.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import net.bravovan.velo.client.gui.title.ScreenLook;
import net.bravovan.velo.client.plus.PlusAccess;
import net.bravovan.velo.config.VeloPaths;
import org.junit.jupiter.api.Test;

/** Velo+ stays shut without a genuine proof: the screen looks keep their defaults and the reason says why. */
class PlusGateTest {

    @Test
    void withoutAValidProofEveryVeloPlusGateStaysShut() throws Exception {
        // A fresh run may have no config directory yet. Deleting the proof makes the test begin
        // from the "no proof" state.
        Files.createDirectories(VeloPaths.config());
        Files.deleteIfExists(VeloPaths.config().resolve("velo-plus.json"));
        assertFalse(PlusAccess.allowed());
        assertTrue(PlusAccess.reason().startsWith("No Velo+ proof yet"), PlusAccess.reason());

        // A hand-made proof: nothing can vouch for it (the client ships no key), so it is refused.
        String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(
                "{\"uuid\":\"00000000000000000000000000000001\",\"until\":9999999999999,\"plus\":true}"
                        .getBytes(StandardCharsets.UTF_8));
        // The token has three dot-separated parts: "v1", the base64url payload without padding,
        // and a made-up last part.
        Files.writeString(VeloPaths.config().resolve("velo-plus.json"),
                "{\"token\":\"v1." + payload + ".AAAA\"}");
        assertFalse(PlusAccess.allowed());
        assertTrue(PlusAccess.reason().startsWith("Couldn't check Velo+"), PlusAccess.reason());

        // Looks chosen in screens.json only apply with Velo+.
        Files.writeString(ScreenLook.file(), "{\"menu\":{\"style\":\"glass\",\"dim\":10},\"title\":{\"align\":\"center\"}}");
        // The file asks for glass, dim 10 and a centred title. Without Velo+ all three must stay
        // at the defaults: velo, 44 and left.
        assertFalse(ScreenLook.plus());
        assertEquals("velo", ScreenLook.menu().style);
        assertEquals(44, ScreenLook.menu().dim);
        assertEquals("left", ScreenLook.title().align);
        // Both files are removed so later tests see neither these looks nor this proof.
        Files.delete(ScreenLook.file());
        Files.delete(VeloPaths.config().resolve("velo-plus.json"));
    }
}
