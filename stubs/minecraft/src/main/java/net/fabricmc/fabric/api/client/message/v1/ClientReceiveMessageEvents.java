// Stand-in for Fabric API's ClientReceiveMessageEvents: fired when a chat or game message reaches the client.
package net.fabricmc.fabric.api.client.message.v1;

import com.mojang.authlib.GameProfile;
import java.time.Instant;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_7471;

/**
 * Fabric API also has allow, modify and canceled message events; this stub has only CHAT and GAME.
 */
public final class ClientReceiveMessageEvents {
    public static final Event<Chat> CHAT = EventFactory.createArrayBacked(Chat.class,
            ls -> (message, signed, sender, params, at) -> { for (Chat l : ls) l.onReceiveChatMessage(message, signed, sender, params, at); });
    public static final Event<Game> GAME = EventFactory.createArrayBacked(Game.class,
            ls -> (message, overlay) -> { for (Game l : ls) l.onReceiveGameMessage(message, overlay); });

    private ClientReceiveMessageEvents() {}

    @FunctionalInterface
    public interface Chat {
        void onReceiveChatMessage(class_2561 message, class_7471 signedMessage, GameProfile sender,
                                  class_2556.class_7602 params, Instant receptionTimestamp);
    }

    @FunctionalInterface
    public interface Game { void onReceiveGameMessage(class_2561 message, boolean overlay); }
}
