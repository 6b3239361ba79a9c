/*
 * Places an item through WorldRender, using a real GL window, a world holding a terrain strip and
 * a server connection to a loopback socket that the test reads. The world gets a WurmClientBase
 * allocated without running its constructor, and the connection is given to it by reflection.
 * After a cancelled placement, the test starts another one and draws one frame of terrain so the
 * place position can be found from what was drawn. It then turns the ghost with the wheel, renders
 * it, clicks, and decodes the place command the socket received.
 */
package com.torrodex.client.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrodex.client.GLWindow;
import com.torrodex.client.WurmClientBase;
import com.torrodex.client.WurmEventHandler;
import com.torrodex.client.comm.ServerConnectionListenerClass;
import com.torrodex.client.comm.SimpleServerConnectionClass;
import com.torrodex.client.game.PlayerPosition;
import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.backend.BackBuffer;
import com.torrodex.client.renderer.backend.Backend;
import com.torrodex.client.renderer.backend.Pipeline;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.model.ModelResourceLoader;
import com.torrodex.client.renderer.model.wom.WOMDataLoader;
import com.torrodex.client.renderer.terrain.TerrainRenderer;
import com.torrodex.client.renderer.terrain.TerrainTexture;
import com.torrodex.client.sound.SoundEngine;
import com.torrodex.mesh.Tiles;
import com.torrodex.shared.constants.ProtoConstants;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import sun.misc.Unsafe;

/** Placing an item: the ghost follows the pointer onto the terrain, a left click sends the place. */
class ItemPlacerTest {
   @Test
   void theGhostStandsOnTheTerrainUnderThePointerAndAClickSendsThePlace() throws Exception {
      GLWindow.open();
      Options.renderDistant.set(false);
      Options.soundEngine.set(0);
      Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
      unsafeField.setAccessible(true);
      // allocateInstance makes a client without running any constructor, and its serverConnection
      // field is filled in by reflection below.
      WurmClientBase client = (WurmClientBase) ((Unsafe) unsafeField.get(null)).allocateInstance(WurmClientBase.class);
      World world = new World(client);
      world.setSoundEngine(SoundEngine.createSoundEngine());
      SimpleServerConnectionClass connection = new SimpleServerConnectionClass(new ServerConnectionListenerClass(null, world));
      Field connectionField = WurmClientBase.class.getDeclaredField("serverConnection");
      connectionField.setAccessible(true);
      connectionField.set(client, connection);
      // Ground rising towards the east around tile (128, 128), the player above it.
      int[][] tiles = new int[64][64];
      for (int x = 0; x < 64; x++) {
         for (int y = 0; y < 64; y++) {
            // Each tile is grass with no data and a height of (10 + x) * 10 tenths. Index 32,
            // which is tile 128, stands at 42.0, and the ground rises by one per tile eastwards.
            tiles[x][y] = (Tiles.Tile.TILE_GRASS.id & 0xFF) << 24 | (10 + x) * 10;
         }
      }
      world.getNearTerrainBuffer().tileStrip((short) 96, (short) 96, (short) 64, (short) 64, tiles, new short[64][64], null);
      PlayerPosition pos = world.getPlayer().getPos();
      pos.setX(128 * 4 + 2);
      pos.setY(128 * 4 + 2);
      // This is 2.5 above the ground under the player: 514 / 4 = 128.5, halfway between tiles at
      // 42.0 and 43.0.
      pos.setH(45.0f);
      pos.moveFast();
      WorldRender renderer = new WorldRender(world, null);
      ItemPlacer placer = renderer.getItemPlacer();

      // Port 0 lets the system pick a free port, and a backlog of 1 covers the single connection.
      try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
         connection.disconnectAndConnectTo("127.0.0.1", server.getLocalPort());
         try (Socket socket = server.accept()) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // With no placement started, the placer declines the press.
            assertFalse(placer.mousePressed(1, 1, WurmEventHandler.LEFT_BUTTON, 1), "no placing, the press goes on");

            // Cancelled by another button: nothing is sent.
            renderer.startPlacingItem(7L, "log", "model.resource.log", (byte) 14, 1.0f, (byte) 0);
            // Any button other than the left one cancels the placement and consumes the press.
            assertTrue(placer.mousePressed(1, 1, WurmEventHandler.RIGHT_BUTTON, 1));
            assertFalse(placer.isActive());

            renderer.startPlacingItem(7L, "log", "model.resource.log", (byte) 14, 1.0f, (byte) 0);
            // Draws first, so the frame holds the terrain's depth for updatePlacePosition to read.
            drawTerrain(renderer.getTerrainRenderer());
            // The pointer left of the centre: the ghost goes where the world's depth puts it.
            renderer.xMouse = GLWindow.WIDTH / 4;
            renderer.yMouse = GLWindow.HEIGHT / 2;
            // updatePlacePosition is private, so it is called by reflection with the full window
            // size.
            Method update = WorldRender.class.getDeclaredMethod("updatePlacePosition", int.class, int.class);
            update.setAccessible(true);
            update.invoke(renderer, GLWindow.WIDTH, GLWindow.HEIGHT);
            // Ends the frame begun in drawTerrain.
            Backend.endFrame();
            // One wheel step turns the ghost, which is why the rotation sent below is 15.
            placer.mouseWheeled(0, 0, 1);
            // The ghost is drawn, though nothing poses its (placeholder, animated) model.
            WOMDataLoader.getInstance().start();
            // Polls up to 500 times with 10 ms between tries, calling synch on each pass, until
            // the model is loaded.
            for (int i = 0; i < 500 && !ModelResourceLoader.getModel("model.resource.log").isLoaded(); i++) {
               Thread.sleep(10);
               WOMDataLoader.getInstance().synch();
            }
            // The ghost draws into a fresh queue, and any entry in it shows that the ghost was
            // rendered.
            Queue ghost = new Queue(16, false);
            placer.render(ghost);
            assertTrue(ghost.getQueueCount() > 0);
            assertTrue(placer.mousePressed(1, 1, WurmEventHandler.LEFT_BUTTON, 1));
            assertFalse(placer.isActive());

            // Skips the int sent ahead of the command byte.
            in.readInt();
            assertEquals(ProtoConstants.CMD_PLACE_ITEM, in.readByte());
            assertEquals(7L, in.readLong());
            assertEquals(-1L, in.readLong(), "nothing picked under the pointer");
            // Next come the x, y and h of the placement, followed by the rotation.
            float x = in.readFloat();
            float y = in.readFloat();
            float h = in.readFloat();
            // With the pointer a quarter of the way across the screen, the place lands more than
            // ten units west of the player's 514. It sits on the player's row within one unit and
            // on the terrain within 0.5.
            assertTrue(x < 128 * 4 + 2 - 10, "left of the player: " + x);
            assertEquals(128 * 4 + 2, y, 1.0f);
            assertEquals(world.getNearTerrainBuffer().getInterpolatedHeight(x, y), h, 0.5f);
            assertEquals(15.0f, in.readFloat(), "turned by the wheel");
         }
      }
   }

   /** One frame of terrain seen from 60 above the player, looking down. */
   private static void drawTerrain(TerrainRenderer terrain) {
      // finalizeTesselation waits for the tessellation job to report before the terrain is drawn.
      terrain.tesselate();
      terrain.finalizeTesselation();
      // The aspect comes from the window size, with a 90-degree field of view, a near plane of 0.2
      // and a far plane of 8000.
      Matrix projection = new Matrix().perspectiveProjection(GLWindow.WIDTH / (float) GLWindow.HEIGHT, 90.0f, 0.2f, 8000.0f);
      // A 90-degree rotation about the first axis turns the view to look down.
      Matrix rot = new Matrix().fromTranslationRotation(0.0f, 0.0f, 0.0f, (float) Math.toRadians(90.0), 0.0f, 0.0f);
      // Shifts the world by minus the camera position, with height second: 514, 45 + 60 = 105,
      // 514.
      Matrix trans = new Matrix().fromTranslationRotation(-(128 * 4 + 2), -(45.0f + 60.0f), -(128 * 4 + 2), 0.0f, 0.0f, 0.0f);
      Matrix view = Matrix.mult(rot, trans, new Matrix());
      Frustum.mainFrustum.updateFrustum(projection, view);
      // Both frustums get the same matrices.
      Frustum.reflectionFrustum.updateFrustum(projection, view);
      Frustum.mainFrustum.surfaceVisible = true;
      Backend.beginFrame();
      TerrainTexture.swapBuffers();
      terrain.renderTerrainTextures(64);
      Pipeline pipeline = new Pipeline(new BackBuffer());
      pipeline.setViewport(0, 0, GLWindow.WIDTH, GLWindow.HEIGHT);
      pipeline.clear(true, true, Color.BLACK, 1.0f);
      // A single queue takes the terrain draw, and pipeline.flush submits it at the end.
      Queue queue = new Queue(512, false);
      pipeline.addQueue(10, queue);
      queue.setProjectionMatrix(projection);
      queue.setViewMatrix(view);
      queue.setFrustum(Frustum.mainFrustum);
      queue.setNoFog();
      terrain.execute(queue);
      terrain.finalizeTerrainTextures(true);
      terrain.patchTerrainPrimitiveTextures(queue);
      pipeline.flush();
   }
}
