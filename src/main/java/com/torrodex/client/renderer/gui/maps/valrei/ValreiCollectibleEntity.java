/*
 * Holds a collectible's name, hex and location text; a hex tile removes collectibles whose name
 * equals a given one, and shows name and location together in its hover text.
 */
package com.torrodex.client.renderer.gui.maps.valrei;

/**
 * A collectible lying on a hex of the Valrei map.
 */
public class ValreiCollectibleEntity {
   private final String name;
   private final ValreiMapHexType mapHex;
   private final String locationDescription;

   public ValreiCollectibleEntity(String name, ValreiMapHexType mapHex, String locationDescription) {
      this.name = name;
      this.mapHex = mapHex;
      this.locationDescription = locationDescription;
   }

   public String getName() {
      return this.name;
   }

   public String getLocationDescription() {
      return this.locationDescription;
   }
}
