package com.torrodex.client.renderer.structures;

import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.model.AnimationData;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.mesh.Tiles;
import com.torrodex.shared.constants.BridgeConstants;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A named bridge. It holds its parts, one per tile, keyed by part id; the parts carry the models.
 */
public final class BridgeData extends StructureData {
   private String name;
   private final Map<Long, BridgePartData> bridgeParts = new HashMap<>();

   public BridgeData(long id, String name, int x, int y, byte layer) {
      super(id, x, y, 0, layer);
      this.name = name;
   }

   public String getName() {
      return this.name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public Map<Long, BridgePartData> getBridgeParts() {
      return this.bridgeParts;
   }

   /**
    * Adds or replaces the part on a tile and hands it to the renderer and collision.
    */
   public void addBridgePart(int x, int y, short heightOffset, BridgeConstants.BridgeType type, BridgeConstants.BridgeMaterial material,
         BridgeConstants.BridgeState state, byte dir, byte slope, byte roadType, byte layer) {
      long partId = Tiles.getBridgePartId(x, y, heightOffset, layer, type.getCode());
      BridgePartData oldPart = bridgeParts.remove(partId);
      if (oldPart != null) {
         removePart(oldPart);
      }
      // heightOffset is the deck's real height in tenths.
      BridgePartData part = new BridgePartData(partId, this, x, y, heightOffset, type, material, state, dir, slope, roadType, layer);
      part.initialize();
      bridgeParts.put(partId, part);
      world.getCellRenderer().addStructure(part);
      world.getCollisionManager().addStructure(part);
   }

   /**
    * Removes the part on the tile at that height and layer.
    */
   public void removeBridgePart(int x, int y, short heightOffset, byte layer) {
      Iterator<BridgePartData> it = bridgeParts.values().iterator();
      while (it.hasNext()) {
         BridgePartData part = it.next();
         if (part.isOnTile(x, y, layer) && part.getRealHeight() == heightOffset) {
            it.remove();
            removePart(part);
         }
      }
   }

   private void removePart(BridgePartData part) {
      world.getCellRenderer().removeStructure(part);
      world.getCollisionManager().removeStructure(part);
      part.remove();
   }

   /**
    * Sets the damage state of one part.
    */
   public void setDamageState(long partId, byte newState) {
      BridgePartData part = bridgeParts.get(partId);
      if (part != null) {
         part.setDamageState(newState);
      }
   }

   @Override
   public String getHoverName() {
      return this.name;
   }

   @Override
   public AnimationData getAnimation(String animationName) {
      return null;
   }

   /**
    * The bridge has no model of its own; its parts carry them.
    */
   @Override
   public ModelResourceWrapper getModelWrapper() {
      return null;
   }

   @Override
   public ModelResourceWrapper getModel() {
      return null;
   }

   @Override
   public int getModels(List<ModelResourceWrapper> models, List<Matrix> matrix) {
      return 0;
   }

   /**
    * Takes every part out of the renderer and collision.
    */
   @Override
   public void remove() {
      for (BridgePartData part : bridgeParts.values()) {
         removePart(part);
      }
      bridgeParts.clear();
   }

   /**
    * The parts are picked and targeted, not the bridge.
    */
   @Override
   public boolean targetMatches(int targetMask) {
      return false;
   }
}
