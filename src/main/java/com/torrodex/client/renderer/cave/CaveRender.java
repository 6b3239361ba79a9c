package com.torrodex.client.renderer.cave;

import com.torrodex.client.game.World;
import com.torrodex.client.job.Job;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.HitNamesData;
import com.torrodex.client.renderer.PickableUnit;
import com.torrodex.client.renderer.backend.Queue;

/**
 * Renders and picks the cave layer from the cave tiles around the player. As a Job it draws the
 * caves into the Queue it is scheduled with.
 */
public final class CaveRender implements Job {
   public CaveRender(World world) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public void execute(Object arg) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void prepareRender() {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Marks every cave tile for rebuilding.
    */
   public void setAllDirty() {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Quick test whether the surface may be seen from the caves.
    */
   public boolean isTerrainVisible(Frustum frustum) {
      throw new UnsupportedOperationException("not written yet");
   }

   public boolean isTerrainReallyVisible(Frustum frustum) {
      throw new UnsupportedOperationException("not written yet");
   }

   public boolean isCaveReallyVisible(Frustum frustum) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void pick(Queue queue) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Reads x, y and wall side of a cave pick chunk.
    */
   public PickableUnit getPickedWall(HitNamesData hitNames) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Draws the cave geometry into the sky-occlusion map.
    */
   public void renderSkyOcclusion(Queue queue) {
      throw new UnsupportedOperationException("not written yet");
   }
}
