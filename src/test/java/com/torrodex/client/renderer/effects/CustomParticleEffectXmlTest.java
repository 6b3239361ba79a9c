package com.torrodex.client.renderer.effects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrodex.client.GLWindow;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * particle.xml in the internal pack, read into the effect infos the projectiles, spawn effects and
 * the dev console look up by name.
 */
class CustomParticleEffectXmlTest {

   @Test
   void everyEffectTheCodeNamesIsReadWithItsSettings() throws Exception {
      GLWindow.open();
      CustomParticleEffectXml.reloadParticlesFile();
      Map<String, CustomParticleEffectInfo> effects = CustomParticleEffectXml.getCustomParticleList();
      for (String name : List.of("spawneffect", "spawneffect2", "spawneffectshort", "iceBolt1", "iceTail1", "acidBolt1", "acidTail1",
            "fireBolt1", "fireTail1", "fireTail2", "lightningBolt1", "lightningTail1")) {
         assertTrue(effects.containsKey(name), name);
      }
      CustomParticleEffectInfo smoke = effects.get("fireTail2");
      assertEquals("img.sprite.smoke", smoke.getTextureName());
      assertEquals(30, smoke.getTotalParticles());
      assertEquals(0.05f, smoke.getTimeToAddparticles());
      assertEquals(-1.0f, smoke.getEndTime());
      assertEquals(0, smoke.getBlendMode());
      assertTrue(smoke.isSunLight() && smoke.getFullTexture());
      // Without timed changes in the file, the start and end values become keyframes at 0 and at
      // the longest life.
      CustomParticleEffectInfo.TimedColorChange end = smoke.getColorChanges().get(1);
      assertEquals(1.0f, end.getTime());
      assertEquals(0.5f, end.getR());
      assertEquals(0.0f, end.getA());
      assertEquals(0.4f, smoke.getSizeChanges().get(0).getMaxSize());
   }
}
