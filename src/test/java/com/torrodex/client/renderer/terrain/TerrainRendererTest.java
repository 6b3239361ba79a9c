/*
 * Builds one world shared by all tests. A GL window is opened, a WurmClientBase is allocated
 * without running its constructor and given only a server connection, a cell renderer is attached,
 * and a 64 x 64 strip of near terrain is laid around the player; a TerrainRenderer is then created
 * over it. The tests follow the terrain's per-frame order: tesselate and finalizeTesselation, a
 * frustum update, execute into a Queue, and for a full frame also the megatexture render, finalize
 * and texture patch before the Pipeline is flushed. Other tests cover tile property and item
 * colour lookups, tree models versus billboards by distance, and separate cloud texture matrices
 * for the sky and its reflection.
 */
package com.torrodex.client.renderer.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrodex.client.GLWindow;
import com.torrodex.client.WurmClientBase;
import com.torrodex.client.comm.ServerConnectionListenerClass;
import com.torrodex.client.comm.SimpleServerConnectionClass;
import com.torrodex.client.game.PlayerPosition;
import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.ItemColorsXml;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.BackBuffer;
import com.torrodex.client.renderer.backend.Backend;
import com.torrodex.client.renderer.backend.Pipeline;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.WaterTextureQueue;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.cell.CellRenderer;
import com.torrodex.client.renderer.cell.SurfaceCell;
import com.torrodex.client.renderer.model.ModelResourceLoader;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.renderer.model.wom.WOMDataLoader;
import com.torrodex.client.renderer.terrain.sky.SkyRenderer;
import com.torrodex.math.Transform;
import com.torrodex.mesh.Tiles;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sun.misc.Unsafe;

class TerrainRendererTest {
   private static World world;
   private static TerrainRenderer terrain;

   @BeforeAll
   static void worldWithTerrain() throws Exception {
      GLWindow.open();
      Options.renderDistant.set(false);
      // A client holding only its (unconnected) server connection, which the terrain asks isDev.
      Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
      unsafeField.setAccessible(true);
      // allocateInstance creates the object without running any constructor, so every field keeps
      // its default value except the connection set through reflection below.
      WurmClientBase client = (WurmClientBase) ((Unsafe) unsafeField.get(null)).allocateInstance(WurmClientBase.class);
      world = new World(client);
      Field connection = WurmClientBase.class.getDeclaredField("serverConnection");
      connection.setAccessible(true);
      // The listener is given the same world, so anything it handles lands in the world under
      // test.
      connection.set(client, new SimpleServerConnectionClass(new ServerConnectionListenerClass(null, world)));
      CellRenderable.init(world);
      world.setCellRenderer(new CellRenderer(world));
      // 64 x 64 grass tiles around tile (128, 128), rising towards the east, rock in one corner,
      // oaks on tiles (130, 126) and (100, 126).
      int[][] tiles = new int[64][64];
      // Each tile packs its type id into the top eight bits and a height of (10 + x) * 10 into the
      // low bits, so the ground rises 10 per column: column 0 is 100 and column 63 is 730. Columns
      // and rows 0 to 7 are rock, and the oaks sit at column indices 4 and 34 of row 30.
      for (int x = 0; x < 64; x++) {
         for (int y = 0; y < 64; y++) {
            Tiles.Tile type = x < 8 && y < 8 ? Tiles.Tile.TILE_ROCK : Tiles.Tile.TILE_GRASS;
            type = y == 30 && (x == 4 || x == 34) ? Tiles.Tile.TILE_TREE_OAK : type;
            tiles[x][y] = (type.id & 0xFF) << 24 | (10 + x) * 10;
         }
      }
      // The strip starts at tile (96, 96), so index (4, 30) is tile (100, 126), index (34, 30) is
      // tile (130, 126), and tile 128 = 96 + 32 sits in the middle.
      world.getNearTerrainBuffer().tileStrip((short) 96, (short) 96, (short) 64, (short) 64, tiles, new short[64][64], null);
      PlayerPosition pos = world.getPlayer().getPos();
      // 128 * 4 + 2 = 514 puts the player in the middle of tile 128, with tiles four units wide.
      pos.setX(128 * 4 + 2);
      pos.setY(128 * 4 + 2);
      pos.setH(45.0f);
      pos.moveFast();
      // The renderer is created only after the player position is set.
      terrain = new TerrainRenderer(world, null, null);
   }

   @Test
   void stripsTesselateIntoNestedLodRingsWhoseStripsCoverTheGround() {
      // Both tesselation steps are repeated in each test that draws, rather than relying on state
      // left behind by another test.
      terrain.tesselate();
      terrain.finalizeTesselation();
      Matrix projection = new Matrix().perspectiveProjection(1.0f, 90.0f, 0.2f, 8000.0f);
      Matrix view = lookDown(200.0f);
      // Frustum.mainFrustum is static; it is updated before execute so that culling uses this
      // camera, 200 units above the player.
      Frustum.mainFrustum.updateFrustum(projection, view);
      Queue queue = new Queue(512, false);
      queue.setFrustum(Frustum.mainFrustum);
      terrain.execute(queue);

      // Up to eight near rings of four quadrants each in view; the centre ring is whole, the outer
      // rings leave their centre open for the ring inside.
      assertTrue(queue.getQueueCount() > 8 && queue.getQueueCount() <= 32);
      Primitive inner = queue.getQueue()[0];
      Primitive outer = queue.getQueue()[queue.getQueueCount() - 1];
      assertEquals(Primitive.Type.TRIANGLESTRIP, inner.type);
      // 32 steps: a whole quadrant strip is 16 rows of 17 columns, joined by degenerate pairs.
      assertEquals(16 * 17 * 2 + 15 * 2 - 2, inner.num);
      assertTrue(outer.num < inner.num, "the outer ring leaves its centre to the inner ring");
      assertFalse(terrain.isCavesVisible());
   }

   @Test
   void oneFrameDrawsTheTerrainMegatextureOverTheClearColour() {
      terrain.tesselate();
      terrain.finalizeTesselation();
      // The aspect ratio comes from the window size because this frame is actually drawn and read
      // back.
      Matrix projection = new Matrix().perspectiveProjection(GLWindow.WIDTH / (float) GLWindow.HEIGHT, 90.0f, 0.2f, 8000.0f);
      Matrix view = lookDown(60.0f);
      Frustum.mainFrustum.updateFrustum(projection, view);
      Frustum.reflectionFrustum.updateFrustum(projection, view);
      Frustum.mainFrustum.surfaceVisible = true;

      Backend.beginFrame();
      TerrainTexture.swapBuffers();
      // The megatexture is rendered for this frame before execute queues the terrain.
      terrain.renderTerrainTextures(64);
      Pipeline pipeline = new Pipeline(new BackBuffer());
      pipeline.setViewport(0, 0, GLWindow.WIDTH, GLWindow.HEIGHT);
      pipeline.clear(true, true, Color.BLACK, 1.0f);
      Queue queue = new Queue(512, false);
      pipeline.addQueue(10, queue);
      queue.setProjectionMatrix(projection);
      queue.setViewMatrix(view);
      queue.setFrustum(Frustum.mainFrustum);
      queue.setNoFog();
      terrain.execute(queue);
      terrain.finalizeTerrainTextures(true);
      // At execute time the first primitive still holds a placeholder texture;
      // patchTerrainPrimitiveTextures replaces it after finalizeTerrainTextures, and only then may
      // the pipeline flush.
      Primitive first = queue.getQueue()[0];
      Object placeholder = first.texture[0];
      terrain.patchTerrainPrimitiveTextures(queue);
      assertNotSame(placeholder, first.texture[0]);
      assertTrue(pipeline.flush());
      Backend.endFrame();

      // The clear colour is black, so any non-zero sum at the centre pixel means terrain was drawn
      // there.
      assertNotEquals(0, sum(GLWindow.readPixel(GLWindow.WIDTH / 2, GLWindow.HEIGHT / 2)));
   }

   @Test
   void tilePropertiesFallBackToTheParentNameAndItemColoursComeByName() {
      TilePropertiesXml.TileProperties rock = TilePropertiesXml.findTile("img.texture.terrain.rock");
      assertEquals(0.4f, rock.specularRange);
      // "rock.winter" has no entry of its own, so findTile falls back to the parent name "rock",
      // and an unknown name gets 0.0.
      assertEquals(rock.specularRange, TilePropertiesXml.findTile("img.texture.terrain.rock.winter").specularRange);
      assertEquals(0.1f, TilePropertiesXml.findTile("img.texture.terrain.grass").specularRange);
      assertEquals(0.0f, TilePropertiesXml.findTile("unknown").specularRange);

      Color leather = ItemColorsXml.findItemColor("model.armour.leather.jacket");
      assertEquals(0.55f, leather.r);
      assertEquals(0.25f, leather.b);
      assertEquals(null, ItemColorsXml.findItemColor("model.nothing"));
   }

   @Test
   void treesStandAsModelsNearThePlayerAndAsBillboardsFacingHimFartherOut() throws Exception {
      // Models load on the WOMDataLoader's thread; the loop below polls for the oak for up to 500
      // x 10 ms = 5 s, calling synch between sleeps, and then carries on whether or not the model
      // is loaded.
      WOMDataLoader.getInstance().start();
      CellRenderer cells = world.getCellRenderer();
      cells.updatePos();
      // Tile (130, 126) is two tiles from the player's tile 128 on each axis, while (100, 126) is
      // 28 tiles away, which puts the two oaks on either side of the model/billboard switch.
      SurfaceCell near = (SurfaceCell) cells.findCellFromTile(130, 126, 0);
      SurfaceCell far = (SurfaceCell) cells.findCellFromTile(100, 126, 0);
      near.refresh();
      far.refresh();
      ModelResourceWrapper oak = ModelResourceLoader.getModel("model.tree.oak");
      for (int i = 0; i < 500 && !oak.isLoaded(); i++) {
         Thread.sleep(10);
         WOMDataLoader.getInstance().synch();
      }
      Frustum.mainFrustum.updateFrustum(new Matrix().perspectiveProjection(1.0f, 90.0f, 0.2f, 8000.0f), lookDown(200.0f));
      // Both renderTrees calls add to this same queue, so the counts are cumulative: 1 after the
      // near oak and 2 after the far one.
      Queue queue = new Queue(16, false);
      queue.setFrustum(Frustum.mainFrustum);

      near.renderTrees(queue, Frustum.mainFrustum, false);
      assertEquals(1, queue.getQueueCount(), "the near oak is its model, one box");
      far.renderTrees(queue, Frustum.mainFrustum, false);
      assertEquals(2, queue.getQueueCount(), "the far oak is a billboard");
      // The first triangle's front (counter-clockwise) face turns to the player; vertices are 12
      // floats starting with the position (x, h, y).
      FloatBuffer v = queue.getQueue()[1].vertex.getSystemBuffer();
      float[] a = {v.get(12) - v.get(0), v.get(13) - v.get(1), v.get(14) - v.get(2)};
      float[] b = {v.get(24) - v.get(0), v.get(25) - v.get(1), v.get(26) - v.get(2)};
      // These are the x and y components of the cross product of the two edges from vertex 0.
      // Height is left out, so only the horizontal facing is tested.
      float normalX = a[1] * b[2] - a[2] * b[1];
      float normalY = a[0] * b[1] - a[1] * b[0];
      // The dot product with the horizontal vector from vertex 0 to the player is positive only if
      // the face turns toward the player.
      assertTrue(normalX * (world.getPlayerPosX() - v.get(0)) + normalY * (world.getPlayerPosY() - v.get(2)) > 0);
   }

   @Test
   void theSkyAndItsReflectionDrawTheCloudsWithTextureMatricesOfTheirOwn() {
      // The main sky job and the reflection's sky job run at the same time.
      SkyRenderer sky = new SkyRenderer(world);
      sky.init();
      world.getWeather().setCloudiness(1.0f);
      Queue main = new Queue(64, false);
      Queue reflection = new WaterTextureQueue(64, true, false);
      sky.execute(main);
      // Both jobs run on the same SkyRenderer, one into a plain Queue and one into a
      // WaterTextureQueue.
      sky.execute(reflection);

      // The clouds come last.
      Matrix mainClouds = main.getQueue()[main.getQueueCount() - 1].texturematrix;
      Matrix reflectionClouds = reflection.getQueue()[reflection.getQueueCount() - 1].texturematrix;
      assertNotNull(mainClouds);
      // If both queues held one shared Matrix, whichever job ran last would set the cloud
      // transform for both.
      assertNotSame(mainClouds, reflectionClouds);
   }

   /**
    * The sum is zero only for a black pixel.
    */
   private static int sum(int[] rgb) {
      return rgb[0] + rgb[1] + rgb[2];
   }

   /** Camera above the player looking straight down, positions relative to render origin 0. */
   private static Matrix lookDown(float height) {
      Transform t = new Transform();
      t.translation.set(0.0f, 0.0f, 0.0f);
      // A rotation of 90 degrees about the first axis turns the view to look straight down.
      Matrix rot = new Matrix().fromTranslationRotation(0.0f, 0.0f, 0.0f, (float) Math.toRadians(90.0), 0.0f, 0.0f);
      // Moves the world so that the camera stands at (514, 45 + height, 514), above the player's
      // height of 45.
      Matrix trans = new Matrix().fromTranslationRotation(-(128 * 4 + 2), -(45.0f + height), -(128 * 4 + 2), 0.0f, 0.0f, 0.0f);
      return Matrix.mult(rot, trans, new Matrix());
   }
}
