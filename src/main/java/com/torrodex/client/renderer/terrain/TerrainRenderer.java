package com.torrodex.client.renderer.terrain;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.game.World;
import com.torrodex.client.job.Job;
import com.torrodex.client.renderer.WorldRender;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.resources.textures.Texture;

/**
 * Owns the terrain LOD rings and their megatextures. As a Job it draws the terrain into the Queue
 * it is scheduled with.
 */
public final class TerrainRenderer implements Job {
   /** Job drawing the terrain into the shadow map queue. */
   public Job rendererSoftShadows;

   public TerrainRenderer(World world, WorldRender worldRenderer, WurmClientBase progressListener) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public void execute(Object arg) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void tesselate() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void finalizeTesselation() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void setShadowMap(Texture shadowMap) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void renderTerrainTextures(int offscreenSize) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * @param force whether to wait for pending texture jobs
    */
   public void finalizeTerrainTextures(boolean force) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Replaces the placeholder textures of the queued terrain primitives by the finished
    * megatextures.
    */
   public void patchTerrainPrimitiveTextures(Queue queue) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void refresh() {
      throw new UnsupportedOperationException("not written yet");
   }

   public boolean isCavesVisible() {
      throw new UnsupportedOperationException("not written yet");
   }
}
