package com.torrodex.client.renderer;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.game.World;
import com.torrodex.shared.xml.XmlNode;
import com.torrodex.shared.xml.XmlParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Default material colours of items, by item (model) name, read from itemcolors.xml in the shape
 * of conditions.xml: one element per name whose first child holds r, g and b.
 */
public final class ItemColorsXml {
   private static final Logger logger = Logger.getLogger(ItemColorsXml.class.getName());
   private static Map<String, Color> itemColors;

   static {
      loadItemColors();
   }

   private ItemColorsXml() {
   }

   /**
    * The map is replaced before parsing, so a failed load leaves it empty.
    */
   private static void loadItemColors() {
      itemColors = new HashMap<>();
      XmlNode rootNode;
      try (InputStream xmlStream = WurmClientBase.getResourceManager().getResourceAsStream("itemcolors.xml")) {
         rootNode = XmlParser.parse(xmlStream);
      } catch (Exception e) {
         logger.log(Level.WARNING, "Could not load item colors xml due to " + e);
         return;
      }
      for (XmlNode item : rootNode.getChildren()) {
         XmlNode colorNode = item.getChildren().get(0);
         float r = Float.parseFloat(colorNode.getChildren().get(0).getText());
         float g = Float.parseFloat(colorNode.getChildren().get(1).getText());
         float b = Float.parseFloat(colorNode.getChildren().get(2).getText());
         itemColors.put(item.getName(), new Color(r, g, b));
      }
   }

   /**
    * Null for a name with no colour.
    */
   public static Color findItemColor(String itemName) {
      return itemColors.get(itemName);
   }

   public static void reloadItemColors(World world) {
      loadItemColors();
      // The cell renderer refreshes its colours only after the map has been rebuilt.
      world.getCellRenderer().reloadItemColors();
   }
}
