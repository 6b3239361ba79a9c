/*
 * Feeds server effect messages through ServerConnectionListenerClass into the world's EffectRender
 * and checks which effects are live over time. One world and listener are shared by all tests.
 * Before each test, both the renderer and its private effects list are cleared. The helpers list
 * live effects by simple class name, tick the effect and particle renderers together, and look for
 * an effect among light manager 0's sources by identity. Timed effects must end after enough
 * ticks, untimed ones must stay until removed or until a reconnect, and their lights must leave
 * with them.
 */
package com.torrodex.client.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrodex.client.GLWindow;
import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.WorldRender;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.effects.CatapultProjectile;
import com.torrodex.client.renderer.effects.Effect;
import com.torrodex.client.renderer.effects.EffectRender;
import com.torrodex.client.renderer.gui.HeadsUpDisplay;
import com.torrodex.client.renderer.gui.TargetWindow;
import com.torrodex.client.renderer.light.LightReference;
import com.torrodex.client.sound.SoundEngine;
import com.torrodex.math.Vector3f;
import com.torrodex.mesh.Tiles;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The server's effect messages through the listener's handlers into the effect renderer: each
 * type shows an effect that ends on its own or when the server removes it.
 */
class EffectHandlersTest {
   private static World world;
   private static ServerConnectionListenerClass listener;

   @BeforeAll
   static void open() throws Exception {
      GLWindow.open();
      // The sound option is set before the engine is created below, so the engine is built from
      // choice 0.
      Options.soundEngine.set(0);
      world = new World(null);
      world.setSoundEngine(SoundEngine.createSoundEngine());
      // The renderer is later reached through world.getWorldRenderer(), so building it is enough
      // to attach it to the world.
      new WorldRender(world, null);
      listener = new ServerConnectionListenerClass(null, world);
   }

   @BeforeEach
   void clear() {
      world.getWorldRenderer().getEffectRenderer().clear();
      // The list is the renderer's own, so clearing it removes any effect a previous test left
      // behind.
      effects().clear();
   }

   @SuppressWarnings("unchecked")
   private static List<Effect> effects() {
      try {
         Field field = EffectRender.class.getDeclaredField("effects");
         field.setAccessible(true);
         return (List<Effect>) field.get(world.getWorldRenderer().getEffectRenderer());
      } catch (ReflectiveOperationException e) {
         // A reflection failure becomes a test failure.
         throw new AssertionError(e);
      }
   }

   private static List<String> live() {
      List<String> names = new ArrayList<>();
      for (Effect effect : effects()) {
         names.add(effect.getClass().getSimpleName());
      }
      return names;
   }

   private static void tick(int ticks) {
      for (int i = 0; i < ticks; i++) {
         world.getWorldRenderer().getEffectRenderer().tick();
         // Particles are ticked too, because particle effects end only once their particles have
         // died.
         world.getWorldRenderer().getParticleRenderer().tick();
      }
   }

   private static boolean isLight(Object effect) {
      for (LightReference reference : world.getLightManager(0).getLightSources()) {
         // Null slots are skipped, and the comparison is by identity with the effect object
         // itself.
         if (reference != null && reference.source == effect) {
            return true;
         }
      }
      return false;
   }

   @Test
   void timedEffectsEndOnTheirOwnAndTakeTheirLightsAlong() {
      // The type codes and arguments are as the server sends them; the test relies only on the
      // effect classes they produce and on their lifetimes.
      listener.addEffect(1, (short) 26, 100, 100, 0, 0, "", -1, 0);
      listener.addEffect(2, (short) 5, 100, 100, 0, 0, "", -1, 0);
      listener.addComplexEffect(3, 0, (short) 10, 100, 100, 0, 0, 2, 1, 0, (byte) 0, (byte) 1);
      listener.addComplexEffect(4, 0, (short) 11, 100, 100, 0, 0, 2, 1, 0, (byte) 0, (byte) 1);
      listener.addComplexEffect(5, 0, (short) 12, 100, 100, 0, 0, 2, 1, 0, (byte) 0, (byte) 2);
      listener.addComplexEffect(6, 0, (short) 13, 100, 100, 0, 0, 2, 1, 0, (byte) 0, (byte) 3);
      listener.addComplexEffect(7, 0, (short) 14, 100, 100, 0, 0, 2, 3, 2, (byte) 0, (byte) 4);
      listener.addComplexEffect(8, 0, (short) 15, 100, 100, 0, 0, 2, 3, 0, (byte) 0, (byte) 5);
      listener.addComplexEffect(9, 0, (short) 18, 100, 100, 0, 0, 2, 1, 0, (byte) 0, (byte) 0);
      listener.addEffect(10, (short) 16, 100, 100, 0, 0, "", -1, 0);
      for (byte type : new byte[] { 5, 6, 8, 9, 10, 11 }) {
         // Each type is attached to id -1, the same id used for the player later in this class.
         listener.attachEffect(-1, type, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
      }
      // The stream's get throws if no MeteorEffect was made, which fails the test.
      Object meteor = effects().stream().filter(e -> e.getClass().getSimpleName().equals("MeteorEffect")).findFirst().get();
      assertTrue(isLight(meteor));

      tick(2);
      assertFalse(live().contains("ProjectileLandEffect"), "the landing puff is one tick");
      // After 62 ticks in all, the three short effects have ended and the longer ones are still
      // live.
      tick(60);
      assertFalse(live().contains("Heal"));
      assertFalse(live().contains("Smite"));
      assertFalse(live().contains("ScornOfLibila"));
      assertTrue(live().containsAll(List.of("IceRing", "FireEffect", "MeteorEffect", "PlateauEffect", "VolcanoEruptEffect",
            "IndentationEffect", "RavineEffect", "IslandEffect", "DoomEffect", "GlobalWarningEffect")), live().toString());
      // The beams: 11 of the indentation, the ravine's and the warnings of plateau, volcano,
      // indentation and island (the others show at night only).
      Queue queue = new Queue(16, false);
      queue.setFrustum(new Frustum(false, true, false));
      world.getWorldRenderer().getEffectRenderer().execute(queue);
      // The queue must hold at least as many draws as the 16 beams counted above.
      assertTrue(queue.getQueueCount() >= 16, "beams drawn: " + queue.getQueueCount());
      // After 1562 ticks only the three longest effects remain.
      tick(1500);
      assertTrue(live().containsAll(List.of("MeteorEffect", "GlobalWarningEffect", "VolcanoEruptEffect")), live().toString());
      // After 3162 ticks nothing remains, and the meteor's light must be gone as well.
      tick(1600);
      assertEquals(List.of(), live());
      assertFalse(isLight(meteor));
   }

   @Test
   void untimedEffectsStayUntilTheServerRemovesThem() {
      listener.addEffect(1, (short) 0, 100, 100, 0, 0, "campfire", -1, 0);
      listener.addEffect(2, (short) 2, 100, 100, 0, 0, "", -1, 0);
      listener.addEffect(3, (short) 4, 100, 100, 0, 0, "", -1, 0);
      listener.addEffect(4, (short) 27, 100, 100, 0, 0, "iceTail1", -1, 0);
      byte[] tileTypes = { 35, 36, 37, 38, 51, 53 };
      for (int i = 0; i < tileTypes.length; i++) {
         // Tile effects go on tiles x 20 to 25 at y 20, one for each tile type.
         listener.addTileEffect(20 + i, 20, 0, tileTypes[i], true, 0, 0);
      }
      tick(100);
      assertEquals(List.of("FireEffect", "LightBeamEffect", "XmasLightsEffect", "CustomParticleEffect", "FirePillarEffect", "IcePillar",
            "FungusTrap", "Tentacles", "TextureGroundEffect", "TextureGroundEffect"), live());
      // The fifth and sixth tile effects put temporary lava and snow on tiles 24 and 25.
      assertEquals(Tiles.Tile.TILE_LAVA, world.getNearTerrainBuffer().getTempTileType(24, 20));
      assertEquals(Tiles.Tile.TILE_SNOW, world.getNearTerrainBuffer().getTempTileType(25, 20));
      Object fire = effects().get(0);
      // Indexes 0 and 4 hold the FireEffect and the FirePillarEffect from the list just checked.
      Object pillar = effects().get(4);
      assertTrue(isLight(fire) && isLight(pillar));

      for (long id = 1; id <= 4; id++) {
         listener.removeEffect(id);
      }
      for (int i = 0; i < tileTypes.length; i++) {
         listener.removeTileEffect(20 + i, 20, 0);
      }
      // One tick is enough for all the removals to take effect.
      tick(1);
      assertEquals(List.of(), live());
      // Removing a tile effect must also clear the tile's temporary type.
      assertFalse(world.getNearTerrainBuffer().hasTempType(24, 20));
      assertFalse(world.getNearTerrainBuffer().hasTempType(25, 20));
      assertFalse(isLight(fire) || isLight(pillar));
   }

   @Test
   void reconnectTakesTheOldSessionsEffectsAndTheirLightsAway() throws Exception {
      // The HUD's part of a reconnect clears the target window, which its init would build.
      HeadsUpDisplay hud = new HeadsUpDisplay(world, null);
      TargetWindow target = new TargetWindow();
      target.createRenderer();
      Field targetWindow = HeadsUpDisplay.class.getDeclaredField("targetWindow");
      targetWindow.setAccessible(true);
      // The window is set by reflection because reconnect clears it, and this HUD was never
      // initialised.
      targetWindow.set(hud, target);
      world.setHud(hud);
      listener.addEffect(1, (short) 0, 100, 100, 0, 0, "campfire", -1, 0);
      Object fire = effects().get(0);

      listener.reconnect();
      assertEquals(List.of(), live());
      assertFalse(isLight(fire));
   }

   @Test
   void transparencyAlphaIsReadAsAnUnsignedByte() {
      // Alpha 200 arrives as the signed byte -56, so only an unsigned read gives 200 / 255, about
      // 0.784.
      listener.attachEffect(-1, (byte) 2, (byte) 200, (byte) 0, (byte) 0, (byte) 0);
      assertEquals(200 / 255f, world.getPlayer().getPlayerBody().getTransparencyAlpha(), 1e-6f);
      // The effect is unattached because the shared world's player carries into later tests.
      listener.unattachEffect(-1, (byte) 2);
   }

   @Test
   void projectilesFlyFromStartToEndInTheirTime() {
      // 30 metres in 1.5 seconds (the time in air is in milliseconds): 36 ticks, or 33 for an
      // arrow, whose arc over 20 metres flies 7% faster.
      listener.addProjectile(1, (byte) 1, "model.arrow.hunting", "arrow", (byte) 0, 100, 100, 0, 0, (byte) 0, 130, 100, 0, 0, 0, 1500, 1500);
      listener.addProjectile(2, (byte) 7, "", "fire bolt", (byte) 0, 100, 100, 0, 0, (byte) 0, 130, 100, 0, 0, 0, 1500, 1500);
      listener.addProjectile(3, (byte) 3, "model.resource.boulder", "boulder", (byte) 0, 100, 100, 0, 0, (byte) 0, 130, 100, 0, 0, 0, 1500, 1500);
      // The fire bolt adds three particle effects alongside its projectile effect.
      assertEquals(List.of("ArrowProjectile", "CustomParticleEffect", "CustomParticleEffect", "CustomParticleEffect",
            "ParticleProjectileEffect", "LavaBoulderProjectile"), live());
      // 30 ticks is short of both 33 and 36, so all three projectiles are still flying.
      tick(30);
      assertTrue(live().containsAll(List.of("ArrowProjectile", "ParticleProjectileEffect", "LavaBoulderProjectile")), live().toString());
      // At 40 ticks both the arrow and the particle projectile are past their arrival.
      tick(10);
      assertFalse(live().contains("ArrowProjectile"));
      assertFalse(live().contains("ParticleProjectileEffect"));
      // The bolt's particle effects stop spawning on arrival and end when their particles have died.
      tick(60);
      assertFalse(live().contains("CustomParticleEffect"), live().toString());
   }

   @Test
   void ballisticProjectileStartsAtItsStartingYAndHeight() throws Exception {
      // The ballistic start holds x, y, height.
      listener.addNewProjectile(1, (byte) 2, "model.resource.boulder", "boulder", (byte) 0, new Vector3f(100, 120, 5), new Vector3f(24, 0, 10),
            new Vector3f(130, 120, 5), 0, (byte) 0);
      // The boulder's model is in a private field, so it is read by reflection.
      Field field = CatapultProjectile.class.getDeclaredField("model");
      field.setAccessible(true);
      CellRenderable model = (CellRenderable) field.get(effects().get(0));
      // The start vector (100, 120, 5) gives a y of 120 and a height of 5.
      assertEquals(120f, model.getYPos(), 1e-6f);
      assertEquals(5f, model.getHPos(), 1e-6f);
   }
}
