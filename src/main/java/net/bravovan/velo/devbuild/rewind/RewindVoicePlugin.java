package net.bravovan.velo.devbuild.rewind;

import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Simple Voice Chat plugin: hands the voices this client receives, and the player's own
 * microphone audio, to {@link RewindAudio} for recording.
 */
@Environment(EnvType.CLIENT)
public final class RewindVoicePlugin implements VoicechatPlugin {
    @Override
    public String getPluginId() {
        return "velo_rewind";
    }

    @Override
    public void registerEvents(EventRegistration events) {
        // Set as soon as the voice chat mod registers this plugin.
        RewindAudio.voicechat = true;

        // Voices the client receives: from an entity, from a location, or without a position.
        events.registerEvent(ClientReceiveSoundEvent.EntitySound.class,
                e -> RewindAudio.voice(e.getEntityId(), null, e.getRawAudio()));
        events.registerEvent(ClientReceiveSoundEvent.LocationalSound.class,
                e -> RewindAudio.voice(null, new double[]{
                        e.getPosition().getX(), e.getPosition().getY(), e.getPosition().getZ()}, e.getRawAudio()));
        events.registerEvent(ClientReceiveSoundEvent.StaticSound.class,
                e -> RewindAudio.voice(null, null, e.getRawAudio()));

        // The player's own microphone audio.
        events.registerEvent(ClientSoundEvent.class, e -> RewindAudio.ownVoice(e.getRawAudio()));
    }
}
