/*
 * Saves a preset name style and checks it is kept as the player's own and written to the account's
 * name-style.json. Because Velo+ is denied here, the style is not given out as a network value.
 */
package net.bravovan.velo.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.bravovan.velo.client.namestyle.NameStyle;
import net.bravovan.velo.client.namestyle.NameStyles;
import org.junit.jupiter.api.Test;

/** A name style is saved, but shown only with Velo+, which stays denied here. */
class NameStyleTest {
    @Test
    void aSavedStyleStaysHiddenWithoutVeloPlus() {
        Rig.inWorld();
        NameStyle style = NameStyle.PRESETS.get(1).style();
        NameStyles.save(style, true);
        assertEquals(style, NameStyles.own());
        assertFalse(NameStyles.plus());
        // With plus() false, networkValue is null, so the saved style is not published.
        assertNull(NameStyles.networkValue());
        assertTrue(net.bravovan.velo.config.VeloPaths.accountConfig("name-style.json").toFile().isFile());
    }
}
