/*
 * Loads armour definitions from one XML resource into a map of ArmorMeshData, one entry per keyed
 * child of the root. Each entry's children are read in document order into parallel lists, so the
 * n-th mesh place goes with the n-th mesh name, and the n-th texture place with its name and alpha
 * flag. Unknown child elements are ignored, and each call to parse reads the resource anew.
 */
package com.torrodex.client.renderer.cell;

import com.torrodex.client.WurmClientBase;
import com.torrodex.shared.xml.XmlNode;
import com.torrodex.shared.xml.XmlParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the armour definitions from the resource "armor.xml":
 * <pre>
 * &lt;armor&gt;
 *   &lt;entry&gt;
 *     &lt;key&gt;helm_jenn_male&lt;/key&gt;
 *     &lt;mesh&gt;&lt;place&gt;helmet&lt;/place&gt;&lt;name&gt;helmetJenn&lt;/name&gt;&lt;/mesh&gt;            (any number)
 *     &lt;texture&gt;&lt;place&gt;torso&lt;/place&gt;&lt;name&gt;a.png&lt;/name&gt;&lt;alpha&gt;true&lt;/alpha&gt;&lt;/texture&gt; (any number)
 *     &lt;flag1&gt;true&lt;/flag1&gt; &lt;flag2&gt;false&lt;/flag2&gt; &lt;flag3&gt;false&lt;/flag3&gt;                 (optional)
 *   &lt;/entry&gt;
 * &lt;/armor&gt;
 * </pre>
 */
public final class ArmorXmlParser {
   private static final Logger logger = Logger.getLogger(ArmorXmlParser.class.getName());

   private ArmorXmlParser() {
   }

   /**
    * Returns every armour entry keyed by item name, kingdom suffix and gender, e.g.
    * "helm_jenn_male" or "baseSkin_default_female". An unreadable file gives an empty map.
    */
   public static Map<String, ArmorMeshData> parse() {
      // Returned as is on failure, so a caller gets an empty map rather than an exception.
      Map<String, ArmorMeshData> result = new HashMap<>();
      XmlNode root;
      // The stream is closed by try-with-resources whether parsing succeeds or not; any exception
      // thrown while opening or parsing is logged as a warning.
      try (InputStream in = WurmClientBase.getResourceManager().getResourceAsStream("armor.xml")) {
         root = XmlParser.parse(in);
      } catch (Exception e) {
         logger.log(Level.WARNING, "Could not read the armour definitions", e);
         return result;
      }
      for (XmlNode entry : root.getChildren()) {
         List<String> meshPlaces = new ArrayList<>();
         List<String> meshNames = new ArrayList<>();
         List<String> texturePlaces = new ArrayList<>();
         List<String> textureNames = new ArrayList<>();
         List<Boolean> alpha = new ArrayList<>();
         String key = null;
         // Each flag stays false when its element is absent.
         boolean[] flags = new boolean[3];
         for (XmlNode child : entry.getChildren()) {
            switch (child.getName()) {
               case "key":
                  // A repeated key element overwrites the earlier one, so the last one wins.
                  key = child.getText().trim();
                  break;
               case "mesh":
                  // A missing place or name child adds null, which keeps the lists aligned by
                  // index.
                  meshPlaces.add(text(child, "place"));
                  meshNames.add(text(child, "name"));
                  break;
               case "texture":
                  texturePlaces.add(text(child, "place"));
                  textureNames.add(text(child, "name"));
                  // Boolean.parseBoolean gives false for null or for any text other than "true"
                  // (ignoring case), so a missing alpha element means no alpha.
                  alpha.add(Boolean.parseBoolean(text(child, "alpha")));
                  break;
               case "flag1":
                  flags[0] = Boolean.parseBoolean(child.getText().trim());
                  break;
               case "flag2":
                  flags[1] = Boolean.parseBoolean(child.getText().trim());
                  break;
               case "flag3":
                  flags[2] = Boolean.parseBoolean(child.getText().trim());
                  break;
               default:
                  break;
            }
         }
         // Entries without a key are read and then dropped; an entry whose key repeats replaces
         // the earlier entry in the map.
         if (key == null) {
            continue;
         }
         // Unboxed into the primitive array that ArmorMeshData takes.
         boolean[] hasAlpha = new boolean[alpha.size()];
         for (int i = 0; i < hasAlpha.length; i++) {
            hasAlpha[i] = alpha.get(i);
         }
         result.put(key, new ArmorMeshData(meshPlaces.toArray(new String[0]), meshNames.toArray(new String[0]),
               texturePlaces.toArray(new String[0]), textureNames.toArray(new String[0]), hasAlpha, flags[0], flags[1], flags[2]));
      }
      return result;
   }

   /**
    * Trimmed text of the first child with that name, or null when there is none.
    */
   private static String text(XmlNode node, String childName) {
      XmlNode child = node.getFirst(childName);
      return child == null ? null : child.getText().trim();
   }
}
