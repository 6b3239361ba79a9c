package com.torrodex.client.game;

import com.torrodex.client.renderer.structures.BridgeData;
import com.torrodex.client.renderer.structures.BridgePartData;
import com.torrodex.mesh.Tiles;

/**
 * Proposes the player's next position from the keys held: walking over terrain, floors and
 * bridges (movestep), flying (fly), with speed, wind, mount and vehicle modifiers. The collision
 * manager then resolves the proposal.
 */
public final class PlayerMovementCheck {
   /** Distance walked forward in one tick (24 ticks a second) at speed modifier 1. */
   private static final float WALK_SPEED = 0.2f;
   /** Walking backwards goes at half speed. */
   private static final float BACK_FACTOR = 0.5f;
   /** Flying goes at twice the walking speed. */
   private static final float FLY_FACTOR = 2.0f;
   /** Ground offset units (tenths) approached per tick when not immediate. */
   private static final int OFFSET_STEP = 5;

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
   /** The ground offset in use; approaches groundOffset. */
   private int currentGroundOffset;
   private float moveMod = 1.0f;
   private float fallMod;
   private boolean onFloorOverride;
   private boolean climbing;
   private float speedModifier = 1.0f;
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
      bridgeId = -10L;
      groundOffset = 0;
      currentGroundOffset = 0;
      onFloorOverride = false;
      climbing = false;
      speedModifier = 1.0f;
      mountSpeed = 0.0f;
      windImpact = 0.0f;
      windRotation = 0.0f;
      windStrength = 0.0f;
      vehicleRotation = 0.0f;
      diffWindX = 0.0f;
      diffWindY = 0.0f;
      moveMod = 1.0f;
      fallMod = 0.0f;
      started = false;
   }

   /** Places the player: x, y, height h, rotation rot on the layer. */
   public void setPosition(float x, float y, float h, float rot, int layer) {
      this.x = x;
      this.y = y;
      this.z = h;
      this.layer = layer;
   }

   /**
    * One walking step from (x, y) at height h with the keys held (MovementChecker bitmap); the
    * result is read with getX/getY/getZ. Note the argument order x, h, y.
    */
   public void movestep(float maxHeightDiff, float x, float h, float y, float maxDepth, float maxHeight, float xRot,
         byte keys, int layer) {
      adjustGroundOffset();
      float speed = WALK_SPEED * getSpeedFactor();
      float[] step = stepFromKeys(xRot, keys, speed);
      float nx = x + step[0];
      float ny = y + step[1];
      if (step[0] != 0.0f || step[1] != 0.0f) {
         // Wind drifts what it has an impact on (boats); 0 for walkers.
         nx += diffWindX * windImpact;
         ny += diffWindY * windImpact;
      }
      layer = crossCaveEntrance(x, y, nx, ny, layer);
      this.layer = layer;
      float ground = getGroundHeight(nx, ny, layer);
      // Heights in the limits are in tenths, as the server sends them; a step to ground outside
      // them, or climbing more than maxHeightDiff at once, is refused.
      if (ground * 10.0f < maxDepth || ground * 10.0f > maxHeight
            || Math.abs(ground - getGroundHeight(x, y, layer)) * 10.0f > maxHeightDiff) {
         nx = x;
         ny = y;
         ground = getGroundHeight(x, y, layer);
      }
      moveMod = getSpeedFactor();
      float nz = ground + currentGroundOffset / 10.0f;
      fallMod = Math.max(0.0f, h - nz);
      this.x = nx;
      this.y = ny;
      this.z = nz;
   }

   /** One flying step; the result is read with getX/getY/getZ. */
   public void fly(float x, float y, float h, float xRot, float yRot, byte keys, int layer) {
      float speed = WALK_SPEED * FLY_FACTOR * getSpeedFactor();
      float[] step = stepFromKeys(xRot, keys, speed);
      // Forward and back also climb or sink with the pitch (positive pitch looks down).
      float climb = 0.0f;
      if ((keys & 1) != 0) {
         climb -= (float) Math.sin(Math.toRadians(yRot)) * speed;
      }
      if ((keys & 2) != 0) {
         climb += (float) Math.sin(Math.toRadians(yRot)) * speed * BACK_FACTOR;
      }
      this.x = x + step[0];
      this.y = y + step[1];
      this.z = Math.max(h + climb, getGroundHeight(this.x, this.y, layer));
      moveMod = getSpeedFactor();
      fallMod = 0.0f;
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
      groundOffset = offset;
      if (immediate) {
         currentGroundOffset = offset;
      }
   }

   /** True while the ground offset is still being approached. */
   public boolean isAdjustingGroundOffset() {
      return currentGroundOffset != groundOffset;
   }

   /** True when the last step ended on a floor (or the override is set). */
   public boolean isOnFloor() {
      return onFloorOverride || currentGroundOffset > 0;
   }

   public void setOnFloorOverride(boolean onFloor) {
      this.onFloorOverride = onFloor;
   }

   /** The speed factor of the last step, reported to the server. */
   public float getMoveMod() {
      return moveMod;
   }

   /** The fall factor of the last step, reported to the server. */
   public float getFallMod() {
      return fallMod;
   }

   /** The type id of the tile x, y on the layer (a bridge over it has no type of its own). */
   public byte getTextureForTile(int x, int y, int layer, long bridgeId) {
      if (layer < 0) {
         Tiles.Tile tile = world.getCaveBuffer().getTileType(x, y);
         return tile == null ? 0 : tile.id;
      }
      return world.getNearTerrainBuffer().getRawType(x, y);
   }

   /** The height of the tile corner x, y on the layer. */
   public float getHeightForNode(int x, int y, int layer) {
      if (layer < 0) {
         return world.getCaveBuffer().getAdjustedFloor(x, y);
      }
      return world.getNearTerrainBuffer().getHeight(x, y);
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

   /** The speed factor: the mount's speed while it has one, else the player's modifier. */
   private float getSpeedFactor() {
      return mountSpeed > 0.0f ? mountSpeed : speedModifier;
   }

   /**
    * The x and y step for the keys (MovementChecker bitmap: forward 1, back 2, left 4, right 8) at
    * yaw rot in degrees: 0 faces north (-y), 90 east (+x).
    */
   private static float[] stepFromKeys(float rot, byte keys, float speed) {
      double r = Math.toRadians(rot);
      float fx = (float) Math.sin(r);
      float fy = (float) -Math.cos(r);
      float dx = 0.0f;
      float dy = 0.0f;
      if ((keys & 1) != 0) {
         dx += fx;
         dy += fy;
      }
      if ((keys & 2) != 0) {
         dx -= fx * BACK_FACTOR;
         dy -= fy * BACK_FACTOR;
      }
      // Right is the forward direction turned 90 degrees clockwise.
      if ((keys & 8) != 0) {
         dx -= fy;
         dy += fx;
      }
      if ((keys & 4) != 0) {
         dx += fy;
         dy -= fx;
      }
      float len = (float) Math.sqrt(dx * dx + dy * dy);
      if (len > 1.0f) {
         dx /= len;
         dy /= len;
      }
      return new float[] { dx * speed, dy * speed };
   }

   /**
    * Stepping onto a cave exit tile from the surface goes into the cave; stepping out of an exit
    * tile through its opening side (CaveDataBuffer.getCaveEntranceBorder) comes back out.
    *
    * @return the layer after the step from x, y to nx, ny
    */
   private int crossCaveEntrance(float x, float y, float nx, float ny, int layer) {
      int fromX = (int) Math.floor(x / 4.0f);
      int fromY = (int) Math.floor(y / 4.0f);
      int toX = (int) Math.floor(nx / 4.0f);
      int toY = (int) Math.floor(ny / 4.0f);
      if (fromX == toX && fromY == toY) {
         return layer;
      }
      if (layer >= 0) {
         return world.getNearTerrainBuffer().getTileType(toX, toY) == Tiles.Tile.TILE_CAVE_EXIT ? -1 : layer;
      }
      int side = world.getCaveBuffer().getCaveEntranceBorder(fromX, fromY);
      boolean out = side == 0 && toY > fromY || side == 1 && toX > fromX || side == 2 && toY < fromY
            || side == 3 && toX < fromX;
      return out ? 0 : layer;
   }

   private float getGroundHeight(float x, float y, int layer) {
      if (layer < 0) {
         return world.getCaveBuffer().getInterpolatedFloor(x, y);
      }
      // On a bridge, its deck is the ground wherever the bridge has a part.
      if (bridgeId > 0L && world.getServerConnection() != null) {
         Object bridge = world.getServerConnection().getServerConnectionListener().getStructures().get(bridgeId);
         if (bridge instanceof BridgeData) {
            for (BridgePartData part : ((BridgeData) bridge).getBridgeParts().values()) {
               if (part.getTileX() == (int) Math.floor(x / 4.0f) && part.getTileY() == (int) Math.floor(y / 4.0f)) {
                  return part.getBridgeInterpolatedHeight(x, y);
               }
            }
         }
      }
      return world.getNearTerrainBuffer().getInterpolatedHeight(x, y);
   }

   private void adjustGroundOffset() {
      if (currentGroundOffset < groundOffset) {
         currentGroundOffset = Math.min(groundOffset, currentGroundOffset + OFFSET_STEP);
      } else if (currentGroundOffset > groundOffset) {
         currentGroundOffset = Math.max(groundOffset, currentGroundOffset - OFFSET_STEP);
      }
   }
}
