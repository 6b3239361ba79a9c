/*
 * Sends server creature messages through ServerConnectionListenerClass into a CellRenderer, using
 * a fresh World for each test. Setup opens the shared window, starts the WOM loader, lays flat
 * grass under tiles 8 to 23 by 0 to 7 and creates the listener with a null first argument. The
 * helpers add a creature or player and then poll the loader's synch until its model is loaded. The
 * tests then move, mount, repaint and delete creatures, checking their cells, positions, colours
 * and GL textures.
 */
package com.torrodex.client.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrodex.client.GLWindow;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.cell.CellRenderer;
import com.torrodex.client.renderer.cell.CreatureCellRenderable;
import com.torrodex.client.renderer.cell.MountOffsets;
import com.torrodex.client.renderer.cell.PlayerCellRenderable;
import com.torrodex.client.renderer.cell.PlayerTexture;
import com.torrodex.client.renderer.gui.HeadsUpDisplay;
import com.torrodex.client.renderer.model.collada.ColladaModelData;
import com.torrodex.client.renderer.model.collada.animation.Joint;
import com.torrodex.client.renderer.model.collada.importer.ColladaModel;
import com.torrodex.client.renderer.model.collada.math.Matrix4f;
import com.torrodex.client.renderer.model.wom.WOMDataLoader;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.mesh.Tiles;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;

/**
 * Creatures the server adds, moves, mounts and removes, through the listener into the cell
 * renderer, with the placeholder model loaded the way the client's loop finishes it.
 */
class CreatureCellTest {
   private World world;
   private CellRenderer cells;
   private ServerConnectionListenerClass listener;

   @BeforeEach
   void world() throws Exception {
      GLWindow.open();
      // The loader is started before any creature is added; the add helpers later call its synch
      // on this thread to finish loads.
      WOMDataLoader.getInstance().start();
      world = new World(null);
      world.setHud(new HeadsUpDisplay(world, null));
      cells = new CellRenderer(world);
      world.setCellRenderer(cells);
      cells.updatePos();
      // Flat ground under tiles 8..23 x 0..7, so the creatures there may be placed.
      int[][] tiles = new int[16][8];
      for (int[] column : tiles) {
         // Each tile puts the grass id, masked to an unsigned byte, in the top 8 bits and 50 in
         // the low bits; every tile gets the same value, so the ground is level.
         Arrays.fill(column, (Tiles.Tile.TILE_GRASS.id & 0xFF) << 24 | 50);
      }
      // The strip starts at tile (8, 0) and is 16 by 8 tiles, matching both arrays.
      world.getNearTerrainBuffer().tileStrip((short) 8, (short) 0, (short) 16, (short) 8, tiles, new short[16][8], null);
      listener = new ServerConnectionListenerClass(null, world);
   }

   private CreatureCellRenderable add(long id, float x) throws InterruptedException {
      // Every creature is a horse placed at (x, 10) at height 5.
      listener.addTheCreature(id, "model.creature.horse", "horse", "", (byte) 0, x, 10.0f, 5.0f, 0.0f, (byte) 0, false, (byte) 0, false, -1,
            (byte) 0, (byte) 0, (byte) 0, -10L, (byte) 0);
      CreatureCellRenderable creature = listener.getCreatures().get(id);
      // Polls up to 500 times at 10 ms each, about five seconds, and the assertion below fails if
      // the model never loads.
      for (int i = 0; i < 500 && !creature.getModelWrapper().isLoaded(); i++) {
         Thread.sleep(10);
         WOMDataLoader.getInstance().synch();
      }
      assertTrue(creature.getModelWrapper().isLoaded());
      return creature;
   }

   /** The client's game ticks: the world ticks the cells and the creatures in them. */
   private void ticks() {
      // Thirty world ticks are enough for the moves here to finish, as the position checks show.
      for (int tick = 0; tick < 30; tick++) {
         world.tick();
      }
   }

   @Test
   void creatureIsAddedMovedAcrossACellBorderAndRemoved() throws Exception {
      CreatureCellRenderable horse = add(7L, 62.0f);
      // At 62 m the horse is still in the cell before the border at 64.
      assertSame(cells.findCell(62.0f, 10.0f, 0), horse.getCell());

      // 40 tenths east takes it over the border at 64 m into the next cell.
      listener.moveCreature(7L, (byte) 40, (byte) 0, 5.0f, (byte) 0);
      ticks();
      // 62 plus 40 tenths of a metre gives 66.
      assertEquals(66.0f, horse.getXPos(), 1e-3);
      assertSame(cells.findCell(66.0f, 10.0f, 0), horse.getCell());
      // Comparing with the old cell proves the horse changed cells, not just position.
      assertNotSame(cells.findCell(62.0f, 10.0f, 0), horse.getCell());

      listener.deleteCreature(7L);
      // Deleting must both take the horse out of its cell and drop it from the listener's map.
      assertNull(horse.getCell());
      assertNull(listener.getCreatures().get(7L));
   }

   @Test
   void riderSitsOnTheCarriersMountNullAndMovesWithIt() throws Exception {
      CreatureCellRenderable horse = add(7L, 40.0f);
      // A passenger id with a low byte of 0 rides on a mount null; others are hitched.
      CreatureCellRenderable rider = add(0x100L, 50.0f);
      // The carrier's model gets the null for place 1.
      ColladaModel model = ((ColladaModelData) horse.getModelWrapper().getModelData()).getModel();
      Joint mount = new Joint("NullMount1");
      Matrix4f bind = new Matrix4f();
      // The translation column (m03, m13, m23) holds the offset (0.25, 1.5, -0.5) that the mount
      // offsets are expected to read.
      bind.m03 = 0.25f;
      bind.m13 = 1.5f;
      bind.m23 = -0.5f;
      mount.setBindMatrix(bind);
      mount.setOriginalBindMatrix(new Matrix4f(bind));
      model.addJoint(mount);
      // Listing the joint id lets the mount lookup find the null by name.
      model.setJointIds(new String[] {"NullMount1"});

      // Place 1 on carrier 7 selects the joint named NullMount1.
      listener.attachCreature(0x100L, 7L, 3.0f, 3.0f, 0.0f, (byte) 1);
      MountOffsets offsets = rider.getMountOffset();
      assertTrue(offsets.hasCarrierCreatureMountJoint());
      assertEquals("NullMount1", offsets.getMountPlace());
      assertEquals(0.25f, offsets.getMountOffsetX(), 1e-6);
      // The m13 value becomes the height offset and m23 becomes the Y offset, so the axes are
      // swapped relative to the matrix rows.
      assertEquals(1.5f, offsets.getMountOffsetH(), 1e-6);
      assertEquals(-0.5f, offsets.getMountOffsetY(), 1e-6);

      // 40 plus 20 tenths gives 42.
      listener.moveCreature(7L, (byte) 20, (byte) 0, 5.0f, (byte) 0);
      ticks();
      assertEquals(42.0f, horse.getXPos(), 1e-3);
      // The rider's position must follow the carrier after the ticks, with no move of its own.
      assertEquals(horse.getXPos(), rider.getXPos(), 1e-3);
      assertEquals(horse.getYPos(), rider.getYPos(), 1e-3);
   }

   /**
    * A player the server adds at x 40, with the viewer at viewerX, once its low-detail (256) texture
    * is built.
    */
   private PlayerCellRenderable addPlayer(float viewerX) throws Exception {
      listener.addTheCreature(8L, "model.creature.humanoid.human.player", "Visitor", "", (byte) 0, 40.0f, 10.0f, 5.0f, 0.0f, (byte) 0, false,
            (byte) 1, true, 7, (byte) 0, (byte) 0, (byte) 0, -10L, (byte) 0);
      PlayerCellRenderable player = (PlayerCellRenderable) listener.getCreatures().get(8L);
      // The viewer is placed at the player's y and height, so only the x distance differs between
      // tests.
      world.getPlayer().getPos().setX(viewerX);
      world.getPlayer().getPos().setY(10.0f);
      world.getPlayer().getPos().setH(player.getHPos());
      world.getPlayer().getPos().moveFast();
      for (int i = 0; i < 500 && !player.getModelWrapper().isLoaded(); i++) {
         Thread.sleep(10);
         WOMDataLoader.getInstance().synch();
      }
      // Models are baked only where their properties say so, as a player model's do; the placeholder's do not.
      ((ColladaModelData) player.getModelWrapper().getModelData()).getModel().setCantBeBaked(false);
      // Polls with world ticks until the low-detail body texture exists, up to about five seconds.
      for (int i = 0; i < 500 && lowDetail(player).getBodyTexture() == null; i++) {
         Thread.sleep(10);
         world.tick();
      }
      return player;
   }

   private static PlayerTexture lowDetail(PlayerCellRenderable player) throws Exception {
      // The low-detail texture is kept in a private field, so it is read by reflection.
      Field field = PlayerCellRenderable.class.getDeclaredField("playersTexture256");
      field.setAccessible(true);
      return (PlayerTexture) field.get(player);
   }

   @Test
   void playerRemovedNearTheViewerDeletesItsLowDetailTextureToo() throws Exception {
      // The viewer is 1 m from the player at x 40.
      int id = lowDetail(addPlayer(41.0f)).getBodyTexture().getId();
      assertTrue(GL11.glIsTexture(id));
      listener.deleteCreature(8L);
      // Deleting the player must also free the low-detail texture's GL name.
      assertFalse(GL11.glIsTexture(id));
   }

   @Test
   void farPlayerWithANewFaceIsDrawnWithLiveTextures() throws Exception {
      // The viewer stands 20 m from the player.
      PlayerCellRenderable player = addPlayer(60.0f);
      Texture old = lowDetail(player).getBodyTexture();
      listener.setNewFace(8L, 17L);
      // Waits until the new face has replaced the body texture object.
      for (int i = 0; i < 500 && lowDetail(player).getBodyTexture() == old; i++) {
         Thread.sleep(10);
         world.tick();
      }
      // One more tick runs after the swap before the baked textures are checked.
      world.tick();
      for (Texture texture : ((ColladaModelData) player.getModelWrapper().getModelData()).getBakedMeshTextures()) {
         // Every baked mesh texture must still be a live GL texture.
         assertTrue(GL11.glIsTexture(texture.getId()));
      }
   }

   @Test
   void corpseOfACreatureTheClientDoesNotKnowIsAddedAtOnce() throws Exception {
      // Creature 99 was never added, so corpse 100 has to be placed at once.
      listener.playDeadThenReplaceWithCorpse(99L, 100L, "model.corpse.horse", "corpse", "", (byte) 0, 40.0f, 10.0f, 5.0f, 0.0f, (byte) 0, "",
            (short) 0, 1.0f, 0);
      // Corpses are kept in the listener's private ground item map, keyed by their id.
      Field groundItems = ServerConnectionListenerClass.class.getDeclaredField("groundItems");
      groundItems.setAccessible(true);
      CellRenderable corpse = (CellRenderable) ((Map<?, ?>) groundItems.get(listener)).get(100L);
      assertSame(cells.findCell(40.0f, 10.0f, 0), corpse.getCell());
   }

   @Test
   void creaturePaintedPureBlueRendersBlue() throws Exception {
      CreatureCellRenderable horse = add(7L, 62.0f);
      // The paint is red 0, green 0, blue 1, alpha 1.
      listener.repaint(7L, 0.0f, 0.0f, 1.0f, 1.0f, 0);
      ticks();
      // The render colour is read after prepareRender.
      cells.prepareRender();
      // The render colour lightens a paint by 0.11: pure blue gives 0.11, 0.11, 1.11 (white gives 0.9 grey).
      Color color = horse.getRenderColor();
      assertEquals(0.11f, color.r, 1e-6f);
      // 1 plus the 0.11 lightening gives 1.11.
      assertEquals(1.11f, color.b, 1e-6f);
   }
}
