package com.torrodex.client.renderer.structures;

import com.torrodex.client.game.NearTerrainDataBuffer;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.SubPickableUnit;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.resources.textures.Texture;

import java.util.List;

/**
 * Base of everything built on tiles: houses and their walls, floors and roofs, fences, bridges and
 * mine doors. Heights are kept in tenths of a world unit.
 */
public abstract class StructureData extends CellRenderable {
   protected final long id;
   protected final int xTile;
   protected final int yTile;
   /** Offset above the ground, in tenths. */
   protected int heightOffset;
   /** Height of the structure in the world, in tenths. */
   protected int realHeight;
   protected byte damageState;
   /** Whether the cell holding this structure is near the camera. */
   protected boolean isClose;
   protected final NearTerrainDataBuffer terrainBuffer;

   public StructureData(long id, int x, int y, int heightOffset, byte layer) {
      this(id, x, y, heightOffset, layer, false);
   }

   /**
    * @param isRealHeight true when the height given is already the real height (bridge parts);
    *           otherwise the real height is left for the subclass to set.
    */
   public StructureData(long id, int x, int y, int height, byte layer, boolean isRealHeight) {
      this.id = id;
      this.xTile = x;
      this.yTile = y;
      this.heightOffset = height;
      if (isRealHeight) {
         this.realHeight = height;
      }
      setLayer(layer);
      this.terrainBuffer = world.getNearTerrainBuffer();
      // Until a subclass places it, the structure stands at its tile's corner, so the cell renderer
      // files it under that tile's cell.
      setPos(x * 4, height / 10.0f, y * 4);
   }

   @Override
   public long getId() {
      return this.id;
   }

   public int getTileX() {
      return this.xTile;
   }

   public int getTileY() {
      return this.yTile;
   }

   public int getHeightOffset() {
      return this.heightOffset;
   }

   public int getRealHeight() {
      return this.realHeight;
   }

   public byte getDamageState() {
      return this.damageState;
   }

   /**
    * The model depends on the damage state, so it is chosen again.
    */
   public void setDamageState(byte newState) {
      this.damageState = newState;
      updateModel();
   }

   public void setClose(boolean close) {
      this.isClose = close;
   }

   @Override
   public boolean isVisible(Frustum frust) {
      return getVolume().isVisible(frust);
   }

   /**
    * Chooses the model again after a change. Structures without a model of their own have
    * nothing to choose.
    */
   public void updateModel() {
   }

   public abstract ModelResourceWrapper getModel();

   /**
    * Adds the models to draw and their matrices to the lists and returns how many were added.
    */
   public abstract int getModels(List<ModelResourceWrapper> models, List<Matrix> matrix);

   /** Releases what the structure holds when it leaves the world. */
   public abstract void remove();

   /**
    * Picked whole, with no sub units, no icon and nothing to prepare; walls, fences, houses and
    * bridge parts have their own.
    */
   @Override
   public List<SubPickableUnit> getSubPickableUnitList() {
      return null;
   }

   @Override
   public Texture getIconTexture() {
      return null;
   }

   @Override
   public short getIconId() {
      return -1;
   }

   @Override
   public void preparePick() {
   }
}
