// Stand-in for the host game's net.minecraft.class_1297: only what the client code names; no game logic.
package net.minecraft;

public abstract class class_1297 {
    /** noClip, the entity's world, pose and type, the passenger flag, the name-tag flag: stored. */
    public boolean field_5960;
    public class_1937 world;
    public class_4050 pose = class_4050.field_18076;
    public class_1299<?> type;
    public boolean hasPassengers, sneakingPose;

    /** getType() */
    public class_1299<?> method_5864() { return type; }
    /** getEntityWorld() */
    public class_1937 method_73183() { return world; }
    /** setPose(pose) */
    public void method_18380(class_4050 pose) { this.pose = pose; }
    /** isCustomNameVisible() */
    public boolean method_5807() { return customNameVisible; }
    /** hasPassengers() */
    public boolean method_5782() { return hasPassengers; }
    /** isInSneakingPose() */
    public boolean method_18276() { return sneakingPose; }
    /** getStandingEyeHeight() */
    public float method_5751() { return eyeHeight; }
    /** squaredDistanceTo(x, y, z) */
    public double method_5649(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }
    /** Position: stored, set by the launcher or a test. */
    public double x, y, z;

    /** getX() */
    public double method_23317() { return x; }
    /** getY() */
    public double method_23318() { return y; }
    /** getZ() */
    public double method_23321() { return z; }

    /** Entity id and uuid: stored, set by the launcher or a test. */
    public int id;

    public java.util.UUID uuid = java.util.UUID.randomUUID();

    /** Last tick's position: lastX, lastY, lastZ. */
    public double field_6014, field_6036, field_5969;

    /** State flags: stored, set by the launcher or a test. */
    public boolean removed, invisible, sneaking, onGround, touchingWater, submergedInWater;

    /** Eye height above the feet. */
    public float eyeHeight = 1.62f;

    /** getId() */
    public int method_5628() { return id; }

    /** getUuid() */
    public java.util.UUID method_5667() { return uuid; }

    /** isRemoved() */
    public boolean method_31481() { return removed; }

    /** isInvisible() */
    public boolean method_5767() { return invisible; }

    /** isSneaking() */
    public boolean method_5715() { return sneaking; }

    /** isOnGround() */
    public boolean method_24828() { return onGround; }

    /** isTouchingWater() */
    public boolean method_5799() { return touchingWater; }

    /** isSubmergedInWater() */
    public boolean method_5681() { return submergedInWater; }

    /** getEyeY() */
    public double method_23320() { return y + eyeHeight; }

    /** squaredDistanceTo(entity) */
    public double method_5858(class_1297 other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Rotation in degrees: stored, set by the launcher or a test (yaw, pitch). */
    public float yaw, pitch;
    /** getYaw() */ public float method_36454() { return yaw; }
    /** getPitch() */ public float method_36455() { return pitch; }
    /** getPos() */ public class_243 method_19538() { return new class_243(x, y, z); }
    /** squaredDistanceTo(pos) */ public double method_5707(class_243 p) { double dx = x - p.field_1352, dy = y - p.field_1351, dz = z - p.field_1350; return dx * dx + dy * dy + dz * dz; }
    /** Height and isInvisibleTo(player): stored, set by the launcher or a test. */ public float height = 1.8f; public boolean invisibleToPlayer;
    /** getHeight() */ public float method_17682() { return height; }
    /** isInvisibleTo(player) */ public boolean method_5756(class_1657 player) { return invisibleToPlayer; }
    /** What raycast() reports: stored, set by the launcher or a test. */ public class_239 raycastResult;
    /** raycast(maxDistance, tickDelta, includeFluids) */ public class_239 method_5745(double maxDistance, float tickDelta, boolean includeFluids) { return raycastResult; }

    /** Ticks alive and velocity: stored, set by the launcher or a test. */
    public int field_6012;
    public double velocityX, velocityY, velocityZ;
    /** getEyePos() */
    public class_243 method_33571() { return new class_243(x, y + eyeHeight, z); }
    /** getEntityPos() */
    public class_243 method_73189() { return new class_243(x, y, z); }
    /** getVelocity() */
    public class_243 method_18798() { return new class_243(velocityX, velocityY, velocityZ); }
    /** setVelocity(x, y, z) */
    public void method_18800(double vx, double vy, double vz) { velocityX = vx; velocityY = vy; velocityZ = vz; }

    /** Hitbox width: stored, set by the launcher or a test. */
    public float width = 0.6F;
    /** getWidth() */
    public float method_17681() { return width; }
    /** getBoundingBox(): the hitbox around the stored position. */
    public class_238 method_5829() { return new class_238(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2); }
    /** getLerpedPos(tickDelta): between last and current position. */
    public class_243 method_30950(float delta) { return new class_243(field_6014 + (x - field_6014) * delta, field_6036 + (y - field_6036) * delta, field_5969 + (z - field_5969) * delta); }
    /** Custom name and whether it shows: stored, set by the launcher or a test. */
    public class_2561 customName;
    public boolean customNameVisible;
    /** hasCustomName() */
    public boolean method_16914() { return customName != null; }
    /** getCustomName() */
    public class_2561 method_5797() { return customName; }
    /** getName(): the custom name, else the stored name. */
    public class_2561 method_5477() { return customName != null ? customName : class_2561.method_43470(name); }
    /** The entity's own name: stored. */
    public String name = "Entity";

    /** Sprinting, riding, alive: stored, set by the launcher or a test. */
    public boolean sprinting, riding, dead;
    /** isSprinting() */
    public boolean method_5624() { return sprinting; }
    /** hasVehicle() */
    public boolean method_5765() { return riding; }
    /** isAlive() */
    public boolean method_5805() { return !dead && !removed; }
    /** Scoreboard team name, null for none: stored. */
    public String team;
    /** isTeammate(other): both on the same stored team. */
    public boolean method_5722(class_1297 other) { return team != null && other != null && team.equals(other.team); }
    private final class_2945 dataTracker = new class_2945();
    /** getDataTracker() */
    public class_2945 method_5841() { return dataTracker; }

    /** The data this entity saves (writeData); stored, set by the launcher or a test. */
    public class_2487 savedData = new class_2487();

    /** saveSelfData(view): writes the stored data into the view; true = saved. */
    public boolean method_5786(class_11362 view) {
        view.nbt = savedData.method_10553();
        return true;
    }

    /** discard() */
    public void method_31472() { removed = true; }

    /** setUuid(uuid) */
    public void method_5826(java.util.UUID uuid) { this.uuid = uuid; }

    /** refreshPositionAndAngles(x, y, z, yaw, pitch) */
    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    /** The look vector and horizontal facing: stored, set by the launcher or a test. */
    public class_243 lookVec = new class_243(0, 0, 1);
    public class_2350 facing = class_2350.field_11035;

    /** getCameraPosVec(tickDelta): the eye position. */
    public class_243 method_5836(float tickDelta) { return new class_243(x, method_23320(), z); }

    /** getRotationVec(tickDelta) */
    public class_243 method_5828(float tickDelta) { return lookVec; }

    /** getBlockX() / getBlockY() / getBlockZ() */
    public int method_31477() { return (int) Math.floor(x); }
    public int method_31478() { return (int) Math.floor(y); }
    public int method_31479() { return (int) Math.floor(z); }

    /** getHorizontalFacing() */
    public class_2350 method_5735() { return facing; }

    /** The entity this one rides, or null: stored, set by the launcher or a test. */
    public class_1297 vehicle;

    /** getVehicle() */
    public class_1297 method_5854() { return vehicle; }

    /** getUuidAsString() */
    public String method_5845() { return uuid.toString(); }

    /** setYaw(yaw) */
    public void method_36456(float value) { yaw = value; }

    /** setPitch(pitch) */
    public void method_36457(float value) { pitch = value; }

    /** Passengers, head yaw and last tick's yaw/pitch: stored, set by the launcher, a test or the client. */
    public final java.util.List<class_1297> passengers = new java.util.ArrayList<>();
    public float headYaw;
    /** lastYaw / lastPitch (prevYaw, prevPitch) */
    public float field_5982, field_6004;

    /** getPassengerList() */
    public java.util.List<class_1297> method_5685() { return passengers; }

    /** getHeadYaw() / setHeadYaw(yaw) */
    public float method_5791() { return headYaw; }
    public void method_5847(float yaw) { headYaw = yaw; }

    /** getBlockPos() / getChunkPos() */
    public class_2338 method_24515() { return new class_2338(method_31477(), method_31478(), method_31479()); }
    public class_1923 method_31476() { return new class_1923(method_31477() >> 4, method_31479() >> 4); }

    /** getYaw(tickDelta) / getPitch(tickDelta): the stored rotation. */
    public float method_5705(float tickDelta) { return yaw; }
    /**
     * Like getYaw(tickDelta) above, this ignores tickDelta and returns the stored value, where the
     * game blends last tick's rotation toward the current one.
     */
    public float method_5695(float tickDelta) { return pitch; }

    /** setPosition(x, y, z) */
    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** isSpectator(): an entity is none (players answer their own). */
    public boolean method_7325() { return false; }
}
