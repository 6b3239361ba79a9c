package com.torrodex.client.renderer.cell;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.structures.StructureData;

import java.util.Iterator;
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
      dumpRenderables(cellRenderer, staticRenderables);
      dumpRenderables(cellRenderer, staticAnimatedRenderables);
      dumpRenderables(cellRenderer, mobileRenderables);
      dumpRenderables(cellRenderer, renderablesToAdd);
      dumpStructures(cellRenderer, staticStructures);
      dumpStructures(cellRenderer, mobileStructures);
      dumpStructures(cellRenderer, structuresToAdd);
   }

   private void dumpRenderables(CellRenderer cellRenderer, List<CellRenderable> renderables) {
      for (Iterator<CellRenderable> it = renderables.iterator(); it.hasNext(); ) {
         CellRenderable renderable = it.next();
         Cell cell = cellRenderer.findCell(renderable.getXPos(), renderable.getYPos(), renderable.getLayer());
         if (cell != this) {
            it.remove();
            cell.addRenderable(renderable);
         }
      }
   }

   private void dumpStructures(CellRenderer cellRenderer, List<StructureData> structures) {
      for (Iterator<StructureData> it = structures.iterator(); it.hasNext(); ) {
         StructureData structure = it.next();
         Cell cell = cellRenderer.findCell(structure.getXPos(), structure.getYPos(), structure.getLayer());
         if (cell != this) {
            it.remove();
            cell.addStructure(structure);
         }
      }
   }

   /**
    * Applies the removals queued by CellRenderer.doCleanup.
    */
   void doCleanup() {
      for (CellRenderable renderable : renderablesToRemove) {
         staticRenderables.remove(renderable);
         staticAnimatedRenderables.remove(renderable);
         mobileRenderables.remove(renderable);
      }
      renderablesToRemove.clear();
      for (StructureData structure : structuresToRemove) {
         staticStructures.remove(structure);
         mobileStructures.remove(structure);
      }
      structuresToRemove.clear();
   }

   @Override
   boolean updateTrees() {
      return false;
   }
}
