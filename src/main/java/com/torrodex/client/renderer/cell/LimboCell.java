package com.torrodex.client.renderer.cell;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.structures.StructureData;

import java.util.List;

/**
 * Holds renderables and structures that lie outside the current cell window, until the window
 * moves over them again (dump) or a cleanup drops the far ones. It is never drawn and has no trees.
 */
public final class LimboCell extends Cell {

   LimboCell(World world) {
      super(world, 0, false);
   }

   void addAllRenderables(List<CellRenderable> renderables) {
      for (CellRenderable renderable : renderables) {
         addRenderable(renderable);
      }
   }

   void addAllStructures(List<StructureData> structures) {
      for (StructureData structure : structures) {
         addStructure(structure);
      }
   }

   /**
    * Hands every renderable and structure that now falls inside the window back to the renderer.
    */
   void dump(CellRenderer cellRenderer) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Applies the removals queued by CellRenderer.doCleanup.
    */
   void doCleanup() {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   boolean updateTrees() {
      return false;
   }
}
