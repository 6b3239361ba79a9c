/*
 * Draws one ground item from its data object and places it in world space, optionally on top of a
 * parent item. getWorldModelMatrix builds the model matrix from yaw, pitch, roll, scale and
 * position, recursing through parents. preparePick copies that matrix, shifted by the render
 * origin, into renderModel, which render, renderShadow, pick and renderPicked all read, so
 * preparePick must run first for a current position. Paint and secondary colour are nullable and
 * set through setPaint; name, model and icon can change in place through rename.
 */
package com.torrodex.client.renderer.cell;

import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.GroundItemData;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.SubPickableUnit;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.model.AnimationData;
import com.torrodex.client.resources.textures.IconLoader;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.ColorPicker;
import com.torrodex.math.Quaternion;
import com.torrodex.math.Transform;
import com.torrodex.math.Vector3f;

import java.util.List;

/**
 * An item or corpse lying in the world, described by its GroundItemData. An item placed on
 * another item has that item as parent and is positioned in the parent's model space. Waystones
 * carry WaystoneData, whose pointers become sub-pickable units.
 */
public class GroundItemCellRenderable extends StaticModelRenderable {
   /**
    * Changed in place by rename and changeModelName.
    */
   private final GroundItemData data;
   /**
    * Set by updateParent; null while the item has no parent.
    */
   private GroundItemCellRenderable parent;
   private WaystoneData waystoneData;
   private boolean wantsGameTicks;
   /**
    * Package-private and returned as is by getSubPickableUnitList, so it may be null.
    */
   List<SubPickableUnit> subPickableUnitList;
   private short iconId;
   private Color paint;
   private Color secondaryColor;
   /**
    * World matrix shifted by the render origin and filled by preparePick; the draw methods read it
    * without recomputing it.
    */
   private final Matrix renderModel = new Matrix();
   private final RenderState renderState = new RenderState();
   private final RenderState renderStatePick = new RenderState();

   public GroundItemCellRenderable(GroundItemData data) {
      super(data.getModelName(), data.getX(), data.getH(), data.getY(), data.getRot(), data.getLayer(), data.getScale());
      this.data = data;
      this.iconId = data.getIconId();
      // paintType 0 takes the primary paint branch of setPaint.
      setPaint(data.getR(), data.getG(), data.getB(), data.getA(), 0);
   }

   @Override
   public long getId() {
      return data.getId();
   }

   @Override
   public String getHoverName() {
      return data.getName();
   }

   @Override
   public AnimationData getAnimation(String name) {
      if (getModelWrapper() != null) {
         return getModelWrapper().getAnimation(name);
      }
      return null;
   }

   @Override
   public GroundItemCellRenderable getParent() {
      return parent;
   }

   /**
    * Looks up the parent item named by the data among the known ground items and re-places this
    * item relative to it.
    */
   public void updateParent() {
      GroundItemCellRenderable newParent = null;
      // A parent id of 0 or below means no parent, and an id that is not found also gives null.
      if (data.getParentId() > 0) {
         newParent = world.getClient().getConnectionListener().findGroundItem(data.getParentId());
      }
      // Volume and update notice run only when the parent actually changes; repeated calls with
      // the same id cost only the lookup.
      if (newParent != parent) {
         parent = newParent;
         setVolumeFromModel();
         updated();
      }
   }

   /**
    * Model-to-world matrix of this item (position, yaw, pitch, roll and scale).
    */
   public Matrix getWorldModelMatrix() {
      Transform transform = new Transform();
      // Yaw turns about the second (height) axis; pitch and then roll are multiplied on after it,
      // each only when non-zero.
      transform.rotation.fromAngles(0.0f, (float) Math.toRadians(yaw), 0.0f);
      Quaternion tilt = new Quaternion();
      if (pitch != 0f) {
         transform.rotation.mult(tilt.fromAngles((float) Math.toRadians(pitch), 0f, 0f));
      }
      if (roll != 0f) {
         transform.rotation.mult(tilt.fromAngles(0f, 0f, (float) Math.toRadians(roll)));
      }
      float px = x;
      float ph = h;
      float py = y;
      // With a parent, x, h and y are local to the parent's model space, so they pass through the
      // parent's world matrix, which itself recurses to its own parent. Example: a parent at (100,
      // 5, 200) with no rotation and scale 1 maps local (0.5, 1, 0) to (100.5, 6, 200).
      if (parent != null) {
         Vector3f pos = new Vector3f(x, h, y);
         parent.getWorldModelMatrix().transformInPlace(pos);
         px = pos.x;
         ph = pos.y;
         py = pos.z;
      }
      transform.translation.set(px, ph, py);
      return new Matrix().fromTransformAndScale(transform, scale);
   }

   /**
    * Called when a non-looping, non-freezing animation of this item has ended.
    */
   void animationFinished() {
      updated();
   }

   public void changeModelName(String modelName) {
      data.setModelName(modelName);
      changeModel(data.getModelName());
   }

   public void rename(String name, String modelName, byte materialId, String description, short iconId, byte rarity) {
      // Compared before data.rename stores the new name; the model is reloaded only when the name
      // differs.
      boolean newModel = !modelName.equals(data.getModelName().toString());
      data.rename(name, modelName, materialId);
      data.setRarity(rarity);
      this.iconId = iconId;
      if (newModel) {
         changeModel(data.getModelName());
      }
   }

   public void setPaint(float r, float g, float b, float a, int paintType) {
      // paintType 1 sets the secondary colour, which is cleared only when all three components are
      // exactly -1. Any other type sets the primary paint, which is cleared by zero alpha or a
      // negative red.
      if (paintType == 1) {
         secondaryColor = (r == -1 && g == -1 && b == -1) ? null : new Color(r, g, b, a);
      } else if (a == 0.0f || r < 0.0f) {
         paint = null;
      } else {
         paint = new Color(r, g, b, a);
      }
   }

   public void setRotation(float rotation) {
      yaw = rotation;
      // Rotation changes the volume, so the volume is recomputed before the update notice.
      setVolumeFromModel();
      updated();
   }

   public void setWantsGameTicks(boolean wantsGameTicks) {
      this.wantsGameTicks = wantsGameTicks;
   }

   @Override
   protected boolean wantsGameTicks() {
      return wantsGameTicks;
   }

   public WaystoneData getWaystoneData() {
      return waystoneData;
   }

   public void setWaystoneData(WaystoneData waystoneData) {
      this.waystoneData = waystoneData;
   }

   @Override
   public List<SubPickableUnit> getSubPickableUnitList() {
      return subPickableUnitList;
   }

   @Override
   public boolean targetMatches(int targetMask) {
      // Selected only by target bit 0x1.
      return (targetMask & 0x1) != 0;
   }

   @Override
   public Texture getIconTexture() {
      return IconLoader.getIcon(iconId);
   }

   @Override
   public short getIconId() {
      return iconId;
   }

   @Override
   public void preparePick() {
      // Skipped until the model loads, which leaves renderModel unchanged.
      if (model.isLoaded()) {
         Matrix world = getWorldModelMatrix();
         float[] m = new float[16];
         world.get(m);
         // Only indices 12 and 14 are shifted, by the origin's x and y; index 13, the height, and
         // the rest of the matrix are copied unchanged.
         m[12] -= CellRenderable.world.getRenderOriginX();
         m[14] -= CellRenderable.world.getRenderOriginY();
         renderModel.set(m);
      }
   }

   @Override
   protected void render(Queue queue) {
      if (model.isLoaded()) {
         // LOD is chosen only here; renderShadow, pick and renderPicked reuse this currentLod.
         calculateCurrentLOD(model);
         // When painted, the paint is the colour and Color.ONE the material colour; when
         // unpainted, both are null.
         model.render(queue, renderModel, paint, getGlowColor(), secondaryColor, paint != null ? Color.ONE : null, renderState,
               ModelRenderMode.RENDER_NORMAL, data.getRarity(), 0f, currentLod);
         // Models attached at nulls get the same matrix and paint.
         renderNullAttachedModels(queue, renderModel, paint, ModelRenderMode.RENDER_NORMAL);
      }
   }

   @Override
   protected void renderShadow(Queue queue) {
      if (model.isLoaded()) {
         // Shape only: no colours and rarity 0.
         model.render(queue, renderModel, null, null, null, null, renderState, ModelRenderMode.RENDER_SHADOW, 0, 0f, currentLod);
      }
   }

   @Override
   public void pick(Queue queue, boolean rough) {
      if (model.isLoaded()) {
         // A rough pick draws only the picking bounds; a fine pick draws the solid model in the
         // current pick colour.
         if (rough) {
            model.renderPickingBounds(queue, renderModel, true);
         } else {
            model.render(queue, renderModel, ColorPicker.colorCurrent(), null, null, null, renderStatePick, ModelRenderMode.RENDER_SOLID, 0, 0f,
                  currentLod);
         }
      }
   }

   @Override
   public void renderPicked(Queue queue, RenderState state, Color color) {
      if (model.isLoaded()) {
         // Draws the highlight as a solid model in the given colour and state.
         model.render(queue, renderModel, color, null, null, null, state, ModelRenderMode.RENDER_SOLID, 0, 0f, currentLod);
      }
   }
}
