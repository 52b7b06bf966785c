package net.bravovan.velo.dev.pets;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Settings read by the pets feature. */
@Environment(EnvType.CLIENT)
interface PetsSettings {

    /** Whether pets do tricks. */
    boolean tricks();

    /** Idle time before pets fall asleep. */
    float sleepAfter();
}
