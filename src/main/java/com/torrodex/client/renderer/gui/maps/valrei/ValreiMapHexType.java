package com.torrodex.client.renderer.gui.maps.valrei;

/**
 * The hexes of the Valrei map by the number the server uses for them.
 */
public enum ValreiMapHexType {
   /** Stands for hex numbers the client does not know; its tile is never drawn. */
   Error(-1, "Unknown");

   private final int hexNumber;
   private final String name;

   ValreiMapHexType(int hexNumber, String name) {
      this.hexNumber = hexNumber;
      this.name = name;
   }

   public int getHexNumber() {
      return this.hexNumber;
   }

   public String getName() {
      return this.name;
   }
}
