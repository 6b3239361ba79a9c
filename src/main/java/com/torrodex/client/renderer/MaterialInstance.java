package com.torrodex.client.renderer;

import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;

import java.nio.FloatBuffer;

/**
 * One use of a Material, with its own uniform values.
 */
public final class MaterialInstance {
   private final Material material;

   MaterialInstance(Material material) {
      this.material = material;
   }

   public Material getMaterial() {
      return material;
   }

   public Program getProgram() {
      throw new UnsupportedOperationException("not written yet");
   }

   public ProgramBindings getProgramBindings(Program program) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void bindUniformFloat(String name, FloatBuffer values) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void bindUniformSampler(String name, int unit) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * @return the number of floats of the named uniform, 0 when the program lacks it
    */
   public int getUniformDimension(String name) {
      throw new UnsupportedOperationException("not written yet");
   }

   public FloatBuffer makeRarityBuffer(int rarity) {
      throw new UnsupportedOperationException("not written yet");
   }

   public boolean hasGPUSkinning() {
      throw new UnsupportedOperationException("not written yet");
   }

   public MaterialInstance duplicate() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void destroy() {
      throw new UnsupportedOperationException("not written yet");
   }
}
