package net.bravovan.velo.client.gui.packs;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Plays a clip of a decoded {@link AudioData} out of the speakers — one line per play, loops re-fill
 * the same line, and {@link #position()} reports where playback currently is. No effects processing.
 */
@Environment(EnvType.CLIENT)
public final class AudioPreview {
	/**
	 * Only the most recent playback; play() stops the previous one before replacing it, so at most
	 * one preview thread writes audio at a time.
	 */
	private static Playback current;

	@Environment(EnvType.CLIENT)
	private static final class Playback implements Runnable {
		final AudioData audio;
		final int startFrame;
		final int endFrame;
		final boolean loop;
		final float volume; // multiplier applied to samples at write time
		volatile boolean stopped;
		volatile int framesWritten;
		volatile long lineStartFrames;
		SourceDataLine line;

		Playback(AudioData audio, int startFrame, int endFrame, boolean loop, float volume) {
			this.audio = audio;
			this.startFrame = startFrame;
			this.endFrame = endFrame;
			this.loop = loop;
			this.volume = volume;
		}

		@Override
		public void run() {
			try {
				AudioFormat format = new AudioFormat(audio.rate, 16, audio.channels, true, false);
				SourceDataLine dataLine = AudioSystem.getSourceDataLine(format);
				// Buffer of rate/10 frames of 16-bit samples, e.g. 44100 Hz stereo gives 4410*2*2
				// = 17640 bytes, about 100 ms of latency for stop() to cut.
				dataLine.open(format, audio.rate / 10 * audio.channels * 2); // ~100ms buffer
				// Publishing the line under the lock pairs with stop(): either stop() sees the
				// line and stops it, or this block sees stopped and closes the line unused.
				synchronized (this) {
					if (stopped) { dataLine.close(); return; }
					line = dataLine;
				}
				dataLine.start();
				// Chunks of rate/50 frames, e.g. 882 frames at 44100 Hz, so the stopped flag is
				// rechecked roughly every 20 ms.
				int chunkFrames = audio.rate / 50; // 20ms writes
				byte[] bytes = new byte[chunkFrames * audio.channels * 2];
				do {
					for (int f = startFrame; f < endFrame && !stopped; ) {
						int count = Math.min(chunkFrames, endFrame - f);
						for (int i = 0; i < count * audio.channels; i++) {
							// pcm is interleaved, so frame f starts at f*channels; scaling by
							// volume can exceed the 16-bit range, hence the clamp below.
							int v = Math.round(audio.pcm[f * audio.channels + i] * volume);
							v = Math.max(-32768, Math.min(32767, v));
							// Little-endian signed 16-bit, matching the bigEndian=false format
							// opened above.
							bytes[i * 2] = (byte) v;
							bytes[i * 2 + 1] = (byte) (v >> 8);
						}
						dataLine.write(bytes, 0, count * audio.channels * 2);
						f += count;
						framesWritten += count;
					}
				} while (loop && !stopped);
				// Drain only on natural end so the tail is heard; after stop() the queued audio is
				// discarded instead.
				if (!stopped) dataLine.drain();
			} catch (Exception e) {
				// Audio device unavailable / format unsupported — preview silently fails.
			} finally {
				// Always runs, so the line is closed and stopped is set even when opening or
				// writing threw.
				synchronized (this) {
					if (line != null) {
						line.stop();
						line.flush();
						line.close();
						line = null;
					}
				}
				stopped = true;
			}
		}

		/** Position (seconds into the source clip) of the loop iteration currently being played. */
		double position() {
			SourceDataLine l = line;
			// Frames the device has actually played, which lags framesWritten by the buffered
			// amount.
			long played = l == null ? 0 : l.getLongFramePosition() ;
			int span = Math.max(1, endFrame - startFrame);
			// Looping wraps the count within the span; one-shot playback holds at the end. The
			// span is at least 1 so the modulo never divides by zero.
			long within = loop ? (played % span) : Math.min(played, span);
			return (startFrame + within) / (double) audio.rate;
		}
	}

	private AudioPreview() {
	}

	/** Play {@code audio}[startFrame, endFrame) — looping forever when {@code loop}; supersedes current playback. */
	public static void play(AudioData audio, int startFrame, int endFrame, boolean loop, float volume) {
		stop();
		// Clamps the range into the clip and forces at least one frame, e.g. start 10, end 5
		// becomes [10, 11).
		Playback playback = new Playback(audio, Math.max(0, startFrame),
				Math.min(audio.frames(), Math.max(startFrame + 1, endFrame)), loop, volume);
		current = playback;
		Thread thread = new Thread(playback, "velo-sound-preview");
		thread.setDaemon(true);
		thread.start();
	}

	/** Play the whole clip once. */
	public static void play(AudioData audio) {
		play(audio, 0, audio.frames(), false, 1f);
	}

	/** Stop any playback immediately. */
	public static void stop() {
		// Cleared before stopping so playing() and position() report nothing while the old thread
		// winds down.
		Playback playback = current;
		current = null;
		if (playback != null) {
			playback.stopped = true;
			// The line is only stopped and flushed here; the playback thread closes it in its
			// finally block.
			synchronized (playback) {
				if (playback.line != null) {
					playback.line.stop();
					playback.line.flush();
				}
			}
		}
	}

	/** {@code true} while this exact clip is being played ({@code null} matches any clip). */
	public static boolean playing(AudioData audio) {
		Playback playback = current;
		// Compares by identity, so an equal but distinct AudioData does not match.
		return playback != null && !playback.stopped && (audio == null || playback.audio == audio);
	}

	/**
	 * Seconds into the source clip where the live playhead currently is, or {@code -1} when nothing is
	 * playing (loop-aware — the head wraps back to the loop start).
	 */
	public static double position() {
		Playback playback = current;
		return playback == null || playback.stopped ? -1 : playback.position();
	}
}
