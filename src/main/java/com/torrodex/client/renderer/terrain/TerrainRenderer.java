package com.torrodex.client.renderer.terrain;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.game.World;
import com.torrodex.client.job.Job;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.WorldRender;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.resources.textures.Texture;

/**
 * Owns the terrain LOD rings and their megatextures. As a Job it draws the terrain into the Queue
 * it is scheduled with.
 *
 * Ring d has steps of 1 << d lod units and STEP_COUNT steps a side, so each ring is twice the size
 * of the one inside it and fills the hole the inner ring leaves. Rings 0 to 7 read the near buffer
 * (ring 7 spans its 256 tiles and meets the distant buffer at its edge); rings 8 to 11 read the
 * distant buffer and exist only when distant terrain is rendered.
 */
public final class TerrainRenderer implements Job {
   private static final int STEP_COUNT = 32;
   private static final int NEAR_LODS = 8;
   private static final int DISTANT_LODS = 4;

   private final TerrainLod[] lods;
   private Texture shadowMap;

   /** Job drawing the terrain into the shadow map queue. */
   public Job rendererSoftShadows = new Job() {
      @Override
      public void execute(Object arg) {
         Queue queue = (Queue) arg;
         for (TerrainLod lod : lods) {
            lod.renderSoftShadows(queue);
         }
      }
   };

   public TerrainRenderer(World world, WorldRender worldRenderer, WurmClientBase progressListener) {
      int count = Options.renderDistant.value() ? NEAR_LODS + DISTANT_LODS : NEAR_LODS;
      this.lods = new TerrainLod[count];
      TerrainLod inner = null;
      for (int detail = 0; detail < count; detail++) {
         // A ring matches its outer neighbour's edge (tesselateUp) when there is one.
         lods[detail] = new TerrainLod(detail, 1 << detail, STEP_COUNT, detail < count - 1, inner != null, inner, world, worldRenderer);
         inner = lods[detail];
         if (progressListener != null) {
            progressListener.updateStartupProgress((detail + 1) / (float) count);
         }
      }
   }

   /**
    * Draws every ring; each ring culls its own quadrants against the queue's frustum.
    */
   @Override
   public void execute(Object arg) {
      if (Options.noTerrainRender.value()) {
         return;
      }
      Queue queue = (Queue) arg;
      for (TerrainLod lod : lods) {
         lod.render(queue, shadowMap);
      }
   }

   public void tesselate() {
      for (TerrainLod lod : lods) {
         lod.scheduleTesselation();
      }
   }

   public void finalizeTesselation() {
      for (TerrainLod lod : lods) {
         lod.finalizeTesselation();
      }
   }

   public void setShadowMap(Texture shadowMap) {
      this.shadowMap = shadowMap;
   }

   /**
    * Queues the visible patches that need redrawing and starts as many texture jobs as may run.
    */
   public void renderTerrainTextures(int offscreenSize) {
      for (TerrainLod lod : lods) {
         lod.updateTerrainTextures(offscreenSize, Frustum.mainFrustum, Frustum.reflectionFrustum);
      }
      TerrainTexture.processPending();
   }

   /**
    * @param force whether to wait for pending texture jobs; with force, patches still waiting
    *           for a slot are also drawn, so none is in flight when the next frame queues patches
    */
   public void finalizeTerrainTextures(boolean force) {
      do {
         for (TerrainLod lod : lods) {
            lod.finalizeTerrainTextures(force);
         }
      } while (force && TerrainTexture.processPending());
   }

   /**
    * Replaces the placeholder textures of the queued terrain primitives by the finished
    * megatextures.
    */
   public void patchTerrainPrimitiveTextures(Queue queue) {
      for (TerrainLod lod : lods) {
         lod.patchTerrainPrimitiveTextures(queue);
      }
   }

   public void refresh() {
      for (TerrainLod lod : lods) {
         lod.refresh();
      }
   }

   /**
    * True when a ring left a cave opening uncovered at its last tesselation.
    */
   public boolean isCavesVisible() {
      for (TerrainLod lod : lods) {
         if (lod.isCavesVisible) {
            return true;
         }
      }
      return false;
   }
}
