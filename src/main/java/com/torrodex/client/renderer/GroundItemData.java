package com.torrodex.client.renderer;

/**
 * Server-side description of an item lying in the world (also corpses).
 */
public final class GroundItemData extends ObjectData {
   private final float r;
   private final float g;
   private final float b;
   private final float a;
   private final float scale;
   private final byte placeable;
   private final long parentId;
   private final int cMod;

   public GroundItemData(long id, String modelName, String name, String hoverText, byte materialId, float x, float y, float h, float rot,
         float r, float g, float b, float a, int layer, String description, short iconId, float scale, byte rarity, long bridgeId,
         byte placeable, long parentId, int cMod) {
      super(id, name, hoverText, modelName, materialId, x, y, h, rot, layer, false, description, iconId, rarity, bridgeId);
      this.r = r;
      this.g = g;
      this.b = b;
      this.a = a;
      this.scale = scale;
      this.placeable = placeable;
      this.parentId = parentId;
      this.cMod = cMod;
   }

   public float getScale() {
      return scale;
   }

   public float getR() {
      return r;
   }

   public float getG() {
      return g;
   }

   public float getB() {
      return b;
   }

   public float getA() {
      return a;
   }

   /** The id of the item this one is placed on; 0 (or below) when it lies on its own. */
   public long getParentId() {
      return parentId;
   }
}
