package com.torrodex.client.renderer.mesh;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.Material;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.backend.IndexBuffer;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.cell.Volume;
import com.torrodex.client.renderer.light.LightManager;
import com.torrodex.client.renderer.model.collada.material.ColladaMaterial;
import com.torrodex.client.resources.textures.Texture;

/**
 * Static geometry baked by MeshBaker from many models sharing one texture.
 */
public final class Mesh {
   /**
    * Level of detail to draw.
    */
   public enum LODLevel {
      FULLDETAIL
   }

   private final World world;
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
      throw new UnsupportedOperationException("not written yet");
   }

   public LightManager getLightManager() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void render(Queue queue) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void render(Queue queue, Matrix modelMatrix, Color color, Color emissive, RenderState renderState, ModelRenderMode mode, int rarity,
         float fraction, LODLevel lodLevel) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Draws with overrideTexture instead of the mesh texture when it is not null (Cell uses this
    * for the sky-occlusion pass).
    */
   public void render(Queue queue, Matrix modelMatrix, Color color, Texture overrideTexture, RenderState renderState, ModelRenderMode mode,
         int rarity, float fraction, LODLevel lodLevel) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void renderSoftShadow(Queue queue) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Releases the GL buffers.
    */
   public void free() {
      throw new UnsupportedOperationException("not written yet");
   }
}
