/*
 * Feeds structure updates into ServerConnectionListenerClass the way server messages would, over a
 * world that has a cell renderer. It checks that a bridge part is placed in the cell of its tile
 * and in the collision manager, that removing it takes it out of both, and that a MineDoorData
 * registers itself by tile until remove() is called. The world has to be built in this order:
 * window, World, CellRenderable.init, then the cell renderer, and only after that the listener.
 */
package com.torrodex.client.renderer.structures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrodex.client.GLWindow;
import com.torrodex.client.comm.ServerConnectionListenerClass;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.cell.CellRenderer;
import com.torrodex.shared.constants.BridgeConstants;

import org.junit.jupiter.api.Test;

class StructuresTest {
   @Test
   void bridgePartsAndMineDoorsGoIntoCellsCollisionAndTheDoorRegistry() throws Exception {
      GLWindow.open();
      // The world has no client, so only the client-free parts of it are used here.
      World world = new World(null);
      CellRenderable.init(world);
      world.setCellRenderer(new CellRenderer(world));
      ServerConnectionListenerClass listener = new ServerConnectionListenerClass(null, world);

      listener.addBridge(7L, "Long bridge", (short) 20, (short) 20, (byte) 0);
      BridgeData bridge = (BridgeData) listener.getStructures().get(7L);
      // The part is placed on tile (20, 21) of bridge 7. The height argument 50 comes back from
      // getHPos as 5.0, a tenth of the value sent.
      listener.addBridgePart(7L, 20, 21, (short) 50, BridgeConstants.BridgeType.values()[0], BridgeConstants.BridgeMaterial.values()[0],
            BridgeConstants.BridgeState.COMPLETED, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
      assertEquals(1, bridge.getBridgeParts().size());
      BridgePartData part = bridge.getBridgeParts().values().iterator().next();
      assertSame(world.getCellRenderer().findCellFromTile(20, 21, 0), part.getCell());
      assertEquals(5.0f, part.getHPos());
      // Registered in collision: removing it reports that it was there.
      assertTrue(world.getCollisionManager().removeStructure(part));
      world.getCollisionManager().addStructure(part);

      bridge.removeBridgePart(20, 21, (short) 50, (byte) 0);
      assertTrue(bridge.getBridgeParts().isEmpty());
      assertEquals(null, part.getCell());
      // removeBridgePart also took the part out of collision and cleared its cell, so a second
      // removal finds nothing.
      assertFalse(world.getCollisionManager().removeStructure(part));

      // The door is registered through MineDoorData's static lookup as soon as it is constructed,
      // so it stays visible to later code in the same JVM until remove() runs.
      MineDoorData door = new MineDoorData(9L, 30, 31, (byte) 1);
      assertSame(door, MineDoorData.getDoor(30, 31));
      door.setOpen(true);
      assertEquals("Mine door (open)", door.getHoverName());
      door.remove();
      assertFalse(MineDoorData.doorExists(30, 31));
   }
}
