package com.torrodex.client.game;

/**
 * Proposes the player's next position from the keys held: walking over terrain, floors and
 * bridges (movestep), flying (fly), with speed, wind, mount and vehicle modifiers. The collision
 * manager then resolves the proposal.
 */
public final class PlayerMovementCheck {
   public boolean commandingBoat;
   public boolean ignoreErrors;
   public boolean started;
   public boolean serverNorthAvailable;
   public boolean serverEastAvailable;
   public boolean serverSouthAvailable;
   public boolean serverWestAvailable;
   public float diffWindX;
   public float diffWindY;
   /** Height offset over the carrier when riding or commanding. */
   public float offZ;

   private final World world;
   private float x;
   private float y;
   private float z;
   private int layer;
   private long bridgeId = -10L;
   private int groundOffset;
   private boolean onFloorOverride;
   private boolean climbing;
   private float speedModifier;
   private float mountSpeed;
   private float windImpact;
   private float windRotation;
   private float windStrength;
   private float vehicleRotation;

   public PlayerMovementCheck(World world) {
      this.world = world;
   }

   /** Forgets all movement state. */
   public void reset() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Places the player: x, y, height h, rotation rot on the layer. */
   public void setPosition(float x, float y, float h, float rot, int layer) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * One walking step from (x, y) at height h with the keys held (MovementChecker bitmap); the
    * result is read with getX/getY/getZ. Note the argument order x, h, y.
    */
   public void movestep(float maxHeightDiff, float x, float h, float y, float maxDepth, float maxHeight, float xRot,
         byte keys, int layer) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** One flying step; the result is read with getX/getY/getZ. */
   public void fly(float x, float y, float h, float xRot, float yRot, byte keys, int layer) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** The proposed x. */
   public float getX() {
      return x;
   }

   public float getY() {
      return y;
   }

   /** The proposed height. */
   public float getZ() {
      return z;
   }

   public void changeLayer(int layer) {
      this.layer = layer;
   }

   public int getLayer() {
      return layer;
   }

   /** The bridge the player is on; -10 for none. */
   public long getBridgeId() {
      return bridgeId;
   }

   public void setBridgeId(long bridgeId) {
      this.bridgeId = bridgeId;
   }

   public int getGroundOffset() {
      return groundOffset;
   }

   /** Sets the height offset over the floor; immediate jumps there, else it is approached. */
   public void setGroundOffset(int offset, boolean immediate) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** True while the ground offset is still being approached. */
   public boolean isAdjustingGroundOffset() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** True when the last step ended on a floor (or the override is set). */
   public boolean isOnFloor() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void setOnFloorOverride(boolean onFloor) {
      this.onFloorOverride = onFloor;
   }

   /** The speed factor of the last step, reported to the server. */
   public float getMoveMod() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** The fall factor of the last step, reported to the server. */
   public float getFallMod() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** The type id of the tile x, y on the layer, or of the bridge bridgeId over it. */
   public byte getTextureForTile(int x, int y, int layer, long bridgeId) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** The height of the tile corner x, y on the layer. */
   public float getHeightForNode(int x, int y, int layer) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void setSpeedModifier(float speedModifier) {
      this.speedModifier = speedModifier;
   }

   public void setMountSpeed(float mountSpeed) {
      this.mountSpeed = mountSpeed;
   }

   public void setWindImpact(float windImpact) {
      this.windImpact = windImpact;
   }

   public void setWindRotation(float windRotation) {
      this.windRotation = windRotation;
   }

   public void setWindStrength(float windStrength) {
      this.windStrength = windStrength;
   }

   public void setVehicleRotation(float vehicleRotation) {
      this.vehicleRotation = vehicleRotation;
   }

   public void setClimbing(boolean climbing) {
      this.climbing = climbing;
   }
}
