package com.torrodex.client.renderer.model.collada;

import com.torrodex.client.renderer.cell.CellRenderable;

/**
 * Poses the skeletons of the queued renderables from their current animations and skins their
 * meshes.
 */
public final class ColladaAnimationHandler {
   private static final ColladaAnimationHandler INSTANCE = new ColladaAnimationHandler();

   private ColladaAnimationHandler() {
   }

   public static ColladaAnimationHandler getInstance() {
      return INSTANCE;
   }

   /** Queues a renderable to be animated from the next tick on. */
   public void addToSynchQue(CellRenderable renderable) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Queues a renderable to be taken out of the animated set. */
   public void addToRemoveSynchQue(CellRenderable renderable) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Advances the animations of the frame. */
   public void tickAnimations() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Waits until the poses of the frame are done, before they are rendered. */
   public void finalizeAnimations() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Drops every queued renderable. */
   public void clearToUpdateQueue() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void shutdown() {
      throw new UnsupportedOperationException("not written yet");
   }
}
