package net.bravovan.velo.client.clips.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;

/**
 * An ffmpeg-backed video player: decoded frames are streamed out of an ffmpeg subprocess and audio
 * plays through a Java {@link SourceDataLine}, whose frame position serves as the clock. Local files
 * and raw stream URLs are both supported (the stream path gives ffmpeg a separate video URL plus an
 * optional audio URL and reconnect/user-agent options).
 * Each playback session owns its own video + audio ffmpeg process pair; a session is restarted on
 * seek and range wrap, and is always discarded wholesale — nothing is shared between two sessions,
 * so stale decode/audio threads can never keep writing into the current queue.
 */
public final class VideoPlayer {

	/** Pixel layout, chosen to match the GPU texture the caller uploads into. */
	public enum Pixels {
		/** For RGBA textures. */
		RGBA,
		/** For B8G8R8A8 textures. */
		BGRA
	}

	/** Audio sample rate in Hz. */
	private static final int RATE = 48000;
	/** Queued frames per session; beyond this the decoder blocks, which naturally throttles read-ahead. */
	private static final int QUEUE = 6;

	/** A decoded frame, tightly packed at 4 bytes per pixel. */
	public static final class Frame {
		/** Raw pixel data, {@link #width} * {@link #height} * 4 bytes, RGBA or BGRA per the player's {@link Pixels}. */
		public final byte[] data;
		public final int width;
		public final int height;
		double pts;

		Frame(int width, int height) {
			this.width = width;
			this.height = height;
			this.data = new byte[width * height * 4];
		}

		public double pts() {
			return pts;
		}
	}

	private final Path ffmpeg;
	/** Video input: a local path/URL for file players, the separate video stream URL for stream players. */
	private final String source;
	/** Stream players only: the separate audio stream URL, or {@code null} when audio is muxed. */
	private String audioSource;
	/** Stream players only: the user-agent, passed on every ffmpeg open (session restarts included). */
	private String userAgent;
	private final ClipTools.Info info;
	private final Pixels pixels;
	private final int outWidth;
	private final int outHeight;
	private final double fps;
	private final ConcurrentLinkedQueue<Frame> pool = new ConcurrentLinkedQueue<>();

	private volatile Session session;
	private volatile boolean playing;
	private volatile boolean ended;
	private volatile float volume = 0.8F;
	private volatile boolean muted;
	private volatile String error;
	private double rangeFrom;
	private double rangeTo;
	private volatile double held;
	private boolean released;

	/**
	 * @param ffmpeg    the ffmpeg binary
	 * @param source    path or ffmpeg-readable URL of the video to play
	 * @param maxWidth  output frames are scaled down to at most this wide; pass the needed size,
	 *                  not the native one, so the per-frame work stays small
	 * @param pixels    which channel order to deliver
	 * @throws IOException if probing the source fails
	 */
	public static VideoPlayer open(Path ffmpeg, String source, int maxWidth, Pixels pixels)
			throws IOException {
		return new VideoPlayer(ffmpeg, source, ClipTools.probe(ffmpeg, source), maxWidth, pixels);
	}

	public VideoPlayer(Path ffmpeg, String source, ClipTools.Info info, int maxWidth, Pixels pixels) {
		this.ffmpeg = ffmpeg;
		this.source = source;
		this.info = info;
		this.pixels = pixels;
		// Width is clamped to 2..native and forced even, since the scale filter needs even sizes;
		// e.g. maxWidth 641 on a 1920x1080 source gives 640x360.
		int w = Math.max(2, Math.min(maxWidth, info.width()));
		w &= ~1;
		this.outWidth = w;
		// Height keeps the source aspect ratio, then is forced even; dividing by at least 1 avoids
		// a zero width.
		this.outHeight = Math.max(2, (int) Math.round(info.height() * (double) w / Math.max(1, info.width()))) & ~1;
		// Frame rates of 1 or less are treated as unknown and replaced by 30; higher rates are
		// capped at 60.
		this.fps = info.fps() > 1 ? Math.min(60, info.fps()) : 30;
		this.rangeTo = length();
		start(0, false);
	}

	/**
	 * Creates a player for separate video (and optional audio) stream URLs, with {@code info}
	 * supplied by the caller and {@code userAgent} passed on every ffmpeg open.
	 */
	public static VideoPlayer openStreams(Path ffmpeg, String video, String audio, String userAgent,
			ClipTools.Info info, int maxWidth, Pixels pixels) {
		return new VideoPlayer(ffmpeg, video, audio, userAgent, info, maxWidth, pixels);
	}

	private VideoPlayer(Path ffmpeg, String video, String audio, String userAgent,
			ClipTools.Info info, int maxWidth, Pixels pixels) {
		this.ffmpeg = ffmpeg;
		this.source = video;
		this.audioSource = audio;
		this.userAgent = userAgent;
		this.info = info;
		this.pixels = pixels;
		int w = Math.max(2, Math.min(maxWidth, info.width()));
		w &= ~1;
		this.outWidth = w;
		this.outHeight = Math.max(2, (int) Math.round(info.height() * (double) w / Math.max(1, info.width()))) & ~1;
		this.fps = info.fps() > 1 ? Math.min(60, info.fps()) : 30;
		this.rangeTo = length();
		start(0, false);
	}

	/** Input arguments; HTTP(S) inputs reconnect instead of dying mid-clip and send the user-agent if set. */
	private List<String> input(String src, double at) {
		List<String> args = new ArrayList<>();
		if (src.startsWith("http://") || src.startsWith("https://")) {
			args.addAll(List.of("-reconnect", "1", "-reconnect_streamed", "1",
					"-reconnect_delay_max", "4", "-rw_timeout", "15000000"));
			if (userAgent != null) {
				args.add("-user_agent");
				args.add(userAgent);
			}
		}
		args.addAll(List.of("-ss", ClipTools.fmt(at), "-i", src));
		return args;
	}

	public ClipTools.Info info() {
		return this.info;
	}

	public int width() {
		return this.outWidth;
	}

	public int height() {
		return this.outHeight;
	}

	public double duration() {
		return this.info.seconds();
	}

	/** The end point used for playback and ranges — the duration, or "unknown, run to EOF". */
	private double length() {
		// Double.MAX_VALUE stands for an unknown duration, so range checks never stop early.
		return this.info.seconds() > 0 ? this.info.seconds() : Double.MAX_VALUE;
	}

	/** Non-null once decoding has failed; the UI should show this. */
	public String error() {
		return this.error;
	}

	public boolean playing() {
		return this.playing;
	}

	public boolean ended() {
		return this.ended;
	}

	// --- transport -----------------------------------------------------------

	/**
	 * Starts or resumes playback; at the end of the range it wraps to the range start.
	 */
	public synchronized void play() {
		if (this.released) {
			return;
		}
		// The 0.05 s margin treats a position just short of the range end as finished, so play
		// wraps instead of playing a sliver.
		if (this.ended || position() >= this.rangeTo - 0.05) {
			start(this.rangeFrom, true);
			return;
		}
		Session s = this.session;
		if (s == null) {
			start(this.held, true);
			return;
		}
		this.playing = true;
		s.resume();
	}

	public synchronized void pause() {
		Session s = this.session;
		if (s != null) {
			double clock = s.clock();
			if (clock >= 0) {
				// A negative clock means audio is still opening; the old held position is kept
				// then.
				this.held = clock;
			}
			s.pause();
		}
		this.playing = false;
	}

	public void toggle() {
		if (this.playing) {
			pause();
		} else {
			play();
		}
	}

	/**
	 * Moves to {@code seconds} (clamped to the range), keeping the play/pause state; the session
	 * restarts from there.
	 */
	public synchronized void seek(double seconds) {
		// Kept 0.02 s short of the range end so the new session has something to play before the
		// end check fires.
		double t = Math.max(this.rangeFrom, Math.min(this.rangeTo - 0.02, seconds));
		start(t, this.playing);
	}

	// --- range ---------------------------------------------------------------

	public synchronized void setRange(double from, double to) {
		this.rangeFrom = Math.max(0, Math.min(from, length()));
		// The range is always at least 0.1 s long, even when to is before from.
		this.rangeTo = Math.max(this.rangeFrom + 0.1, Math.min(to, length()));
	}

	public double rangeFrom() {
		return this.rangeFrom;
	}

	public double rangeTo() {
		return this.rangeTo;
	}

	// --- audio ----------------------------------------------------------------

	/**
	 * Applied live to the open audio line — no restart.
	 */
	public void setVolume(float value) {
		this.volume = Math.max(0, Math.min(1, value));
		Session s = this.session;
		if (s != null) {
			s.applyVolume();
		}
	}

	public float volume() {
		return this.volume;
	}

	public void setMuted(boolean value) {
		this.muted = value;
		setVolume(this.volume);
	}

	public boolean muted() {
		return this.muted;
	}

	// --- frames ---------------------------------------------------------------

	/**
	 * The current position in seconds: the session clock while playing, otherwise the held position.
	 */
	public double position() {
		Session s = this.session;
		if (s == null || !this.playing) {
			return this.held;
		}
		double clock = s.clock();
		return clock < 0 ? this.held : clock;
	}

	/**
	 * Paused: the session's first decoded frame once, then {@code null}. Playing: the latest frame
	 * due at {@link #position()}, recycling skipped ones, or {@code null} between frames. Reaching
	 * the end of the range or of the video stops playback, reports {@link #ended()} and parks at the
	 * range end.
	 */
	public Frame frame() {
		Session s = this.session;
		if (s == null) {
			return null;
		}
		if (!this.playing) {
			// Paused playback shows exactly one frame after a start or seek, so a paused seek
			// still updates the picture.
			if (s.shownFirst) {
				return null;
			}
			Frame first = s.frames.poll();
			if (first != null) {
				s.shownFirst = true;
			}
			return first;
		}
		double now = s.clock();
		if (now < 0) {
			return null; // audio line being opened
		}
		// Video reached its end: keep playing the already-decoded tail while the clock still runs,
		// but resolve the range once we're past the last frame — either the audio has drained,
		// or the clock outlasts the last frame by a margin.
		boolean videoEnded = s.videoDone && s.frames.isEmpty()
				&& (now > s.lastPts + 0.2 || s.audioDone);
		// The lock keeps the end state consistent with play(), which reads ended and restarts from
		// rangeFrom.
		if (now >= this.rangeTo || videoEnded) {
			synchronized (this) {
				this.playing = false;
				this.ended = true;
				this.held = Math.min(now, this.rangeTo);
				s.pause();
			}
			return null;
		}
		Frame best = null;
		// Takes every frame already due and keeps only the newest, recycling the rest, so a slow
		// caller catches up by skipping frames.
		for (Frame f; (f = s.frames.peek()) != null && f.pts <= now; ) {
			s.frames.poll();
			if (best != null) {
				recycle(best);
			}
			best = f;
		}
		if (best != null) {
			s.shownFirst = true;
		}
		return best;
	}

	public void recycle(Frame frame) {
		// Only frames of the current size go back in the pool, capped at QUEUE + 4 so the pool
		// cannot grow without bound.
		if (frame == null || frame.width != this.outWidth || frame.height != this.outHeight
				|| this.pool.size() >= QUEUE + 4) {
			return;
		}
		this.pool.offer(frame);
	}

	/**
	 * Stops playback and kills the ffmpeg processes. The player is unusable afterwards.
	 */
	public synchronized void release() {
		this.released = true;
		this.playing = false;
		Session s = this.session;
		this.session = null;
		if (s != null) {
			s.stop();
		}
	}

	private void start(double at, boolean play) {
		if (this.released) {
			return;
		}
		Session old = this.session;
		if (old != null) {
			old.stop();
		}
		this.ended = false;
		this.held = at;
		this.playing = play;
		Session s = new Session(at);
		this.session = s;
		s.begin(play);
	}

	private final class Session {
		final double start;
		final BlockingQueue<Frame> frames = new ArrayBlockingQueue<>(QUEUE);
		final List<Process> processes = new ArrayList<>();
		volatile boolean stopped;
		volatile boolean videoDone;
		volatile boolean audioDone;
		volatile boolean shownFirst;
		volatile double lastPts;
		/** Set once {@link #begin} has launched the worker threads. */
		volatile boolean started;
		// Guarded by: this.
		SourceDataLine line;
		long wallStart;
		double wallBase;
		boolean wallRunning;
		boolean useAudio;

		Session(double start) {
			this.start = start;
		}

		void begin(boolean play) {
			this.useAudio = VideoPlayer.this.info.audio() || VideoPlayer.this.audioSource != null;
			// Audio and video run as separate ffmpeg processes started at the same seek point; the
			// audio line's position is the clock video follows.
			Thread.ofPlatform().daemon().name("velo-video-decode").start(this::decodeVideo);
			if (this.useAudio) {
				Thread.ofPlatform().daemon().name("velo-video-audio").start(() -> playAudio(play));
			}
			// The wall clock is set up even when audio is used, as a fallback if the audio thread
			// gives up.
			this.wallBase = this.start;
			if (play) {
				this.wallStart = System.nanoTime();
				this.wallRunning = true;
			}
			this.started = true;
		}

		/**
		 * Seconds: with audio, from the line's frame count — or {@code -1} while playing and the
		 * held position while paused, as long as the line isn't open yet. Without audio, from the
		 * wall clock.
		 */
		synchronized double clock() {
			if (this.useAudio) {
				SourceDataLine l = this.line;
				// While the line is not open yet, playing returns -1 so frame() waits instead of
				// running video ahead of the sound; paused returns the held position.
				return l == null ? (VideoPlayer.this.playing ? -1 : VideoPlayer.this.held) : this.start + l.getLongFramePosition() / (double) RATE;
			}
			// Elapsed time is added only while running; pause folds it into wallBase.
			return this.wallRunning ? this.wallBase + (System.nanoTime() - this.wallStart) / 1_000_000_000.0 : this.wallBase;
		}

		synchronized void pause() {
			if (this.line != null) {
				this.line.stop();
			}
			if (this.wallRunning) {
				this.wallBase += (System.nanoTime() - this.wallStart) / 1_000_000_000.0;
				this.wallRunning = false;
			}
		}

		synchronized void resume() {
			if (this.line != null) {
				this.line.start();
			}
			if (!this.wallRunning) {
				this.wallStart = System.nanoTime();
				this.wallRunning = true;
			}
		}

		void applyVolume() {
			SourceDataLine l = this.line;
			if (l == null || !l.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
				return;
			}
			FloatControl gain = (FloatControl) l.getControl(FloatControl.Type.MASTER_GAIN);
			float v = VideoPlayer.this.muted ? 0 : VideoPlayer.this.volume;
			// Linear volume becomes decibels, e.g. 0.5 gives about -6 dB; near zero it uses the
			// gain minimum because log10(0) is negative infinity.
			float db = v <= 0.001F ? gain.getMinimum() : (float) (20 * Math.log10(v));
			gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), db)));
		}

		void decodeVideo() {
			List<String> command = new ArrayList<>(List.of(VideoPlayer.this.ffmpeg.toString(), "-hide_banner", "-loglevel", "error", "-nostdin"));
			command.addAll(VideoPlayer.this.input(VideoPlayer.this.source, this.start));
			command.addAll(List.of(
					"-an", "-sn",
					"-vf", "scale=" + VideoPlayer.this.outWidth + ":" + VideoPlayer.this.outHeight + ":flags=bilinear,fps=" + ClipTools.fmt(VideoPlayer.this.fps),
					"-pix_fmt", VideoPlayer.this.pixels == Pixels.RGBA ? "rgba" : "bgra",
					"-f", "rawvideo",
					"-"
			));
			try {
				Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
				// Checked under the same lock stop() uses to kill processes, so a process launched
				// after stop is destroyed here and never outlives its session.
				synchronized (this.processes) {
					if (this.stopped) {
						p.destroyForcibly();
						return;
					}
					this.processes.add(p);
				}
				try (InputStream in = p.getInputStream()) {
					long n = 0;
					while (!this.stopped) {
						Frame frame = VideoPlayer.this.pool.poll();
						if (frame == null) {
							frame = new Frame(VideoPlayer.this.outWidth, VideoPlayer.this.outHeight);
						}
						// A short read means ffmpeg ended or was killed; a partial frame is
						// dropped with the unused pooled buffer.
						if (in.readNBytes(frame.data, 0, frame.data.length) < frame.data.length) {
							break;
						}
						// Timestamps follow the fixed output rate set by the fps filter.
						frame.pts = this.start + n++ / VideoPlayer.this.fps;
						this.lastPts = frame.pts;
						// Timed offers re-check stopped every 100 ms so a stopped session's thread
						// exits even when nothing drains the queue.
						while (!this.stopped && !this.frames.offer(frame, 100, TimeUnit.MILLISECONDS)) {
							// Queue full: wait for the player to consume (or see stopped) instead of
							// dropping the frame.
						}
					}
				}
			} catch (Exception e) {
				if (!this.stopped) {
					VideoPlayer.this.error = "Couldn't play the clip: " + e.getMessage();
				}
			} finally {
				// Set even on failure, so frame() can resolve the end instead of waiting forever.
				this.videoDone = true;
			}
		}

		void playAudio(boolean play) {
			List<String> command = new ArrayList<>(List.of(VideoPlayer.this.ffmpeg.toString(), "-hide_banner", "-loglevel", "error", "-nostdin"));
			// Stream players read audio from its own URL; file players read the muxed track.
			command.addAll(VideoPlayer.this.input(VideoPlayer.this.audioSource != null ? VideoPlayer.this.audioSource : VideoPlayer.this.source, this.start));
			command.addAll(List.of(
					"-vn", "-sn",
					"-ac", "2",
					"-ar", String.valueOf(RATE),
					"-f", "s16le",
					"-"
			));
			try {
				Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
				synchronized (this.processes) {
					if (this.stopped) {
						p.destroyForcibly();
						return;
					}
					this.processes.add(p);
				}
				AudioFormat format = new AudioFormat(RATE, 16, 2, true, false);
				SourceDataLine l = AudioSystem.getSourceDataLine(format);
				// 48000 * 2 channels * 2 bytes / 5 = 38400 bytes, about 0.4 s of buffer.
				l.open(format, RATE * 2 * 2 / 5); // ~0.4 s
				// Holds the session lock so stop either sees the line and closes it, or this block
				// sees stopped and closes it itself; without this a line opened after stop would
				// leak.
				synchronized (this) {
					if (this.stopped) {
						l.close();
						return;
					}
					this.line = l;
					applyVolume();
					// Starts the line only if playing right now; a pause issued while opening left
					// nothing to stop, and resume starts it later.
					if (VideoPlayer.this.playing) {
						l.start();
					}
				}
				// 48000 * 4 / 50 = 3840 bytes per block, 20 ms of audio.
				byte[] buffer = new byte[RATE * 2 * 2 / 50]; // 20 ms blocks
				// At 48000 Hz stereo 16-bit one second is 192000 bytes, so 96000 written bytes
				// means half a second past start.
				long written = 0; // bytes read == seconds since start * RATE * 4
				try (InputStream in = p.getInputStream()) {
					// The test reads the assignment first, so a zero-byte read ends the loop;
					// readNBytes only returns short at end of stream, so every block but the last
					// is whole.
					for (int read; !this.stopped && (read = in.readNBytes(buffer, 0, buffer.length)) > 0; ) {
						// Stay paused in sync: never buffer sound ahead of the clock.
						while (!VideoPlayer.this.playing && !this.stopped) {
							Thread.sleep(10);
						}
						// Only whole 4-byte stereo frames go to the line; a trailing partial frame
						// is dropped rather than split across writes, though it still counts
						// toward written.
						l.write(buffer, 0, read - read % 4);
						written += read;
					}
				}
				if (!this.stopped) {
					l.drain();
				}
				// Uses bytes read, not the line position, so this is how far the decoded audio
				// reached even if the line never played all of it.
				double heard = this.start + written / 4.0 / RATE;
				// Audio counts as finished only within 1.5 s of the range end or the known
				// duration; with an unknown duration seconds() is not positive, need goes negative
				// and any stop counts as done.
				double need = Math.min(VideoPlayer.this.rangeTo, VideoPlayer.this.info.seconds()) - 1.5;
				// The negated comparison also treats a NaN need as done.
				if (this.stopped || !(heard < need)) {
					this.audioDone = true;
				} else {
					// Audio ended early (a truncated stream): hand the clock to the wall clock,
					// anchored where the audio got to, so the preview keeps animating.
					synchronized (this) {
						// Re-read under the lock because stop may have nulled the line between
						// drain and here.
						double now = this.useAudio && this.line != null
								? this.start + this.line.getLongFramePosition() / (double) RATE : heard;
						this.useAudio = false;
						// Never anchors before the session start, so the clock cannot jump
						// backwards.
						this.wallBase = Math.max(this.start, now);
						this.wallStart = System.nanoTime();
						// The wall clock only runs if the player is playing now; resume starts it
						// otherwise.
						this.wallRunning = VideoPlayer.this.playing;
					}
				}
			} catch (Exception e) {
				// No audio: continue on the wall clock so the video plays to its end and the player
				// wraps/stops rather than hanging.
				synchronized (this) {
					// Switching useAudio off makes clock() read the wall clock from now on, so a
					// failed open or decode still lets frame() reach the range end.
					this.useAudio = false;
					this.wallBase = this.start;
					this.wallStart = System.nanoTime();
					this.wallRunning = VideoPlayer.this.playing;
				}
			}
		}

		void stop() {
			this.stopped = true;
			synchronized (this.processes) {
				for (Process p : this.processes) {
					p.destroyForcibly();
				}
			}
			// The line is closed under the session lock so it cannot race with playAudio
			// installing it.
			synchronized (this) {
				if (this.line != null) {
					this.line.stop();
					this.line.flush();
					this.line.close();
					this.line = null;
				}
			}
			for (Frame f; (f = this.frames.poll()) != null; ) {
				recycle(f);
			}
		}
	}
}
