/*
 * Parses the armour definitions and checks two entries by key: a male leather helmet with one mesh
 * place and one mesh name, and a female base skin with no meshes but one texture place without
 * alpha.
 */
package com.torrodex.client.renderer.cell;

import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ArmorXmlParserTest {
   @Test
   void armourDefinitionsAreKeyedByItemKingdomAndGender() {
      Map<String, ArmorMeshData> armour = ArmorXmlParser.parse();
      // A key joins the item name, kingdom and gender with underscores.
      ArmorMeshData cap = armour.get("model.armour.helmet.leather_default_male");
      assertArrayEquals(new String[] {"helmet"}, cap.getMeshPlaces());
      assertArrayEquals(new String[] {"leatherCap"}, cap.getMeshNames());
      assertTrue(cap.getBoolean1());
      assertFalse(cap.getBoolean2());
      ArmorMeshData skin = armour.get("baseSkin_default_female");
      assertEquals(0, skin.getMeshPlaces().length);
      assertArrayEquals(new String[] {"torso"}, skin.getTexturePlaces());
      assertArrayEquals(new boolean[] {false}, skin.getTextureHasAlpha());
   }
}
