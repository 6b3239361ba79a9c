/*
 * Base for model data held in a ColladaModel: at init it derives the bounds and a picking box from
 * the model and sets up the texture of each textured material. Textures load in two steps.
 * preloadTextures asks ResourceTextureLoader to prepare each texture and records its material with
 * a null value. loadTexture then fills the null entries, or every entry when reloading, with the
 * prepared texture. init runs the two steps in that order. Sub-mesh rendering goes through one
 * shared static ColladaModelRender, and the null, animation and bounds queries forward to the
 * model or to the fields set by init.
 */
package com.torrodex.client.renderer.model.collada;

import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.model.AbstractModelData;
import com.torrodex.client.renderer.model.ModelDataBounds;
import com.torrodex.client.renderer.model.collada.importer.ColladaGeometry;
import com.torrodex.client.renderer.model.collada.importer.ColladaModel;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;
import com.torrodex.client.renderer.model.collada.material.ColladaMaterial;
import com.torrodex.client.resources.ResourceUrl;
import com.torrodex.client.resources.textures.ResourceTexture;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.math.Vector;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Model data read from a .dae or .wom file into a {@link ColladaModel}, with the textures of its
 * materials.
 */
public abstract class AbstractColladaModelData extends AbstractModelData {
   /**
    * Static, so every instance shares one renderer.
    */
   protected static final ColladaModelRender COLLADA_MODEL_RENDER = new ColladaModelRender();

   protected final ColladaModel model;
   protected ModelDataBounds bounds;
   protected ModelDataBounds pickingBound;
   protected boolean canRenderSubMeshes;
   /** Keyed by material identity. */
   private final Map<ColladaMaterial, ResourceTexture> loadedTextures = new IdentityHashMap<>();

   public AbstractColladaModelData(ResourceUrl url, ColladaModel model) {
      super(url);
      this.model = model;
   }

   public ColladaModel getModel() {
      return model;
   }

   /**
    * Returns the map itself, not a copy. A null value means the texture has been prepared but not
    * yet taken.
    */
   public Map<ColladaMaterial, ResourceTexture> getLoadedTextures() {
      return loadedTextures;
   }

   /**
    * Sets the bounds and picking bound from the model and sets up its textures.
    */
   @Override
   public void init() {
      // The bounds must be set first, because the picking fallback below copies them.
      bounds = model.calculateBoundingBox();
      pickingBound = model.calculatePickingBox();
      if (pickingBound == null) {
         // Without a picking-box mesh the model is picked by its bounds.
         pickingBound = new ModelDataBounds(bounds);
      }
      // With reload false, only materials not yet in the map are prepared, and only null entries
      // are filled.
      preloadTextures(false);
      loadTexture(false);
   }

   /**
    * Asks the texture loader for the texture of every material, relative to the model's URL.
    */
   protected void preloadTextures(boolean reload) {
      // With no geometry array nothing is prepared, so the map stays empty and loadTexture does
      // nothing.
      if (model.getGeometryArray() == null) {
         return;
      }
      for (ColladaGeometry geometry : model.getGeometryArray()) {
         for (TriangleMesh mesh : geometry.getTriangleMeshArray()) {
            ColladaMaterial material = mesh.getColladaMaterial();
            // Untextured materials are skipped. With reload, known materials are prepared again.
            // Since the map compares by identity, two equal but distinct material objects each get
            // their own entry.
            if (material != null && hasTexture(material) && (reload || !loadedTextures.containsKey(material))) {
               // The texture name is resolved against the model's own URL through derive.
               ResourceTextureLoader.prepareTexture(getUrl().derive(material.getTextureName()), material, true);
               // The null placeholder marks the texture as prepared but not yet taken, which is
               // what loadTexture looks for.
               loadedTextures.put(material, null);
            }
         }
      }
   }

   private static boolean hasTexture(ColladaMaterial material) {
      String name = material.getTextureName();
      // A null name, an empty name and the literal "none" all count as no texture.
      return name != null && !name.isEmpty() && !name.equals("none");
   }

   /**
    * Takes the prepared textures into {@link #getLoadedTextures()}.
    */
   protected void loadTexture(boolean reload) {
      for (Map.Entry<ColladaMaterial, ResourceTexture> entry : loadedTextures.entrySet()) {
         // With reload every entry is replaced; otherwise only entries still null are filled.
         if (reload || entry.getValue() == null) {
            ColladaMaterial material = entry.getKey();
            entry.setValue(ResourceTextureLoader.getPreparedTexture(getUrl().derive(material.getTextureName()), material));
         }
      }
   }

   /**
    * Renders only the named sub-mesh.
    */
   public void renderSubMesh(Queue queue, Matrix modelMatrix, Color color, Color emissive, Color secondaryColor, Color materialColor,
         RenderState state, ModelRenderMode mode, int rarity, String meshName) {
      COLLADA_MODEL_RENDER.renderSpecificMesh(queue, modelMatrix, color, emissive, secondaryColor, materialColor, state, this, mode, rarity, meshName);
   }

   @Override
   public ModelDataBounds getBounds() {
      // Null until init has run.
      return bounds;
   }

   @Override
   public ModelDataBounds getPickingBounds() {
      return pickingBound;
   }

   @Override
   public boolean hasAnimation() {
      return model.hasAnimation();
   }

   @Override
   public boolean isCollada() {
      return true;
   }

   @Override
   public boolean hasNull(String nullName) {
      return model.hasNull(nullName);
   }

   @Override
   public Vector getNullOffset(String nullName, Vector result) {
      // The offset is written into result, which is also returned.
      return model.getNullAttachmentOffset(nullName, result);
   }

   @Override
   public Vector getNullScale(String nullName) {
      return model.getNullScale(nullName);
   }
}
