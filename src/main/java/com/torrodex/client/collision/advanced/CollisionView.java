package com.torrodex.client.collision.advanced;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Vector3f;

/**
 * The collidables filed by tile, and the sweep test against those around the current tile.
 */
public final class CollisionView {
   private final Map<Long, CollisionObject> objects = new HashMap<>();
   private final Map<Long, Long> tileOfObject = new HashMap<>();
   private int tileX;
   private int tileY;

   public void add(CollisionObject object, int tileX, int tileY) {
      objects.put(object.getId(), object);
      tileOfObject.put(object.getId(), ((long) tileX << 32) | (tileY & 0xffffffffL));
   }

   /** True when an object with the id was filed. */
   public boolean remove(long id) {
      tileOfObject.remove(id);
      return objects.remove(id) != null;
   }

   public void clear() {
      objects.clear();
      tileOfObject.clear();
   }

   /** Sets the tile the sweeps are made around. */
   public void updatePosition(int tileX, int tileY) {
      this.tileX = tileX;
      this.tileY = tileY;
   }

   /** The objects filed around the current tile. */
   public List<CollisionObject> getCurrentObjects() {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Sweeps shape from transform along velocity against the current objects. Returns the free
    * fraction of the sweep (1 = nothing hit); result, when given, gets the objects hit and the
    * normal.
    */
   public float calcImpact(Shape shape, Transform transform, Vector3f velocity, CollisionResult result,
         Object ignored, float minLimit, boolean slide) {
      throw new UnsupportedOperationException("not written yet");
   }
}
