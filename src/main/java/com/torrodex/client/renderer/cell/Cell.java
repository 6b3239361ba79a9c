/*
 * Holds everything drawn in one square of the world grid: static, animated and mobile renderables,
 * plus static and mobile structures. It also drives the cell's culling, rendering, shadow,
 * occlusion and picking passes. Additions and removals go through pending lists that tick() drains
 * once items report loaded, so the live lists change only inside tick(). Static structures are
 * baked by MeshBaker into shared meshes, which prepareRender() rebuilds whenever
 * markBakedStructuresDirty() has set the rebuild flag. The cell volume grows to fit its contents
 * and is used for frustum tests, occlusion queries, shadows and picking, while distance limits
 * from Options decide which categories are drawn. reassignTo() moves the cell to new grid
 * coordinates by handing its contents to a LimboCell and clearing it.
 */
package com.torrodex.client.renderer.cell;

import com.torrodex.client.collision.simple.Collideable;
import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.HitNamesData;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.PickableUnit;
import com.torrodex.client.renderer.backend.Query;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.effects.Effect;
import com.torrodex.client.renderer.mesh.Mesh;
import com.torrodex.client.renderer.mesh.MeshBaker;
import com.torrodex.client.renderer.model.AbstractModelData;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.renderer.model.collada.AbstractColladaModelData;
import com.torrodex.client.renderer.model.collada.ColladaAnimationHandler;
import com.torrodex.client.renderer.model.collada.importer.ColladaGeometry;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;
import com.torrodex.client.renderer.structures.BridgeData;
import com.torrodex.client.renderer.structures.BridgePartData;
import com.torrodex.client.renderer.structures.FloorData;
import com.torrodex.client.renderer.structures.HouseData;
import com.torrodex.client.renderer.structures.StructureData;
import com.torrodex.client.renderer.structures.WallData;
import com.torrodex.client.renderer.terrain.weather.SkyOcclusion;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.ColorPicker;
import com.torrodex.client.util.GLHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class Cell {
   private static final Logger logger = Logger.getLogger(Cell.class.getName());
   /**
    * Half the diagonal of a 64 by 64 square: sqrt(8192) is about 90.51, halved to about 45.25,
    * which matches the 64-unit cell spacing used by getXCenter().
    */
   protected static final float CELL_RADIUS = (float)Math.sqrt(8192.0D) / 2.0F;
   protected static final int TILES_PER_CELL = 16;
   protected static final int MAX_SHADOW_DISTANCE = 3;
   /**
    * Category codes pushed as a pick name by pickInternal() and read back by getPickedObject();
    * the two methods must agree on every value.
    */
   private static final int PICK_STATIC_RENDERABLE = 0;
   private static final int PICK_MOBILE_RENDERABLE = 1;
   private static final int PICK_STATIC_STRUCTURE = 2;
   private static final int PICK_MOBILE_STRUCTURE = 3;
   private static final int PICK_ANIMATED_STATIC_RENDERABLE = 4;
   /**
    * Live lists used by the render, shadow and pick passes, filled only from renderablesToAdd once
    * an item is loaded. Animated static items are kept apart so they are picked after animation
    * finalisation and cast shadows in the dynamic pass.
    */
   protected List<CellRenderable> mobileRenderables = new ArrayList();
   protected List<CellRenderable> staticRenderables = new ArrayList();
   protected List<CellRenderable> staticAnimatedRenderables = new ArrayList();
   /**
    * staticStructures are baked into staticStructureMeshes; staticUnmergedStructures are drawn one
    * by one and are emptied on every bake.
    */
   protected List<StructureData> staticStructures = new ArrayList();
   protected List<StructureData> staticUnmergedStructures = new ArrayList();
   protected List<StructureData> mobileStructures = new ArrayList();
   /**
    * Pending queues drained in addAllLoadedRenderables(); additions stay queued until the item is
    * loaded, so they can wait several ticks.
    */
   protected List<CellRenderable> renderablesToAdd = new ArrayList();
   protected List<CellRenderable> renderablesToRemove = new ArrayList();
   protected List<StructureData> structuresToAdd = new ArrayList();
   protected List<StructureData> structuresToRemove = new ArrayList();
   /**
    * Set by markBakedStructuresDirty(); prepareRender() keeps calling the rebuild until a bake
    * clears it.
    */
   private boolean rebuildStaticStructures = false;
   /**
    * Rebuild attempts left that may return early while a structure model is still unloaded; reset
    * to 30 on each dirty mark.
    */
   private int rebuildStructuresWaitForModels = 30;
   private List<Mesh> staticStructureMeshes = new ArrayList();
   /**
    * Set when terrain heights change; tick() then rebuilds the structure volume, no more often
    * than its update delay allows.
    */
   private boolean structureTerrainDirty = false;
   /**
    * Requests that the next tick() regrow the volume and touch the static contents.
    */
   public boolean setCellRenderablesTouchDirty = false;
   protected int xPos;
   protected int yPos;
   protected final World world;
   /**
    * Bounding box of the cell's contents, used for frustum, occlusion, shadow and pick culling;
    * updateVolume() and mobileMoved() grow it.
    */
   protected final Volume volume = new Volume();
   /**
    * Rebuilt from empty by recalcStructuresFromTerrain() and then merged into volume.
    */
   private final Volume structureVolume = new Volume();
   protected boolean isClose;
   /**
    * Grid distance from the viewer, compared against the Options render distances; isClose is
    * passed to each structure before it draws.
    */
   protected int distance;
   /**
    * Ticks left before the next tree and structure-terrain update.
    */
   protected int updateDelay = 0;
   public boolean debugLightManager = false;
   public boolean debugStructureLightManager = false;
   protected final Random random = new Random();
   /**
    * Effects keyed by the packed coordinate computed in setEffect().
    */
   private Map<Integer, Effect> effect = new HashMap();
   private int layer;
   /**
    * One hardware occlusion query per cell; occluded holds the last completed result.
    */
   private Query query = new Query();
   private boolean occluded = false;
   /**
    * Reused for every rain occlusion draw.
    */
   private RenderState skyOcclusionState = new RenderState();

   Cell(World world, int layer) {
      this(world, layer, true);
   }

   Cell(World world, int layer, boolean renderable) {
      this.world = world;
      this.layer = layer;
   }

   public final int getLayer() {
      return this.layer;
   }

   /**
    * Centre in world units: cell xPos 3 gives (3 + 0.5) * 64 = 224.
    */
   public final float getXCenter() {
      return ((float)this.xPos + 0.5F) * 64.0F;
   }

   public final float getYCenter() {
      return ((float)this.yPos + 0.5F) * 64.0F;
   }

   public final int getXPos() {
      return this.xPos;
   }

   public final int getYPos() {
      return this.yPos;
   }

   /**
    * Links the renderable to this cell at once but only queues it; it joins a live list in a later
    * tick() once it is loaded.
    */
   public final void addRenderable(CellRenderable renderable) {
      renderable.setCell(this);
      this.renderablesToAdd.add(renderable);
   }

   /**
    * Applies the pending queues and returns true when any live list changed; tick() calls it only
    * when some queue is non-empty.
    */
   private boolean addAllLoadedRenderables() {
      boolean updatedRenderables = false;
      if (Options.USE_DEV_DEBUG && logger.isLoggable(Level.FINER)) {
         if (this.renderablesToAdd.size() > 0) {
            logger.finer("Waiting for " + this.renderablesToAdd.size() + " renderables...");
         }

         if (this.structuresToAdd.size() > 0) {
            logger.finer("Waiting for " + this.structuresToAdd.size() + " structures...");
         }
      }

      Iterator i;
      CellRenderable renderable;
      // Removals are applied first and regardless of loaded state. Each entry is dropped from all
      // three live lists because its category is not recorded.
      for(i = this.renderablesToRemove.iterator(); i.hasNext(); this.mobileRenderables.remove(renderable)) {
         renderable = (CellRenderable)i.next();
         this.staticAnimatedRenderables.remove(renderable);
         this.staticRenderables.remove(renderable);
      }

      this.renderablesToRemove.clear();
      if (!this.renderablesToAdd.isEmpty()) {
         i = this.renderablesToAdd.iterator();

         while(i.hasNext()) {
            renderable = (CellRenderable)i.next();
            // Unloaded items stay in the queue and are retried on the next tick.
            if (renderable.isLoaded()) {
               if (renderable.isStatic()) {
                  // Static items whose model animates go to the animated list, which is picked
                  // after animation finalisation and casts shadows in the dynamic pass.
                  if (renderable.getModelWrapper().hasAnimation()) {
                     this.staticAnimatedRenderables.add(renderable);
                  } else {
                     this.staticRenderables.add(renderable);
                  }
               } else {
                  this.mobileRenderables.add(renderable);
               }

               updatedRenderables = true;
               i.remove();
            }
         }
      }

      boolean updatedStructures = false;
      if (!this.structuresToAdd.isEmpty()) {
         i = this.structuresToAdd.iterator();

         StructureData structure;
         while(i.hasNext()) {
            structure = (StructureData)i.next();
            // Structures also wait until loaded; a static arrival invalidates the baked meshes it
            // will be merged into.
            if (structure.isLoaded()) {
               updatedStructures = true;
               if (structure.isStatic()) {
                  this.staticStructures.add(structure);
                  this.markBakedStructuresDirty();
               } else {
                  this.mobileStructures.add(structure);
               }

               i.remove();
            }
         }
      }

      // Removals are also deferred until the structure is loaded, and each one forces a re-bake
      // because the structure may be part of the merged meshes.
      if (!this.structuresToRemove.isEmpty()) {
         i = this.structuresToRemove.iterator();

         while(i.hasNext()) {
            StructureData structure = (StructureData)i.next();
            if (structure.isLoaded()) {
               updatedStructures = true;
               this.markBakedStructuresDirty();
               this.staticStructures.remove(structure);
               this.mobileStructures.remove(structure);
               i.remove();
            }
         }
      }

      // Changed structures can change the ground under creatures, so every known creature is told
      // to recompute its height, and the sky occlusion map is marked stale.
      if (updatedStructures) {
         Iterator creatures = this.world.getClient().getConnectionListener().getCreatures().values().iterator();

         while(creatures.hasNext()) {
            CreatureCellRenderable creature = (CreatureCellRenderable)creatures.next();
            creature.setCalcHPos();
         }

         creatures = this.world.getClient().getConnectionListener().getCreatures().values().iterator();

         while(creatures.hasNext()) {
            CreatureCellRenderable creature = (CreatureCellRenderable)creatures.next();
            creature.setCalcHPos();
         }

         SkyOcclusion occlusion = SkyOcclusion.getInstance();
         if (occlusion != null) {
            occlusion.setDirty(true);
         }
      }

      // Any change makes the next tick() regrow the volume and touch the static contents.
      if (updatedRenderables || updatedStructures) {
         this.setCellRenderablesTouchDirty = true;
      }

      return updatedRenderables || updatedStructures;
   }

   /**
    * Cancels a pending add and queues the removal; the cell link is cut at once while the lists
    * change only on the next tick.
    */
   void removeRenderable(CellRenderable renderable) {
      this.renderablesToAdd.remove(renderable);
      this.renderablesToRemove.add(renderable);
      renderable.setCell((Cell)null);
   }

   /**
    * Rebuilds structureVolume from empty over static, mobile and still-pending structures,
    * touching each one along the way, then clears the terrain-dirty flag.
    */
   private void recalcStructuresFromTerrain() {
      if (Options.USE_DEV_DEBUG && logger.isLoggable(Level.FINER)) {
         logger.finer("staticStructures.size: " + this.staticStructures.size());
         logger.finer("mobileStructures.size: " + this.mobileStructures.size());
         logger.finer("structuresToAdd.size: " + this.structuresToAdd.size());
      }

      this.structureVolume.setEmpty();
      int staticStructuresCount = this.staticStructures.size();

      int i;
      StructureData structure;
      for(i = 0; i < staticStructuresCount; ++i) {
         structure = this.staticStructures.get(i);
         structure.touch();
         this.structureVolume.growToFit(structure.getVolume());
      }

      int mobileStructuresCount = this.mobileStructures.size();

      for(i = 0; i < mobileStructuresCount; ++i) {
         structure = this.mobileStructures.get(i);
         structure.touch();
         this.structureVolume.growToFit(structure.getVolume());
      }

      int structuresToAddCount = this.structuresToAdd.size();

      for(i = 0; i < structuresToAddCount; ++i) {
         structure = this.structuresToAdd.get(i);
         structure.touch();
         this.structureVolume.growToFit(structure.getVolume());
      }

      this.structureTerrainDirty = false;
   }

   final boolean isAt(int xTest, int yTest) {
      return this.xPos == xTest && this.yPos == yTest;
   }

   /**
    * The tick() call first sorts any now-loaded pending items into live lists, so limbo receives
    * them with their category. Every list is then handed over, and the cell is emptied by clear(),
    * which also frees the baked meshes.
    */
   void reassignTo(int newX, int newY, LimboCell limbo) {
      this.xPos = newX;
      this.yPos = newY;
      if (Options.USE_DEV_DEBUG && logger.isLoggable(Level.FINER)) {
         logger.finer("staticRenderables.size: " + this.staticRenderables.size());
         logger.finer("staticAnimatedRenderables.size: " + this.staticAnimatedRenderables.size());
         logger.finer("mobileRenderables.size: " + this.mobileRenderables.size());
         logger.finer("renderablesToAdd.size: " + this.renderablesToAdd.size());
         logger.finer("staticStructures.size: " + this.staticStructures.size());
         logger.finer("mobileStructures.size: " + this.mobileStructures.size());
         logger.finer("structuresToAdd.size: " + this.structuresToAdd.size());
      }

      this.tick();
      limbo.addAllRenderables(this.staticRenderables);
      limbo.addAllRenderables(this.staticAnimatedRenderables);
      limbo.addAllRenderables(this.mobileRenderables);
      limbo.addAllRenderables(this.renderablesToAdd);
      limbo.addAllStructures(this.staticStructures);
      limbo.addAllStructures(this.mobileStructures);
      limbo.addAllStructures(this.structuresToAdd);
      this.clear();
   }

   /**
    * Touches only static contents; mobile renderables are touched by terrainUpdated() instead.
    */
   final void touch() {
      Iterator it = this.staticRenderables.iterator();

      while(it.hasNext()) {
         CellRenderable renderable = (CellRenderable)it.next();
         renderable.touch();
      }

      it = this.staticAnimatedRenderables.iterator();

      while(it.hasNext()) {
         CellRenderable renderable = (CellRenderable)it.next();
         renderable.touch();
      }

      it = this.staticStructures.iterator();

      while(it.hasNext()) {
         StructureData structure = (StructureData)it.next();
         structure.touch();
      }

   }

   /**
    * Tests the camera position (player height plus camera offset) against the cell volume;
    * performOcclusionCheck() uses it so the viewer's own cell is never culled.
    */
   public final boolean playerInsideCell() {
      float xPlayer = this.world.getPlayerPosX();
      float hPlayer = this.world.getPlayerPosH() + this.world.getPlayer().getCameraHeightOffSet();
      float yPlayer = this.world.getPlayerPosY();
      return this.volume.containsPoint(xPlayer, hPlayer, yPlayer);
   }

   /**
    * Order matters here. The touch-dirty work uses items sorted in earlier ticks, and the pending
    * queues are drained next. Tree and structure-terrain updates run only when the delay counter
    * reaches zero, after which the counter is reset to 5 to 14 ticks, since nextInt(10) gives 0 to
    * 9.
    */
   public void tick() {
      if (this.setCellRenderablesTouchDirty) {
         this.updateVolume();
         this.touch();
         this.setCellRenderablesTouchDirty = false;
      }

      if (!this.renderablesToAdd.isEmpty() || !this.renderablesToRemove.isEmpty() || !this.structuresToAdd.isEmpty() || !this.structuresToRemove.isEmpty()) {
         this.addAllLoadedRenderables();
      }

      if (this.updateDelay <= 0) {
         this.updateTrees();
         if (this.structureTerrainDirty && this.shouldRenderStructures()) {
            if (Options.USE_DEV_DEBUG && logger.isLoggable(Level.FINER)) {
               logger.finer("Recalculating structures from terrain");
            }

            this.recalcStructuresFromTerrain();
            this.updateDelay = this.random.nextInt(10) + 5;
            this.setCellRenderablesTouchDirty = true;
         }

         this.updateDelay = this.random.nextInt(10) + 5;
      } else {
         --this.updateDelay;
      }

   }

   /**
    * Cave cells always opt out, as does any system without occlusion queries.
    */
   public boolean wantsOcclusionCulling() {
      return GLHelper.isOcclusionQueryAvailable() && !(this instanceof CaveCell) ? true : false;
   }

   /**
    * Reads the earlier query if its result has arrived. Zero samples means nothing was drawn, so
    * the cell counts as occluded, while -1 counts as visible. The pending check is repeated after
    * getResult() because the result may still be unavailable, in which case the previous state is
    * kept. A viewer inside the volume or within 5 units of it always clears the flag.
    */
   public void performOcclusionCheck() {
      if (this.query.isPending()) {
         int samples = this.query.getResult();
         if (!this.query.isPending()) {
            if (samples <= 0 && samples != -1) {
               this.occluded = true;
            } else {
               this.occluded = false;
            }
         }
      }

      if (this.playerInsideCell() || this.volume.getDistance(this.world.getPlayerPosX(), this.world.getPlayerPosH(), this.world.getPlayerPosY()) < 5.0F) {
         this.occluded = false;
      }

   }

   /**
    * Starts a new query only when none is in flight, so each cell has at most one outstanding
    * query.
    */
   public void renderOcclusion(Queue queue) {
      if (this.volume.isVisible(queue.getFrustum()) && !this.query.isPending()) {
         this.volume.renderForOcclusion(queue, this.query, this.world);
      }

   }

   /**
    * Draws only the baked static structure meshes, unlit and with the sky occlusion custom state,
    * passing Color.ZERO and no texture.
    */
   public void renderRainOcclusion(Queue queue) {
      Iterator it = this.staticStructureMeshes.iterator();

      while(it.hasNext()) {
         Mesh mesh = (Mesh)it.next();
         if (mesh.isVisible(queue.getFrustum())) {
            this.skyOcclusionState.nolight = true;
            this.skyOcclusionState.customstate = SkyOcclusion.getInstance().getStructureCustom();
            mesh.render(queue, mesh.getMatrix(), Color.ZERO, (Texture)null, this.skyOcclusionState, ModelRenderMode.RENDER_NORMAL, 0, 0.0F, Mesh.LODLevel.FULLDETAIL);
         }
      }

   }

   /**
    * Occlusion applies only to the main camera frustum, so shadow and other passes still process
    * cells the camera cannot see.
    */
   public boolean isOccluded(Frustum frustum) {
      return this.occluded && this.wantsOcclusionCulling() && frustum == Frustum.mainFrustum;
   }

   /**
    * Prepares each live list except the static structures; those are instead rebaked here when the
    * rebuild flag is set.
    */
   public void prepareRender() {
      Iterator it = this.staticRenderables.iterator();

      while(it.hasNext()) {
         CellRenderable renderable = (CellRenderable)it.next();
         renderable.prepareRender();
      }

      it = this.staticAnimatedRenderables.iterator();

      while(it.hasNext()) {
         CellRenderable renderable = (CellRenderable)it.next();
         renderable.prepareRender();
      }

      it = this.mobileRenderables.iterator();

      while(it.hasNext()) {
         CellRenderable renderable = (CellRenderable)it.next();
         renderable.prepareRender();
      }

      it = this.mobileStructures.iterator();

      while(it.hasNext()) {
         StructureData structure = (StructureData)it.next();
         structure.prepareRender();
      }

      it = this.staticUnmergedStructures.iterator();

      while(it.hasNext()) {
         StructureData structure = (StructureData)it.next();
         structure.prepareRender();
      }

      if (this.rebuildStaticStructures) {
         this.buildStaticStructureMeshes();
      }

   }

   /**
    * Serves both the opaque and the transparent pass. Items are drawn only when their transparency
    * matches the pass, and structures only in the opaque pass. Each item is culled by the cell
    * volume and occlusion first, then by its own frustum test.
    */
   public final void render(Queue queue, Frustum frustum, boolean objects, boolean structures, boolean transparent) {
      if (this.volume.isVisible(frustum) && !this.isOccluded(frustum)) {
         Iterator it;
         CellRenderable renderable;
         if (objects && this.shouldRenderCreaturesAndItems()) {
            it = this.staticRenderables.iterator();

            while(true) {
               while(it.hasNext()) {
                  renderable = (CellRenderable)it.next();
                  // In the transparent pass each static item gets a renderTransparent call before,
                  // and independent of, its own visibility test.
                  if (transparent) {
                     renderable.renderTransparent(queue);
                  }

                  if (renderable.isVisible(frustum) && renderable.isTransparent() == transparent) {
                     renderable.render(queue);
                  }
               }

               it = this.staticAnimatedRenderables.iterator();

               while(it.hasNext()) {
                  renderable = (CellRenderable)it.next();
                  if (renderable.isVisible(frustum) && renderable.isTransparent() == transparent) {
                     renderable.render(queue);
                  }
               }

               it = this.mobileRenderables.iterator();

               while(it.hasNext()) {
                  renderable = (CellRenderable)it.next();
                  if (renderable.isVisible(frustum) && renderable.isTransparent() == transparent) {
                     renderable.render(queue);
                  }
               }
               break;
            }
         }

         // Baked meshes stand in for static structures, so staticStructures are walked here only
         // to draw bridge paving. Unmerged static and mobile structures are drawn one by one with
         // the cell's isClose flag.
         if (!transparent && structures && this.shouldRenderStructures()) {
            it = this.staticStructureMeshes.iterator();

            Mesh mesh;
            while(it.hasNext()) {
               mesh = (Mesh)it.next();
               if (mesh.isVisible(frustum)) {
                  mesh.render(queue);
                  if (this.world.getServerConnection().isDev() && this.debugStructureLightManager) {
                     mesh.getLightManager().renderDebug(queue);
                  }
               }
            }

            it = this.staticUnmergedStructures.iterator();

            StructureData structure;
            while(it.hasNext()) {
               structure = (StructureData)it.next();
               if (structure.isVisible(frustum)) {
                  structure.setClose(this.isClose);
                  structure.render(queue);
                  if (Options.SHOW_BOUNDING_BOXES) {
                     structure.getVolume().renderAABB(queue, true, this.world);
                  }
               }
            }

            it = this.staticStructures.iterator();

            while(it.hasNext()) {
               structure = (StructureData)it.next();
               if (structure.isVisible(frustum) && structure instanceof BridgePartData) {
                  ((BridgePartData)structure).renderPaving(queue);
               }
            }

            it = this.mobileStructures.iterator();

            while(it.hasNext()) {
               structure = (StructureData)it.next();
               if (structure.isVisible(frustum)) {
                  structure.setClose(this.isClose);
                  structure.render(queue);
               }
            }
         }

      }
   }

   /**
    * Variant of render for placement: only renderables that accept placement (canPlaceOn) are
    * drawn, while structures draw the same way as in the opaque pass, minus bridge paving.
    */
   public void renderPlacing(Queue queue, Frustum frustum) {
      if (this.volume.isVisible(frustum) && !this.isOccluded(frustum)) {
         Iterator it;
         if (this.shouldRenderCreaturesAndItems()) {
            it = this.staticRenderables.iterator();

            // The labelled loops walk the static, animated and mobile lists in turn; break label77
            // leaves after the mobile list.
            label77:
            while(true) {
               CellRenderable renderable;
               while(it.hasNext()) {
                  renderable = (CellRenderable)it.next();
                  if (renderable.isVisible(frustum) && renderable.canPlaceOn()) {
                     renderable.renderPlacing(queue);
                  }
               }

               it = this.staticAnimatedRenderables.iterator();

               while(true) {
                  do {
                     if (!it.hasNext()) {
                        it = this.mobileRenderables.iterator();

                        while(it.hasNext()) {
                           renderable = (CellRenderable)it.next();
                           if (renderable.isVisible(frustum) && renderable.canPlaceOn()) {
                              renderable.renderPlacing(queue);
                           }
                        }
                        break label77;
                     }

                     renderable = (CellRenderable)it.next();
                  } while(!renderable.isVisible(frustum));

                  if (renderable.canPlaceOn()) {
                     renderable.renderPlacing(queue);
                  }
               }
            }
         }

         if (this.shouldRenderStructures()) {
            it = this.staticStructureMeshes.iterator();

            StructureData structure;
            while(it.hasNext()) {
               Mesh mesh = (Mesh)it.next();
               if (mesh.isVisible(frustum)) {
                  mesh.render(queue);
                  if (this.world.getServerConnection().isDev() && this.debugStructureLightManager) {
                     mesh.getLightManager().renderDebug(queue);
                  }
               }
            }

            it = this.staticUnmergedStructures.iterator();

            while(it.hasNext()) {
               structure = (StructureData)it.next();
               if (structure.isVisible(frustum)) {
                  structure.setClose(this.isClose);
                  structure.render(queue);
                  if (Options.SHOW_BOUNDING_BOXES) {
                     structure.getVolume().renderAABB(queue, true, this.world);
                  }
               }
            }

            it = this.mobileStructures.iterator();

            while(it.hasNext()) {
               structure = (StructureData)it.next();
               if (structure.isVisible(frustum)) {
                  structure.setClose(this.isClose);
                  structure.render(queue);
               }
            }
         }

      }
   }

   /**
    * Merges every loaded Collada mesh of the static structures into as few meshes as MeshBaker
    * produces. If a model is still missing, the method can return early so a later call can retry.
    */
   private final void buildStaticStructureMeshes() {
      MeshBaker baker = new MeshBaker(this.world);
      List<ModelResourceWrapper> models = new ArrayList();
      List<Matrix> matrix = new ArrayList();
      boolean missingModel = false;
      boolean hadModel = false;
      // Old meshes are freed before anything else, so an early return below leaves the cell
      // without baked meshes until a later attempt completes.
      Iterator it = this.staticStructureMeshes.iterator();

      while(it.hasNext()) {
         Mesh mesh = (Mesh)it.next();
         mesh.free();
      }

      this.staticStructureMeshes.clear();
      it = this.staticStructures.iterator();

      while(it.hasNext()) {
         StructureData structure = (StructureData)it.next();
         models.clear();
         matrix.clear();
         // getModels fills both lists in parallel, one matrix per model; the lists are reused for
         // every structure.
         int num = structure.getModels(models, matrix);
         if (num == 0) {
            continue;
         }

         for(int mod = 0; mod < num; ++mod) {
            ModelResourceWrapper wrapper = models.get(mod);
            AbstractModelData data = wrapper.getModelData();
            if (data == null) {
               missingModel = true;
               // Give the missing models a few more rebuild attempts to load before baking without them
               if (this.rebuildStructuresWaitForModels > 0) {
                  --this.rebuildStructuresWaitForModels;
                  return;
               }
            }

            // Only Collada model data is baked, and only renderable meshes at LODLevel.NONE;
            // bounding, picking and collision meshes are left out. Each mesh is placed with its
            // model's matrix and the texture loaded for its material.
            if (data instanceof AbstractColladaModelData) {
               AbstractColladaModelData modeldata = (AbstractColladaModelData)data;

               for(ColladaGeometry geometry : modeldata.getModel().getGeometryArray()) {
                  for(TriangleMesh mesh : geometry.getTriangleMeshArray()) {
                     if (mesh.shouldRender && mesh.getMeshType() != TriangleMesh.MeshType.BoundingBox && mesh.getMeshType() != TriangleMesh.MeshType.PickingBox && mesh.getMeshType() != TriangleMesh.MeshType.Collision && mesh.lodLevel == TriangleMesh.LODLevel.NONE) {
                        baker.add(mesh, matrix.get(mod), (Texture)modeldata.getLoadedTextures().get(mesh.getColladaMaterial()), mesh.getNormalMap());
                        hadModel = true;
                     }
                  }
               }
            }
         }
      }

      // When nothing bakeable was found, the baker is skipped and the mesh list stays empty.
      if (hadModel) {
         baker.bake(this.staticStructureMeshes);
      }

      this.staticUnmergedStructures.clear();
      // The flag stays set, so prepareRender() tries again on its next call, unless every model
      // was present and at least one mesh was baked, or the cell has no static structures. For
      // example, once the 30 waits are spent, a still-missing model is left out of the bake but
      // keeps the flag set.
      if (!missingModel && hadModel || this.staticStructures.size() == 0) {
         this.rebuildStaticStructures = false;
      }
   }

   /**
    * Marks every renderable and structure as updated, pending ones included. It then recomputes
    * the volume's matrix and rebakes the static structures right away instead of waiting for
    * prepareRender().
    */
   public void refresh() {
      Iterator it = this.staticRenderables.iterator();

      while(it.hasNext()) {
         CellRenderable rend = (CellRenderable)it.next();
         rend.updated();
      }

      it = this.staticAnimatedRenderables.iterator();

      while(it.hasNext()) {
         CellRenderable rend = (CellRenderable)it.next();
         rend.updated();
      }

      it = this.mobileStructures.iterator();

      while(it.hasNext()) {
         CellRenderable rend = (CellRenderable)it.next();
         rend.updated();
      }

      it = this.staticStructures.iterator();

      while(it.hasNext()) {
         CellRenderable rend = (CellRenderable)it.next();
         rend.updated();
      }

      it = this.renderablesToAdd.iterator();

      while(it.hasNext()) {
         CellRenderable rend = (CellRenderable)it.next();
         rend.updated();
      }

      it = this.renderablesToRemove.iterator();

      while(it.hasNext()) {
         CellRenderable rend = (CellRenderable)it.next();
         rend.updated();
      }

      this.volume.prepareMatrix(this.world);
      this.buildStaticStructureMeshes();
   }

   /**
    * Implemented by subclasses; tick() calls it each time the update delay runs out.
    */
   abstract boolean updateTrees();

   /**
    * Render distances nest: creatures and items also need the structure distance, which in turn
    * needs the tree distance. With a setting of 3 the limit is 3 * 2 + 1 = 7, so a cell at
    * distance 8 is skipped.
    */
   private boolean shouldRenderCreaturesAndItems() {
      return this.shouldRenderStructures() && this.distance <= Options.itemCreatureRenderingDistance.value() * 2 + 1;
   }

   private boolean shouldRenderStructures() {
      return this.shouldRenderTrees() && this.distance <= Options.structureRenderingDistance.value() * 2 + 1;
   }

   protected boolean shouldRenderTrees() {
      return this.distance <= Options.treeRenderingDistance.value() * 2 + 1;
   }

   void setDistance(int distance, boolean isClose) {
      this.distance = distance;
      if (this.isClose != isClose) {
         this.isClose = isClose;
      }

   }

   /**
    * Only a height change marks anything; false leaves all state as it is.
    */
   void setDirty(boolean heightsToo) {
      if (heightsToo) {
         this.structureTerrainDirty = true;
         this.setCellRenderablesTouchDirty = true;
      }

   }

   /**
    * Pads the cell's tile span by 4 and the changed rectangle by 1 before testing overlap. For
    * xPos 2 the padded span is 28 to 52, so a change at tile x 53 (padded down to 52) still
    * counts. Mobile renderables are touched on any overlap, while baked structures are invalidated
    * only on height changes or in cave cells.
    */
   void terrainUpdated(int x0, int y0, int x1, int y1, boolean heightsChanged) {
      int xc0 = this.xPos * 16 - 4;
      int yc0 = this.yPos * 16 - 4;
      int xc1 = (this.xPos + 1) * 16 + 4;
      int yc1 = (this.yPos + 1) * 16 + 4;
      if (xc0 <= x1 + 1 && yc0 <= y1 + 1 && xc1 >= x0 - 1 && yc1 >= y0 - 1) {
         CellRenderable renderable = null;

         for(int i = 0; i < this.mobileRenderables.size(); ++i) {
            renderable = this.mobileRenderables.get(i);
            renderable.touch();
         }

         if (heightsChanged || this instanceof CaveCell) {
            this.markBakedStructuresDirty();
         }

         this.setDirty(heightsChanged);
      }

   }

   /**
    * Shadows are cast only within distance 3. Static renderables and baked meshes draw in the
    * static pass; mobile and animated items and mobile structures draw in the dynamic pass.
    * Structure shadows also need shadowLevel 3 or higher.
    */
   void renderSoftShadows(Queue queue, boolean renderStatic, boolean renderDynamic) {
      if (this.volume.isVisible(queue.getFrustum())) {
         if (this.distance < 3) {
            int i;
            CellRenderable renderable;
            if (this.shouldRenderCreaturesAndItems()) {
               if (renderStatic) {
                  for(i = 0; i < this.staticRenderables.size(); ++i) {
                     renderable = this.staticRenderables.get(i);
                     renderable.renderShadow(queue);
                  }
               }

               if (renderDynamic) {
                  for(i = 0; i < this.mobileRenderables.size(); ++i) {
                     renderable = this.mobileRenderables.get(i);
                     renderable.renderShadow(queue);
                  }

                  for(i = 0; i < this.staticAnimatedRenderables.size(); ++i) {
                     renderable = this.staticAnimatedRenderables.get(i);
                     renderable.renderShadow(queue);
                  }
               }
            }

            if (Options.shadowLevel.value() >= 3 && this.shouldRenderStructures()) {
               if (renderStatic) {
                  Iterator it = this.staticStructureMeshes.iterator();

                  while(it.hasNext()) {
                     Mesh mesh = (Mesh)it.next();
                     mesh.renderSoftShadow(queue);
                  }
               }

               if (renderDynamic) {
                  for(i = 0; i < this.mobileStructures.size(); ++i) {
                     StructureData structure = this.mobileStructures.get(i);
                     structure.renderShadow(queue);
                  }
               }
            }

         }
      }
   }

   /**
    * Pushes the cell's x and y as the first two pick names and pops both afterwards. Each hit
    * therefore carries the cell coordinates ahead of the category and index that getPickedObject()
    * reads.
    */
   final void pick(Queue queue) {
      Frustum frustum = queue.getFrustum();
      if (this.volume.isVisible(frustum)) {
         ColorPicker.pushName(this.xPos);
         ColorPicker.pushName(this.yPos);
         this.pickInternal(queue);
         ColorPicker.popName();
         ColorPicker.popName();
      }

   }

   /**
    * Each visible item is named by its category code and its index in the list. That index is the
    * list position at pick time, so a list change between picking and getPickedObject() would
    * point at a different item.
    */
   private final void pickInternal(Queue queue) {
      Frustum frustum = queue.getFrustum();
      int i;
      CellRenderable renderable;
      if (this.staticRenderables.size() > 0 && this.shouldRenderCreaturesAndItems()) {
         ColorPicker.pushName(0);

         for(i = 0; i < this.staticRenderables.size(); ++i) {
            renderable = this.staticRenderables.get(i);
            if (renderable.isVisible(frustum)) {
               ColorPicker.pushName(i);
               renderable.pick(queue, false);
               ColorPicker.popName();
            }
         }

         ColorPicker.popName();
      }

      if (this.staticStructures.size() > 0 && this.shouldRenderStructures()) {
         ColorPicker.pushName(2);

         for(i = 0; i < this.staticStructures.size(); ++i) {
            StructureData structure = this.staticStructures.get(i);
            if (structure.isVisible(frustum)) {
               ColorPicker.pushName(i);
               structure.pick(queue, false);
               ColorPicker.popName();
            }
         }

         ColorPicker.popName();
      }

      // Animations are finalised before the animated static items are picked.
      ColladaAnimationHandler.getInstance().finalizeAnimations();
      if (this.staticAnimatedRenderables.size() > 0 && this.shouldRenderCreaturesAndItems()) {
         ColorPicker.pushName(4);

         for(i = 0; i < this.staticAnimatedRenderables.size(); ++i) {
            renderable = this.staticAnimatedRenderables.get(i);
            if (renderable.isVisible(frustum)) {
               ColorPicker.pushName(i);
               renderable.pick(queue, false);
               ColorPicker.popName();
            }
         }

         ColorPicker.popName();
      }

      if (this.mobileRenderables.size() > 0 && this.shouldRenderCreaturesAndItems()) {
         ColorPicker.pushName(1);

         for(i = 0; i < this.mobileRenderables.size(); ++i) {
            renderable = this.mobileRenderables.get(i);
            if (renderable.isVisible(frustum)) {
               ColorPicker.pushName(i);
               renderable.pick(queue, false);
               ColorPicker.popName();
            }
         }

         ColorPicker.popName();
      }

      if (this.mobileStructures.size() > 0 && this.shouldRenderStructures()) {
         ColorPicker.pushName(3);

         for(i = 0; i < this.mobileStructures.size(); ++i) {
            StructureData structure = this.mobileStructures.get(i);
            if (structure.isVisible(frustum)) {
               ColorPicker.pushName(i);
               structure.pick(queue, false);
               ColorPicker.popName();
            }
         }

         ColorPicker.popName();
      }

   }

   /**
    * Reads the category, then the index, from the hit names. An unknown code gives null, and an
    * out-of-range index or failed cast is caught and also gives null. Names 4 then 2 return the
    * third animated static renderable.
    */
   final PickableUnit getPickedObject(HitNamesData hitNames) {
      int type = hitNames.next();
      int index = hitNames.next();

      try {
         if (type == 0) {
            return (PickableUnit)this.staticRenderables.get(index);
         } else if (type == 4) {
            return (PickableUnit)this.staticAnimatedRenderables.get(index);
         } else if (type == 1) {
            return (PickableUnit)this.mobileRenderables.get(index);
         } else if (type == 2) {
            return (PickableUnit)this.staticStructures.get(index);
         } else {
            return type == 3 ? (PickableUnit)this.mobileStructures.get(index) : null;
         }
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Grows the volume to include the moved item and tells the cell renderer; the volume is not
    * shrunk here.
    */
   public final void mobileMoved(CellRenderable renderable) {
      this.volume.growToFit(renderable.getVolume());
      this.world.getCellRenderer().renderableMoved(renderable);
   }

   /**
    * Re-adding cancels a pending removal; the structure joins a live list in a later tick() once
    * it is loaded.
    */
   final void addStructure(StructureData structure) {
      structure.setCell(this);
      this.structuresToRemove.remove(structure);
      this.structuresToAdd.add(structure);
   }

   final void removeStructure(StructureData structure) {
      this.structuresToAdd.remove(structure);
      this.structuresToRemove.add(structure);
      structure.setCell((Cell)null);
   }

   /**
    * Any change to a structure forces a full re-bake of this cell's static meshes.
    */
   public void structureUpdated(StructureData structure) {
      this.markBakedStructuresDirty();
   }

   /**
    * A ground item whose loaded model animates or rotates with wind is switched to receive game
    * ticks and re-registered with the cell renderer. Items that already receive ticks are left
    * alone.
    */
   void renderableUpdated(StaticModelRenderable renderable) {
      if (renderable instanceof GroundItemCellRenderable && renderable.getModelWrapper().getModelData() != null) {
         GroundItemCellRenderable groundRenderable = (GroundItemCellRenderable)renderable;
         if ((renderable.getModelWrapper().hasAnimation() || renderable.getModelWrapper().useWindAsRotation()) && !renderable.wantsGameTicks()) {
            groundRenderable.setWantsGameTicks(true);
            this.world.getCellRenderer().updateRenderable(groundRenderable);
         }

      }
   }

   private void addWallsLinkedToBorder(List<Collideable> walls, StructureData structure, int x1, int y1, int x2, int y2) {
      if (structure instanceof WallData) {
         WallData wall = (WallData)structure;
         if (!wall.touches(x1, y1) && wall.touches(x2, y2)) {
            ;
         }
      }

   }

   /**
    * Passes each static, pending and mobile structure to the per-structure overload with the same
    * border coordinates.
    */
   public final void addWallsLinkedToBorder(List<Collideable> walls, int x1, int y1, int x2, int y2) {
      Iterator it = this.staticStructures.iterator();

      StructureData structure;
      while(it.hasNext()) {
         structure = (StructureData)it.next();
         this.addWallsLinkedToBorder(walls, structure, x1, y1, x2, y2);
      }

      it = this.structuresToAdd.iterator();

      while(it.hasNext()) {
         structure = (StructureData)it.next();
         this.addWallsLinkedToBorder(walls, structure, x1, y1, x2, y2);
      }

      it = this.mobileStructures.iterator();

      while(it.hasNext()) {
         structure = (StructureData)it.next();
         this.addWallsLinkedToBorder(walls, structure, x1, y1, x2, y2);
      }

   }

   /**
    * Empties the content lists and effects and marks terrain and touch state dirty. It then frees
    * the baked meshes and flags a rebuild, so the next prepareRender() bakes from the now empty
    * static list.
    */
   void clear() {
      this.mobileRenderables.clear();
      this.staticRenderables.clear();
      this.staticAnimatedRenderables.clear();
      this.renderablesToAdd.clear();
      this.staticStructures.clear();
      this.staticUnmergedStructures.clear();
      this.mobileStructures.clear();
      this.structuresToAdd.clear();
      this.structuresToRemove.clear();
      this.effect.clear();
      this.setDirty(true);
      Iterator it = this.staticStructureMeshes.iterator();

      while(it.hasNext()) {
         Mesh mesh = (Mesh)it.next();
         mesh.free();
      }

      this.staticStructureMeshes.clear();
      this.markBakedStructuresDirty();
   }

   /**
    * Grows volume over all renderables, then over the freshly rebuilt structureVolume and the
    * mobile structures; this method never shrinks volume.
    */
   void updateVolume() {
      Iterator it = this.staticRenderables.iterator();

      CellRenderable renderable;
      while(it.hasNext()) {
         renderable = (CellRenderable)it.next();
         this.volume.growToFit(renderable.getVolume());
      }

      it = this.staticAnimatedRenderables.iterator();

      while(it.hasNext()) {
         renderable = (CellRenderable)it.next();
         this.volume.growToFit(renderable.getVolume());
      }

      it = this.mobileRenderables.iterator();

      while(it.hasNext()) {
         renderable = (CellRenderable)it.next();
         this.volume.growToFit(renderable.getVolume());
      }

      this.recalcStructuresFromTerrain();
      this.volume.growToFit(this.structureVolume);
      it = this.mobileStructures.iterator();

      while(it.hasNext()) {
         renderable = (CellRenderable)it.next();
         this.volume.growToFit(renderable.getVolume());
      }

   }

   /**
    * Only finished houses count, and the first match wins.
    */
   final boolean containsHouseAt(int tx, int ty) {
      int staticStructuresCount = this.staticStructures.size();

      for(int i = 0; i < staticStructuresCount; ++i) {
         StructureData s = this.staticStructures.get(i);
         if (s instanceof HouseData) {
            HouseData h = (HouseData)s;
            if (h.isFinished() && h.containsTile(tx, ty)) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * True for a completed floor on this tile surface at height offset zero.
    */
   public boolean containsHouseFloorAtSurfaceAt(int tx, int ty) {
      int staticStructuresCount = this.staticStructures.size();

      for(int i = 0; i < staticStructuresCount; ++i) {
         StructureData s = this.staticStructures.get(i);
         if (s instanceof FloorData) {
            FloorData floor = (FloorData)s;
            if (floor.isCompleted() && floor.isOnTileSurface(tx, ty) && floor.getHeightOffset() == 0) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Returns the first completed floor on the tile whose offset lies within offset plus or minus
    * range, both ends included; offset 30 with range 5 accepts 25 through 35.
    */
   public FloorData getFloorAtOffsetRange(int tx, int ty, int offset, int range) {
      Iterator it = this.staticStructures.iterator();

      while(it.hasNext()) {
         StructureData s = (StructureData)it.next();
         if (s instanceof FloorData) {
            FloorData floor = (FloorData)s;
            if (floor.isCompleted() && floor.isOnTileSurface(tx, ty) && floor.getHeightOffset() >= offset - range && floor.getHeightOffset() <= offset + range) {
               return floor;
            }
         }
      }

      return null;
   }

   /**
    * Only parts of a bridge with an id above zero that are completed and sit exactly on this tile
    * qualify.
    */
   public BridgePartData getBridgeAtSurfaceAt(int tx, int ty) {
      Iterator it = this.staticStructures.iterator();

      while(it.hasNext()) {
         StructureData s = (StructureData)it.next();
         if (s instanceof BridgePartData) {
            BridgePartData bridgePart = (BridgePartData)s;
            if (bridgePart.getBridgeId() > 0L && bridgePart.isCompleted() && bridgePart.getTileX() == tx && bridgePart.getTileY() == ty) {
               return bridgePart;
            }
         }
      }

      return null;
   }

   /**
    * With dev debug on, prints the simple class name and grid position, dropping the package up to
    * the last '.' (char code 46).
    */
   public String toString() {
      if (Options.USE_DEV_DEBUG) {
         String rawClassName = this.getClass().getName();
         String className = rawClassName.substring(rawClassName.lastIndexOf(46) + 1);
         return "[" + className + " " + this.xPos + ", " + this.yPos + "]";
      } else {
         return super.toString();
      }
   }

   /**
    * Packs the coordinates into one key as (x + 1) + 4096 * (y + 1); x 2 and y 3 give 3 + 4096 * 4
    * = 16387. A duplicate key is overwritten, with a warning only under dev debug.
    */
   public void setEffect(int x, int y, Effect effect) {
      int result = x + 1;
      result += 4096 * (y + 1);
      if (this.effect.containsKey(result) && Options.USE_DEV_DEBUG) {
         logger.log(Level.WARNING, "key alredy in map");
      }

      this.effect.put(result, effect);
   }

   /**
    * Must use the same key packing as setEffect().
    */
   public Effect getEffect(int x, int y) {
      int result = x + 1;
      result += 4096 * (y + 1);
      return this.effect.get(result);
   }

   public void removeEffect(int x, int y) {
      int result = x + 1;
      result += 4096 * (y + 1);
      this.effect.remove(result);
   }

   public final World getWorld() {
      return this.world;
   }

   /**
    * Also restores the full 30 model-wait attempts for the next rebuild.
    */
   public void markBakedStructuresDirty() {
      this.rebuildStaticStructures = true;
      this.rebuildStructuresWaitForModels = 30;
   }

   /**
    * Layer 0 reads the surface terrain buffer; any other layer reads the cave buffer's adjusted
    * floor.
    */
   protected float getHeightForNode(int xNode, int yNode, int layer) {
      return layer == 0 ? this.world.getNearTerrainBuffer().getHeight(xNode, yNode) : this.world.getCaveBuffer().getAdjustedFloor(xNode, yNode);
   }

   /**
    * Returns corner heights in NW, NE, SW, SE order. A bridge part on this tile overrides the
    * terrain: with real height 250 and slope 2, NW is 25 and SE is 27. Direction 0 or 4 then gives
    * NE 25 and SW 27; any other direction gives NE 27 and SW 25.
    */
   public final float[] getNodeHeights(int xNode, int yNode, int layer, long bridgeId) {
      float NW = 0.0F;
      float NE = 0.0F;
      float SW = 0.0F;
      float SE = 0.0F;
      if (bridgeId > 0L && this.world.getServerConnection().getServerConnectionListener() != null) {
         BridgeData bd = (BridgeData)this.world.getServerConnection().getServerConnectionListener().getStructures().get(bridgeId);
         if (bd != null) {
            Iterator it = bd.getBridgeParts().values().iterator();

            while(it.hasNext()) {
               BridgePartData fd = (BridgePartData)it.next();
               if (fd.getTileX() == xNode && fd.getTileY() == yNode) {
                  NW = (float)fd.getRealHeight() / 10.0F;
                  SE = NW + fd.getSlope();
                  // The slope runs along the bridge direction
                  if (fd.getDir() != 0 && fd.getDir() != 4) {
                     NE = SE;
                     SW = NW;
                  } else {
                     NE = NW;
                     SW = SE;
                  }

                  return new float[]{NW, NE, SW, SE};
               }
            }
         }
      }

      // Without a matching bridge part, each corner comes from the node itself or from its east,
      // south or south-east neighbour.
      NW = this.getHeightForNode(xNode, yNode, layer);
      NE = this.getHeightForNode(xNode + 1, yNode, layer);
      SW = this.getHeightForNode(xNode, yNode + 1, layer);
      SE = this.getHeightForNode(xNode + 1, yNode + 1, layer);
      return new float[]{NW, NE, SW, SE};
   }
}
