package com.torrodex.client.renderer.terrain;

import com.torrodex.client.WurmClientBase;
import com.torrodex.shared.xml.XmlNode;
import com.torrodex.shared.xml.XmlParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Per tile texture properties, read from tileproperties.xml: the root holds one element per
 * texture name, each with specularLowest and specularRange children.
 */
public final class TilePropertiesXml {
   private static final Logger logger = Logger.getLogger(TilePropertiesXml.class.getName());
   private static Map<String, TileProperties> tiles;

   /**
    * Specular response of a tile texture.
    */
   public static final class TileProperties {
      public float specularLowest;
      public float specularRange;
   }

   static {
      reloadTiles();
   }

   private TilePropertiesXml() {
   }

   /**
    * Like resource names, a name that is not listed falls back to its parent (the last dotted part
    * dropped), so "img.texture.terrain.grass.winter" finds "img.texture.terrain.grass"; a name with
    * no listed parent gets no specular.
    *
    * @param textureName the tile's texture resource name
    */
   public static TileProperties findTile(String textureName) {
      String name = textureName;
      while (name != null) {
         TileProperties properties = tiles.get(name);
         if (properties != null) {
            return properties;
         }
         name = name.lastIndexOf('.') >= 0 ? name.substring(0, name.lastIndexOf('.')) : null;
      }
      return new TileProperties();
   }

   /**
    * The map is replaced before parsing, so a failed load leaves no properties.
    */
   public static void reloadTiles() {
      tiles = new HashMap<>();
      XmlNode root;
      try (InputStream xmlStream = WurmClientBase.getResourceManager().getResourceAsStream("tileproperties.xml")) {
         root = XmlParser.parse(xmlStream);
      } catch (Exception e) {
         logger.log(Level.WARNING, "Could not load tile properties xml due to " + e);
         return;
      }
      for (XmlNode tile : root.getChildren()) {
         TileProperties properties = new TileProperties();
         properties.specularLowest = Float.parseFloat(tile.getFirst("specularLowest").getText());
         properties.specularRange = Float.parseFloat(tile.getFirst("specularRange").getText());
         tiles.put(tile.getName(), properties);
      }
   }
}
