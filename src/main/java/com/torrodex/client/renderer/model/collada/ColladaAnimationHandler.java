package com.torrodex.client.renderer.model.collada;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.renderer.model.collada.animation.ColladaAnimation;
import com.torrodex.client.renderer.model.collada.animation.ForwardKinematics;
import com.torrodex.client.renderer.model.collada.importer.ColladaModel;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Poses the skeletons of the queued renderables from their current animations and skins their
 * meshes. The poses of a frame are worked out on one worker thread between tickAnimations and
 * finalizeAnimations.
 */
public final class ColladaAnimationHandler {
   private static final Logger logger = Logger.getLogger(ColladaAnimationHandler.class.getName());
   private static final ColladaAnimationHandler INSTANCE = new ColladaAnimationHandler();
   /** Adds (true) and removals (false) in the order they were asked for. */
   private final ConcurrentLinkedQueue<Object[]> changes = new ConcurrentLinkedQueue<>();
   private final Set<CellRenderable> animated = new LinkedHashSet<>();
   private ExecutorService worker;
   private Future<?> pending;

   private ColladaAnimationHandler() {
   }

   public static ColladaAnimationHandler getInstance() {
      return INSTANCE;
   }

   /** Queues a renderable to be animated from the next tick on. */
   public void addToSynchQue(CellRenderable renderable) {
      changes.add(new Object[] {renderable, Boolean.TRUE});
   }

   /** Queues a renderable to be taken out of the animated set. */
   public void addToRemoveSynchQue(CellRenderable renderable) {
      changes.add(new Object[] {renderable, Boolean.FALSE});
   }

   /** Advances the animations of the frame: starts posing every animated renderable. */
   public synchronized void tickAnimations() {
      finalizeAnimations();
      for (Object[] change; (change = changes.poll()) != null; ) {
         if ((Boolean) change[1]) {
            animated.add((CellRenderable) change[0]);
         } else {
            animated.remove(change[0]);
         }
      }
      final World world = CellRenderable.world;
      if (world == null || animated.isEmpty()) {
         return;
      }
      final List<CellRenderable> batch = new ArrayList<>(animated);
      if (worker == null) {
         worker = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "Animation");
            thread.setDaemon(true);
            return thread;
         });
      }
      pending = worker.submit(() -> {
         for (CellRenderable renderable : batch) {
            pose(world.getForwardKinematics(), renderable);
         }
      });
   }

   /**
    * Poses the skeleton of the renderable's model from the animation added last to the model
    * (the idle one when nothing else plays) and skins its meshes.
    */
   static void pose(ForwardKinematics kinematics, CellRenderable renderable) {
      ModelResourceWrapper wrapper = renderable.getModelWrapper();
      if (wrapper == null || !(wrapper.getModelData() instanceof ColladaModelData)) {
         return;
      }
      ColladaModelData data = (ColladaModelData) wrapper.getModelData();
      ColladaModel model = data.getModel();
      ColladaAnimation animation = null;
      for (ColladaAnimation current : model.getCurrentAnimations()) {
         animation = current;
      }
      if (animation == null) {
         animation = model.getColladaAnimation("idle");
      }
      if (animation != null && model.getRootJointName() != null && animation.getLength() > 0) {
         kinematics.calculateForwardKinematics(animation.getAnimationTime() * animation.getLength(), animation, false, false, false);
         kinematics.updateBoneTransformations(model, model.getJoint(model.getRootJointName()), null, false);
         data.calculateSkins(TriangleMesh.LODLevel.NONE);
      }
      data.setShouldBeRendered(true);
   }

   /** Waits until the poses of the frame are done, before they are rendered. */
   public void finalizeAnimations() {
      Future<?> task;
      synchronized (this) {
         task = pending;
         pending = null;
      }
      if (task == null) {
         return;
      }
      try {
         task.get();
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      } catch (ExecutionException e) {
         logger.log(Level.WARNING, "Posing failed", e.getCause());
      }
   }

   /** Drops every queued renderable. */
   public synchronized void clearToUpdateQueue() {
      finalizeAnimations();
      changes.clear();
      animated.clear();
   }

   public synchronized void shutdown() {
      finalizeAnimations();
      if (worker != null) {
         worker.shutdownNow();
         worker = null;
      }
   }
}
