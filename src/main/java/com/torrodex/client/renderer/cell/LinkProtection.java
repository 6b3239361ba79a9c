package com.torrodex.client.renderer.cell;

import com.torrodex.client.game.World;

/**
 * Tile outline overlay showing the tiles a link or protection covers. Only the overlay made last
 * is active; the server listener takes it away again through getActive.
 */
public class LinkProtection extends TilesOverlay {
   private static LinkProtection active;
   private byte[] glows;

   LinkProtection(float x, float h, float y) {
      super(x, h, y);
   }

   /**
    * Creates the overlay at (x, h, y) in world units and makes it the active one.
    */
   public static LinkProtection create(World world, float x, float h, float y) {
      active = new LinkProtection(x, h, y);
      return active;
   }

   public static LinkProtection getActive() {
      return active;
   }

   /**
    * Adds a linked tile; it is outlined like a protected one.
    */
   public void addLinkTile(int x, int y, byte layer, long bridgeId, byte floorLevel) {
      addTile(x, y, layer, bridgeId, floorLevel);
   }

   /**
    * One glow code per link tile, in the order the tiles were added.
    */
   public void setGlows(byte[] glows) {
      this.glows = glows;
   }
}
