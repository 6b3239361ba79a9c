/*
 * Holds the GL buffers, materials and textures of one piece of baked static geometry, and turns
 * each render call into one triangle primitive queued with a model matrix. Every render overload
 * ends in the private queue method, which picks a material instance from the render mode, the
 * queue kind and the rarity. It then fills the primitive's texture slots, shadow map, normal map
 * and material colours. The four material instances are built lazily once per mesh, while the
 * shadow material is one static instance shared by all meshes. The buffers must be set before the
 * first render, and free releases them.
 */
package com.torrodex.client.renderer.mesh;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.Material;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.renderer.backend.IndexBuffer;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.cell.Volume;
import com.torrodex.client.renderer.light.LightManager;
import com.torrodex.client.renderer.light.TerrainLightManager;
import com.torrodex.client.renderer.model.collada.material.ColladaMaterial;
import com.torrodex.client.renderer.shaders.StateUniformManager;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.GLHelper;

/**
 * Static geometry baked by MeshBaker from many models sharing one texture. The vertices are
 * relative to the mesh matrix, which places them relative to the render origin.
 */
public final class Mesh {
   /**
    * Level of detail to draw.
    */
   public enum LODLevel {
      FULLDETAIL
   }

   /**
    * Kept only so getLightManager can build its light manager on first use.
    */
   private final World world;
   /**
    * Filled by the baker through getVolume; isVisible only tests it against the frustum.
    */
   private final Volume volume = new Volume();
   private VertexBuffer vertexBuffer;
   private IndexBuffer indexBuffer;
   private Material material;
   private Material materialDeferred;
   private Material materialSolid;
   private Material materialRare;
   private ColladaMaterial colladaMaterial;
   private Texture texture;
   private Texture normalmap;
   private Matrix matrix;
   /**
    * Cache with four slots: 0 forward, 1 deferred, 2 solid, 3 rare. It stays null until the first
    * getInstances call, and a slot is null where its material was null.
    */
   private MaterialInstance[] instances;
   private LightManager lightManager;
   /**
    * Static, so every mesh shares one shadow material instance.
    */
   private static MaterialInstance shadowMaterial;

   public Mesh(World world) {
      this.world = world;
   }

   public void setVertexBuffer(VertexBuffer vertexBuffer) {
      this.vertexBuffer = vertexBuffer;
   }

   public void setIndexBuffer(IndexBuffer indexBuffer) {
      this.indexBuffer = indexBuffer;
   }

   /**
    * Any of the materials may be null.
    */
   public void setMaterial(Material material, Material materialDeferred, Material materialSolid, Material materialRare) {
      this.material = material;
      this.materialDeferred = materialDeferred;
      this.materialSolid = materialSolid;
      this.materialRare = materialRare;
   }

   public void setColladaMaterial(ColladaMaterial colladaMaterial) {
      this.colladaMaterial = colladaMaterial;
   }

   public void setTexture(Texture texture) {
      this.texture = texture;
   }

   public void setNormalmap(Texture normalmap) {
      this.normalmap = normalmap;
   }

   public void setMatrix(Matrix matrix) {
      this.matrix = matrix;
   }

   public Matrix getMatrix() {
      return matrix;
   }

   /**
    * World-space bounds, filled in by MeshBaker.
    */
   public Volume getVolume() {
      return volume;
   }

   public boolean isVisible(Frustum frustum) {
      return volume.isVisible(frustum);
   }

   /**
    * The lights near the mesh, for the light debug view.
    */
   public synchronized LightManager getLightManager() {
      // Built on the first call and reused after that; the synchronized method keeps concurrent
      // callers on one instance. It reads the secondary lights of layer 0's master light manager.
      if (lightManager == null) {
         lightManager = new TerrainLightManager(world.getLightManager(0), world);
      }
      return lightManager;
   }

   public void render(Queue queue) {
      // The (Color) null cast selects the emissive overload rather than the overrideTexture one.
      render(queue, matrix, Color.WHITE, (Color) null, RenderState.RENDERSTATE_DEFAULT, ModelRenderMode.RENDER_NORMAL, 0, 0.0f, LODLevel.FULLDETAIL);
   }

   public void render(Queue queue, Matrix modelMatrix, Color color, Color emissive, RenderState renderState, ModelRenderMode mode, int rarity,
         float fraction, LODLevel lodLevel) {
      Primitive p = queue(queue, modelMatrix, color, texture, renderState, mode, rarity);
      // Set after queue has filled the primitive, so a non-null emissive here wins over the
      // COLLADA material's emissive.
      if (emissive != null) {
         p.emissive = emissive;
      }
      queue.queue(p, modelMatrix);
   }

   /**
    * The materials' instances, made once: forward, deferred, solid, rare.
    */
   private synchronized MaterialInstance[] getInstances() {
      // Runs once; the four materials map to slots in the same order as the array literal.
      if (instances == null) {
         Material[] materials = { material, materialDeferred, materialSolid, materialRare };
         instances = new MaterialInstance[4];
         for (int i = 0; i < 4; i++) {
            instances[i] = materials[i] == null ? null : materials[i].instance();
         }
      }
      return instances;
   }

   /**
    * Fills a primitive for the mesh, as ColladaModelRender does for a model's triangle mesh.
    */
   private Primitive queue(Queue queue, Matrix modelMatrix, Color color, Texture useTexture, RenderState renderState, ModelRenderMode mode, int rarity) {
      MaterialInstance[] materials = getInstances();
      // Solid mode always uses slot 2; otherwise a deferred queue uses slot 1; otherwise a
      // positive rarity uses slot 3 if it exists; otherwise slot 0. For example, a forward queue
      // with rarity 2 and no rare material falls through to slot 0. The chosen instance may be
      // null.
      MaterialInstance materialInstance = mode == ModelRenderMode.RENDER_SOLID ? materials[2]
            : queue.isDeferred() ? materials[1] : rarity > 0 && materials[3] != null ? materials[3] : materials[0];
      // Shadow modes replace whatever was chosen above with the shared shadow material, which is
      // null when GLSL is disabled.
      if (mode == ModelRenderMode.RENDER_SHADOW || mode == ModelRenderMode.RENDER_SHADOW_ALPHATEST) {
         materialInstance = getShadowMaterial();
      }
      Primitive p = queue.reservePrimitive();
      // The state is copied first so the fields set below override it.
      p.copyStateFrom(renderState);
      if (color != null) {
         p.setColor(color);
      }
      p.type = Primitive.Type.TRIANGLES;
      p.vertex = vertexBuffer;
      p.index = indexBuffer;
      p.offset = 0;
      // Counts triangles, not indices: 300 indices give 100 triangles. Offset 0 draws the whole
      // index buffer.
      p.num = indexBuffer.getNumIndex() / 3;
      // Uses the queue's primary light manager, not the mesh's own getLightManager.
      p.lightManager = queue.getPrimaryLightManager();
      // Only normal mode sets textures, rarity, emissive and specular; solid and shadow modes set
      // none of them.
      if (mode == ModelRenderMode.RENDER_NORMAL) {
         p.texture[0] = useTexture;
         // The shadow map goes in slot 1 only when a shader material is in use.
         p.texture[1] = materialInstance != null ? StateUniformManager.get().getShadowMap() : null;
         if (GLHelper.useNormalMaps() && normalmap != null) {
            p.texture[3] = normalmap;
         }
         // Without a material instance in a forward queue, rarity is forced to 0.
         p.rarity = materialInstance != null || queue.isDeferred() ? rarity : 0;
         if (colladaMaterial != null) {
            if (colladaMaterial.getEmissive() != null) {
               p.emissive = colladaMaterial.getEmissive();
            }
            // Specular is taken only when normal maps are enabled and shininess is positive.
            if (colladaMaterial.getSpecular() != null && colladaMaterial.getShininess() > 0 && GLHelper.useNormalMaps()) {
               p.specular = colladaMaterial.getSpecular();
               p.shininess = colladaMaterial.getShininess();
            }
         }
      }
      // With no instance, program, bindings and materialInstance are not set here.
      if (materialInstance != null) {
         p.program = materialInstance.getProgram();
         p.bindings = materialInstance.getProgramBindings(p.program);
         p.materialInstance = materialInstance;
      }
      return p;
   }

   private static synchronized MaterialInstance getShadowMaterial() {
      // Loaded at most once. While GLSL is disabled it stays null, so the check runs again on
      // every call.
      if (shadowMaterial == null && !Options.useGLSL.disabled()) {
         shadowMaterial = Material.load("material.vsm").instance();
      }
      return shadowMaterial;
   }

   /**
    * Draws with overrideTexture instead of the mesh texture when it is not null (Cell uses this
    * for the sky-occlusion pass).
    */
   public void render(Queue queue, Matrix modelMatrix, Color color, Texture overrideTexture, RenderState renderState, ModelRenderMode mode,
         int rarity, float fraction, LODLevel lodLevel) {
      // The override replaces the mesh texture only when it is non-null. This overload has no
      // emissive parameter.
      Primitive p = queue(queue, modelMatrix, color, overrideTexture != null ? overrideTexture : texture, renderState, mode, rarity);
      queue.queue(p, modelMatrix);
   }

   public void renderSoftShadow(Queue queue) {
      // The pass is skipped entirely when there is no shadow material. A null colour makes the
      // primitive keep the colour from the render state.
      if (getShadowMaterial() != null) {
         render(queue, matrix, null, (Color) null, RenderState.RENDERSTATE_DEFAULT, ModelRenderMode.RENDER_SHADOW, 0, 0.0f, LODLevel.FULLDETAIL);
      }
   }

   /**
    * Releases the GL buffers.
    */
   public void free() {
      // There is no null check, so both buffers must have been set.
      vertexBuffer.delete();
      indexBuffer.delete();
   }
}
