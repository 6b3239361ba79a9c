package com.torrodex.client.renderer.cell;

import java.util.Map;

/**
 * Reads the armour definitions.
 */
public final class ArmorXmlParser {

   /**
    * Returns every armour entry keyed by item name, kingdom suffix and gender, e.g.
    * "helm_jenn_male" or "baseSkin_default_female".
    */
   public static Map<String, ArmorMeshData> parse() {
      throw new UnsupportedOperationException("not written yet");
   }
}
