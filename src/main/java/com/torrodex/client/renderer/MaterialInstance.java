package com.torrodex.client.renderer;

import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.StateUniformManager;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.util.BufferUtil;

import java.nio.FloatBuffer;
import java.util.Map;

/**
 * One use of a Material, with its own uniform values. A new instance binds the material's
 * samplers, the state uniforms of StateUniformManager and the primitive's matrices and light count
 * to the uniforms of those names its program has.
 */
public final class MaterialInstance {
   private final Material material;
   private final ProgramBindings bindings;
   private FloatBuffer rarityBuffer;

   MaterialInstance(Material material) {
      this.material = material;
      this.bindings = new ProgramBindings();
      Program program = material.getProgram();
      for (Map.Entry<String, Integer> sampler : material.getSamplers().entrySet()) {
         bindUniformSampler(sampler.getKey(), sampler.getValue());
      }
      for (Map.Entry<String, FloatBuffer> state : StateUniformManager.get().getUniforms().entrySet()) {
         bindUniformFloat(state.getKey(), state.getValue());
      }
      bindBuiltin(program, "mvp", ProgramBindings.BUILTIN_MVP);
      bindBuiltin(program, "modelview", ProgramBindings.BUILTIN_MODELVIEW);
      bindBuiltin(program, "model", ProgramBindings.BUILTIN_MODEL);
      bindBuiltin(program, "numLights", ProgramBindings.BUILTIN_NUM_LIGHTS);
   }

   private MaterialInstance(MaterialInstance other) {
      this.material = other.material;
      this.bindings = new ProgramBindings(other.bindings);
   }

   private void bindBuiltin(Program program, String name, int builtin) {
      if (program.hasUniform(name)) {
         Uniform uniform = program.getUniformByName(name);
         bindings.bindUniformMatrix(uniform.getLocation(), uniform.getDimension(), uniform.getType()).builtin = builtin;
      }
   }

   public Material getMaterial() {
      return material;
   }

   public Program getProgram() {
      return material.getProgram();
   }

   /**
    * @return the bindings to draw with this instance's program
    */
   public ProgramBindings getProgramBindings(Program program) {
      return bindings;
   }

   /**
    * Binds the named uniform to the values; a name the program lacks is ignored.
    */
   public void bindUniformFloat(String name, FloatBuffer values) {
      Program program = material.getProgram();
      if (program.hasUniform(name)) {
         bindings.bindUniformFloat(program.getUniformByName(name), values);
      }
   }

   /**
    * Binds the named sampler to a texture unit; a name the program lacks is ignored.
    */
   public void bindUniformSampler(String name, int unit) {
      Program program = material.getProgram();
      if (program.hasUniform(name)) {
         bindings.bindUniformSampler(program.getUniformByName(name).getLocation(), unit);
      }
   }

   /**
    * @return the number of floats of the named uniform, 0 when the program lacks it
    */
   public int getUniformDimension(String name) {
      return material.getProgram().getUniformByName(name).getDimension();
   }

   /**
    * @return this instance's one-float rarity buffer, set to rarity
    */
   public FloatBuffer makeRarityBuffer(int rarity) {
      if (rarityBuffer == null) {
         rarityBuffer = BufferUtil.newFloatBuffer(1);
      }
      rarityBuffer.clear();
      rarityBuffer.put(rarity);
      rarityBuffer.flip();
      return rarityBuffer;
   }

   /**
    * @return whether the program skins on the GPU (has the bones uniform)
    */
   public boolean hasGPUSkinning() {
      return material.getProgram().hasUniform(StateUniformManager.UNIFORM_NAME_BONES);
   }

   /**
    * @return a copy whose later bindings are its own
    */
   public MaterialInstance duplicate() {
      return new MaterialInstance(this);
   }

   public void destroy() {
      if (rarityBuffer != null) {
         BufferUtil.deallocate(rarityBuffer);
         rarityBuffer = null;
      }
   }
}
