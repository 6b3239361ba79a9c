package com.torrodex.client.renderer.gui.maps.valrei;

/**
 * A source token lying on a hex of the Valrei map.
 */
public class ValreiSourceTokenEntity {
   private final ValreiMapHexType mapHex;
   private final String locationDescription;

   public ValreiSourceTokenEntity(ValreiMapHexType mapHex, String locationDescription) {
      this.mapHex = mapHex;
      this.locationDescription = locationDescription;
   }

   public String getLocationDescription() {
      return this.locationDescription;
   }
}
