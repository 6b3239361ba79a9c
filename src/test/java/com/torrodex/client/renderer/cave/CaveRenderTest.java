/*
 * Builds a three by three patch of tiles, one open cave tile walled in by rock, in a World's cave
 * buffer, and places the player on it. It then checks what CaveRender queues and how it names
 * picked walls. The world needs CellRenderable.init and a CellRenderer before CaveRender is made,
 * and prepareRender runs after the player has moved. execute then fills a queue under a frustum,
 * and getPickedWall reads hit-name chunks to find the wall under the pointer.
 */
package com.torrodex.client.renderer.cave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrodex.client.GLWindow;
import com.torrodex.client.game.PlayerPosition;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.HitNamesData;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.cell.CellRenderer;
import com.torrodex.mesh.Tiles;

import java.nio.IntBuffer;

import org.junit.jupiter.api.Test;

class CaveRenderTest {
   private static int tile(Tiles.Tile type, int ceilingTenths, int floorTenths) {
      // The type id goes in the top 8 bits, the ceiling value from bit 16 up and the floor in the
      // low 16 bits, masked so a negative floor does not spread its sign bits upwards: a floor of
      // -100 is stored as 0xFF9C.
      return (type.id & 0xFF) << 24 | ceilingTenths << 16 | (floorTenths & 0xFFFF);
   }

   @Test
   void caveTilesBuildWallsFloorAndCeilingAndNameTheWallsPicked() throws Exception {
      GLWindow.open();
      World world = new World(null);
      CellRenderable.init(world);
      world.setCellRenderer(new CellRenderer(world));
      CaveRender caves = new CaveRender(world);
      // Rock around one open cave tile at (10, 10) with a 3 unit high room.
      int[][] tiles = new int[3][3];
      for (int x = 0; x < 3; x++) {
         for (int y = 0; y < 3; y++) {
            // Only the centre cell is cave; the other eight are rock, with the same ceiling and
            // floor values.
            tiles[x][y] = tile(x == 1 && y == 1 ? Tiles.Tile.TILE_CAVE : Tiles.Tile.TILE_ROCK, 30, -100);
         }
      }
      // The strip starts at (9, 9) and is 3 by 3, so its centre cell is tile (10, 10).
      world.getCaveBuffer().tileStrip((short) 9, (short) 9, (short) 3, (short) 3, tiles, null, null);
      PlayerPosition pos = world.getPlayer().getPos();
      // 10 * 4 + 2 = 42 on both axes, a position matched to the cave tile (10, 10).
      pos.setX(10 * 4 + 2);
      pos.setY(10 * 4 + 2);
      pos.moveFast();
      caves.prepareRender();

      // The floor and ceiling (cave texture) and the four walls (rock texture): a segment each.
      Queue queue = new Queue(64, false);
      Frustum frustum = new Frustum(false, false, false);
      // An orthographic box from -1000 to 1000 on each axis with an identity view, so the frustum
      // takes in the whole test patch.
      frustum.updateFrustum(new Matrix().orthoProjection(-1000.0f, 1000.0f, 1000.0f, -1000.0f, -1000.0f, 1000.0f), Matrix.createIdentity());
      queue.setFrustum(frustum);
      caves.execute(queue);
      assertEquals(2, queue.getQueueCount());
      // The num fields of the two entries must add up to at least 12.
      assertTrue(queue.getQueue()[0].num + queue.getQueue()[1].num >= 12);
      assertFalse(caves.isTerrainVisible(frustum));

      // Pick chunks as the colour picker leaves them: [2, x, y, wall side].
      IntBuffer names = IntBuffer.wrap(new int[] { 4, 2, 10, 10, 3, 4, 2, 10, 10, 0, 4, 2, 10, 10, 1, 4, 2, 10, 10, 9 });
      // The second argument matches the number of chunks in the buffer: 4 here and 1 further down.
      HitNamesData hits = new HitNamesData(names, 4);
      String[] expected = { "Rock wall", "Cave floor", "Cave ceiling", "Cave border" };
      for (String name : expected) {
         hits.nextChunk();
         // next consumes the leading 2 of the chunk before getPickedWall reads the rest of it.
         assertEquals(2, hits.next());
         CaveWallPicker picker = (CaveWallPicker) caves.getPickedWall(hits);
         assertEquals(name, picker.getHoverName());
      }
      hits = new HitNamesData(IntBuffer.wrap(new int[] { 4, 2, 10, 10, 3 }), 1);
      hits.nextChunk();
      hits.next();
      CaveWallPicker wall = (CaveWallPicker) caves.getPickedWall(hits);
      // The wall on side 3 of tile (10, 10) reports the id built from (10, 9, -1).
      assertEquals(Tiles.getTileId(10, 9, -1), wall.getId());
      assertTrue(wall.targetMatches(0x1));
      assertFalse(wall.targetMatches(0x2));
   }
}
