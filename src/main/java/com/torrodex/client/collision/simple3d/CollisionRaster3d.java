/*
 * Files Collideable3d objects per tile, each tile holding a list under a packed key, with queries
 * over the 3x3 block around a tile. Removal by id walks every tile's list. A collideable filed
 * under several tiles appears once per tile in getAllAround.
 */
package com.torrodex.client.collision.simple3d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Collideables filed by tile.
 */
public final class CollisionRaster3d {
   private final Map<Long, List<Collideable3d>> tiles = new HashMap<>();

   private static long key(int tileX, int tileY) {
      // High 32 bits hold x and low 32 bits hold y. Masking y keeps a negative y from
      // sign-extending over x; for example, x 1, y -1 gives 0x00000001FFFFFFFF.
      return ((long) tileX << 32) | (tileY & 0xffffffffL);
   }

   public void add(Collideable3d collideable, int tileX, int tileY) {
      tiles.computeIfAbsent(key(tileX, tileY), k -> new ArrayList<>()).add(collideable);
   }

   public void remove(Collideable3d collideable, int tileX, int tileY) {
      List<Collideable3d> list = tiles.get(key(tileX, tileY));
      if (list != null) {
         list.remove(collideable);
      }
   }

   /** Removes every collideable with the id, from every tile. */
   public void remove(long wurmId) {
      for (List<Collideable3d> list : tiles.values()) {
         for (Iterator<Collideable3d> it = list.iterator(); it.hasNext();) {
            if (it.next().getWurmId() == wurmId) {
               it.remove();
            }
         }
      }
   }

   public void clear() {
      tiles.clear();
   }

   /** The collideables on the tile and its eight neighbours, in a new list. */
   public List<Collideable3d> getAllAround(int tileX, int tileY) {
      List<Collideable3d> result = new ArrayList<>();
      for (int x = tileX - 1; x <= tileX + 1; x++) {
         for (int y = tileY - 1; y <= tileY + 1; y++) {
            List<Collideable3d> list = tiles.get(key(x, y));
            if (list != null) {
               result.addAll(list);
            }
         }
      }
      return result;
   }
}
