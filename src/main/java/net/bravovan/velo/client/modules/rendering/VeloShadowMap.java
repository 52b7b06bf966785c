package net.bravovan.velo.client.modules.rendering;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Two orthographic shadow projections around the camera, both following the sun's direction.
 * The <b>near</b> map is small and rebuilt every frame. The <b>far</b> map is the wider pass
 * and may be reused for a frame, refit to the moved camera. Pure CPU math.
 */
@Environment(EnvType.CLIENT)
public final class VeloShadowMap {
	public static final int SIZE = 2048;          // far-pass depth texture
	public static final float RADIUS = 96F;       // far-pass covered horizontal radius
	private static final float DEPTH = 256F;      // depth range of the projection

	// The maps follow the sun, but the sun snaps to whole steps of this many degrees instead of
	// gliding continuously every frame.
	private static final double SUN_STEP = Math.toRadians(0.4);

	public static volatile boolean rendering;

	public static final int NEAR_SIZE = 1024;
	public static final float NEAR_RADIUS = 12F;

	public static final Matrix4f NEAR_PROJECTION = new Matrix4f();
	public static final Matrix4f NEAR_VIEW = new Matrix4f();
	/** NEAR_PROJECTION * NEAR_VIEW */
	public static final Matrix4f NEAR_SHADOW = new Matrix4f();

	// The maps look from up-sun toward the camera.
	public static final Matrix4f PROJECTION = new Matrix4f();
	public static final Matrix4f VIEW = new Matrix4f();
	/** PROJECTION * VIEW, as of the last far-map render */
	public static final Matrix4f SHADOW = new Matrix4f();
	/** SHADOW, refit by the camera's movement since the far map was last rendered */
	public static final Matrix4f SHADER = new Matrix4f();
	public static boolean valid;

	/** Set per frame by {@link #update}. False means the far map still holds an earlier frame's
	 * depth and the shadow pass should not run. */
	public static boolean renderThisFrame = true;

	// Below this frame rate the far map is rendered every frame; at or above it, every other frame.
	private static final int REFRESH_EVERY_FRAME_BELOW_FPS = 120;
	private static long frames;

	public static boolean update(float lx, float ly, float lz, double camX, double camY, double camZ,
			boolean zZeroToOne, int fps) {
		// Below this sun height the maps are marked invalid and no pass runs, so the next accepted
		// frame always renders the far map.
		if (ly < 0.05F) {
			valid = false;
			return false;
		}
		// Counted only on accepted frames; its parity picks which frames skip the far map.
		frames++;

		// snap the sun's direction to a whole step and anchor the maps on the texel grid so both
		// stop gliding between renders (see SUN_STEP)
		double az = Math.atan2(lx, ly);
		// Rounding the angle to SUN_STEP keeps the direction fixed until the sun crosses a step,
		// so both maps stay still meanwhile.
		az = Math.round(az / SUN_STEP) * SUN_STEP;
		Vector3f dir = new Vector3f((float) Math.sin(az), (float) Math.cos(az), lz).normalize();
		// floor the sun's elevation, keeping its horizontal direction
		float minTangent = 0.31F;
		// Caps how low the light can sit: y is raised to 0.31 and x, z are rescaled so the vector
		// stays unit length. If the horizontal part is near zero it is dropped.
		if (dir.y < minTangent) {
			float h = (float) Math.sqrt(dir.x * dir.x + dir.z * dir.z);
			float s = h < 1e-4F ? 0F : (float) Math.sqrt(1F - minTangent * minTangent) / h;
			dir.set(dir.x * s, minTangent, dir.z * s);
		}
		// Fixed +Z reference for the cross products; if dir were parallel to it, r would be zero
		// length.
		Vector3f up = new Vector3f(0, 0, 1);
		Vector3f r = new Vector3f(up).cross(dir).normalize(); // screen right
		Vector3f u = new Vector3f(dir).cross(r).normalize();  // screen up

		// near map: rebuilt every frame
		build(NEAR_VIEW, NEAR_PROJECTION, NEAR_RADIUS, NEAR_SIZE, dir, r, u, camX, camY, camZ, zZeroToOne);
		NEAR_SHADOW.set(NEAR_PROJECTION).mul(NEAR_VIEW);

		// far map: every frame at low FPS or when invalid, every other frame otherwise. On skipped
		// frames the last map is kept and SHADER is refit by the camera delta.
		renderThisFrame = !valid || fps < REFRESH_EVERY_FRAME_BELOW_FPS || (frames & 1L) == 0L;
		if (!renderThisFrame) {
			// The cached SHADOW was built for mapCam; translating by the camera delta maps today's
			// camera-relative positions into it.
			SHADER.set(SHADOW).translate((float) (camX - mapCamX), (float) (camY - mapCamY), (float) (camZ - mapCamZ));
			return true;
		}
		// Must be stored before build so later skipped frames refit against this render's camera.
		mapCamX = camX;
		mapCamY = camY;
		mapCamZ = camZ;

		build(VIEW, PROJECTION, RADIUS, SIZE, dir, r, u, camX, camY, camZ, zZeroToOne);
		SHADOW.set(PROJECTION).mul(VIEW);
		SHADER.set(SHADOW);
		valid = true;
		return true;
	}

	/** Where the far map was last rendered, so SHADER can be refit between renders. */
	private static double mapCamX, mapCamY, mapCamZ;

	/**
	 * Works in camera-relative space: the view centers on the camera's position snapped to the
	 * texel grid.
	 */
	private static void build(Matrix4f view, Matrix4f proj, float radius, int sizeF, Vector3f dir,
			Vector3f r, Vector3f u, double camX, double camY, double camZ, boolean zZeroToOne) {
		// pin the map to shadow-texel increments of world space — without this the map glides with
		// the camera and every shadow edge crawls
		double d = 2.0 * radius / sizeF;
		// Double precision keeps the snap exact at large world coordinates before narrowing to
		// float.
		double pr = camX * r.x + camY * r.y + camZ * r.z;
		double pu = camX * u.x + camY * u.y + camZ * u.z;
		// Offset to the grid line at or below the camera along r, in the range (-d, 0]. With
		// radius 96 and size 2048, d = 0.09375.
		float qr = (float) (Math.floor(pr / d) * d - pr);
		float qu = (float) (Math.floor(pu / d) * d - pu);

		// the snapped offset becomes the map's target; its eye sits half the depth range up-sun
		Vector3f target = new Vector3f(r).mul(qr).add(new Vector3f(u).mul(qu));
		Vector3f eye = new Vector3f(dir).mul(DEPTH * 0.5F).add(target);
		view.identity().lookAt(eye, target, u);

		// Near plane 0 and far plane DEPTH; the eye is DEPTH/2 up-sun, so geometry up to half the
		// range beyond the target still fits.
		proj.identity().ortho(-radius, radius, -radius, radius, 0F, DEPTH, zZeroToOne);
		if (zZeroToOne) {
			// reverse the 0..1 depth range: z -> 1 - z
			proj.set(new Matrix4f().translate(0, 0, 1).scale(1, 1, -1).mul(proj));
		} else {
			// reverse the depth direction
			proj.set(new Matrix4f().scale(1, 1, -1).mul(proj));
		}
	}

	private VeloShadowMap() {
	}
}
