/*
 * Records, per layer and then per structure id, the tiles a structure covers, and forgets them one
 * tile at a time or a whole structure at once. Every public method is synchronized on the
 * instance, so the nested maps are never changed by two threads at the same time. Tiles match by x
 * and y alone, so a lookup with a new StructureTile finds an equal entry already in a list.
 */
package com.torrodex.client.renderer.structures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Index of the tiles each structure covers, per layer. The listener uses it to take cave ceilings
 * away again when a structure below ground is removed.
 */
public final class StructureTiles {
   private final Map<Byte, Map<Long, List<StructureTile>>> tilesByLayer = new HashMap<>();

   public synchronized void add(long structureId, int x, int y, byte layer) {
      // Duplicates are kept: adding the same tile twice stores two entries, and each remove call
      // drops only one of them.
      tilesByLayer.computeIfAbsent(layer, l -> new HashMap<>())
            .computeIfAbsent(structureId, id -> new ArrayList<>())
            .add(new StructureTile(x, y));
   }

   public synchronized void remove(long structureId, int x, int y, byte layer) {
      Map<Long, List<StructureTile>> structures = tilesByLayer.get(layer);
      if (structures == null) {
         return;
      }
      List<StructureTile> tiles = structures.get(structureId);
      if (tiles == null) {
         return;
      }
      // List.remove(Object) drops the first entry that equals (x, y), using StructureTile.equals.
      tiles.remove(new StructureTile(x, y));
      // A structure with no tiles left loses its list, so later lookups for that id find nothing.
      if (tiles.isEmpty()) {
         structures.remove(structureId);
      }
   }

   /**
    * Forgets every tile of the structure on the layer and returns them; empty when there were none.
    */
   public synchronized StructureTile[] removeStructure(long structureId, byte layer) {
      Map<Long, List<StructureTile>> structures = tilesByLayer.get(layer);
      List<StructureTile> tiles = structures == null ? null : structures.remove(structureId);
      if (tiles == null) {
         return new StructureTile[0];
      }
      return tiles.toArray(new StructureTile[0]);
   }

   public static final class StructureTile {
      private final int x;
      private final int y;

      public StructureTile(int x, int y) {
         this.x = x;
         this.y = y;
      }

      public int getX() {
         return this.x;
      }

      public int getY() {
         return this.y;
      }

      @Override
      public boolean equals(Object obj) {
         if (this == obj) {
            return true;
         }
         if (!(obj instanceof StructureTile)) {
            return false;
         }
         StructureTile other = (StructureTile) obj;
         return this.x == other.x && this.y == other.y;
      }

      @Override
      public int hashCode() {
         // Consistent with equals, since equal tiles always hash alike; (1, 2) gives 33.
         return 31 * this.x + this.y;
      }
   }
}
