package net.bravovan.velo.dev.bridge;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Le tremblement de caméra demandé par le serveur : un décalage yaw/pitch borné, amorti sur la
 *  durée, qui redescend à zéro. */
@Environment(EnvType.CLIENT)
public final class BridgeShake {

    private BridgeShake() {}

    /** Le décalage à appliquer maintenant, en degrés `{yaw, pitch}` — ou null quand il n'y a rien à
     *  secouer (l'effet expiré est alors effacé). */
    public static float[] offset() {
        VeloBridgeClient.Effect e = VeloBridgeClient.shake;
        if (e == null) return null;
        long age = System.currentTimeMillis() - e.startedAt();
        // An expired effect is cleared here, so later calls return null at once.
        if (age > e.millis()) { VeloBridgeClient.shake = null; return null; }
        // L'amplitude suit la `strength` donnée par le serveur et retombe à zéro sur la durée (easeout²).
        float fade = 1f - (float) age / e.millis();
        // Example: strength 1 at half the duration gives fade 0.5 and amount 3.2 × 0.25 = 0.8
        // degrees.
        float amount = (float) e.strength() * 3.2f * fade * fade;
        // Deux sinus par axe, fréquences et phases différentes entre yaw et pitch.
        double t = age / 1000.0;
        // The weights 0.6 and 0.4 add up to 1, so each axis stays within ±amount.
        float yaw = (float) (Math.sin(t * 47.0) * 0.6 + Math.sin(t * 83.0 + 1.3) * 0.4) * amount;
        float pitch = (float) (Math.sin(t * 59.0 + 0.7) * 0.6 + Math.sin(t * 101.0 + 2.1) * 0.4) * amount;
        return new float[]{yaw, pitch};
    }
}
