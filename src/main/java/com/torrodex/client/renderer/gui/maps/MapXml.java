package com.torrodex.client.renderer.gui.maps;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.renderer.gui.WorldMap;
import com.torrodex.shared.xml.XmlNode;
import com.torrodex.shared.xml.XmlParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the map definitions: the clusters of server maps in map.xml, the file the portal map
 * reads too.
 */
public final class MapXml {
   private MapXml() {
   }

   /**
    * The clusters by cluster number, numbered in file order; empty when there are none or the
    * file cannot be read.
    */
   public static Map<Integer, ClusterMap> load(WorldMap worldMap) {
      final Map<Integer, ClusterMap> clusters = new LinkedHashMap<>();
      final XmlNode root;
      try {
         root = XmlParser.parse(WurmClientBase.getResourceManager().getResourceAsStream("map.xml"));
      } catch (IOException e) {
         System.out.println("Could not read the map definitions: " + e.getMessage());
         return clusters;
      }
      for (XmlNode clusterNode : root.getChildren()) {
         final List<ClusterMap.ServerMap> maps = new ArrayList<>();
         for (XmlNode button : clusterNode.getChildren()) {
            maps.add(new ClusterMap.ServerMap(text(button, "mapTextureName"), text(button, "mapName"), text(button, "description"),
                  number(button, "xPosition"), number(button, "yPosition"), number(button, "width"), number(button, "height")));
         }
         final String name = clusterNode.getName();
         clusters.put(clusters.size(), new ClusterMap(worldMap, name, "map.cluster." + name.toLowerCase(), maps));
      }
      return clusters;
   }

   private static String text(XmlNode node, String childName) {
      final XmlNode child = node.getFirst(childName);
      return child == null ? "" : child.getText();
   }

   private static int number(XmlNode node, String childName) {
      final String text = text(node, childName);
      return text.isEmpty() ? 0 : Integer.parseInt(text);
   }
}
