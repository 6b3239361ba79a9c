package com.torrodex.client.renderer.gui.maps;

import com.torrodex.client.renderer.gui.WorldMap;

import java.util.Map;

/**
 * Reads the map definitions: the clusters of server maps.
 */
public final class MapXml {
   private MapXml() {
   }

   /**
    * The clusters by cluster number; empty when there are none.
    */
   public static Map<Integer, ClusterMap> load(WorldMap worldMap) {
      throw new UnsupportedOperationException("not written yet");
   }
}
