package com.torrodex.client.renderer.model;

import com.mojang.joxsi.Scene;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;
import com.torrodex.client.resources.ResourceUrl;
import com.torrodex.math.Vector;

/**
 * The loaded data of one model file, whatever its format.
 */
public abstract class AbstractModelData {
   private final ResourceUrl url;

   public AbstractModelData(ResourceUrl url) {
      this.url = url;
   }

   public ResourceUrl getUrl() {
      return url;
   }

   /** GL-side set-up; runs on the GL thread once the data is loaded. */
   public abstract void init();

   public abstract void unload();

   public abstract void render(Queue queue, Matrix modelMatrix, Color color, Color emissive, Color secondaryColor, Color materialColor,
         RenderState state, ModelRenderMode mode, int rarity, float time, TriangleMesh.LODLevel currentLodLevel);

   public abstract AnimationData getAnimation(String name);

   public abstract ModelDataBounds getBounds();

   public abstract ModelDataBounds getPickingBounds();

   /** A copy for a user that must not share this instance. */
   public abstract AbstractModelData getCopy();

   public abstract boolean hasNull(String nullName);

   /** Writes the offset of the named null into {@code result} and returns it. */
   public abstract Vector getNullOffset(String nullName, Vector result);

   public abstract Vector getNullScale(String nullName);

   public abstract void addNull(String nullName, AbstractModelData attachment);

   public abstract void removeNull(String nullName);

   public boolean hasAnimation() {
      return false;
   }

   /** True when several users may share this instance instead of taking a copy. */
   public boolean isShareable() {
      return true;
   }

   public boolean getCantBeBaked() {
      return true;
   }

   public boolean isCollada() {
      return false;
   }

   public boolean isXSI() {
      return false;
   }

   /** The dotXSI scene of the data; null for other formats. */
   public Scene getScene() {
      return null;
   }
}
