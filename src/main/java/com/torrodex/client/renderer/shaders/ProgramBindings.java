package com.torrodex.client.renderer.shaders;

import com.torrodex.client.renderer.backend.Primitive;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Uniform values to set whenever a primitive is drawn with a program. Binding a location again
 * replaces its earlier binding.
 */
public final class ProgramBindings {
   /**
    * A float (vector or matrix) uniform binding.
    */
   public static final class UniformBindingFloat {
      /** Values uploaded on bind. */
      public FloatBuffer values;
      /** Non-zero when the values come from the drawn primitive instead (6: its model matrix). */
      public int builtin;

      private final int location;
      private final int dimension;
      private final int type;
      private final boolean matrix;

      private UniformBindingFloat(int location, int dimension, int type, boolean matrix) {
         this.location = location;
         this.dimension = dimension;
         this.type = type;
         this.matrix = matrix;
      }

      private UniformBindingFloat(UniformBindingFloat other) {
         this(other.location, other.dimension, other.type, other.matrix);
         this.values = other.values;
         this.builtin = other.builtin;
      }
   }

   private static final class SamplerBinding {
      private final int location;
      private final int unit;

      private SamplerBinding(int location, int unit) {
         this.location = location;
         this.unit = unit;
      }
   }

   private final List<UniformBindingFloat> floatBindings = new ArrayList<>();
   private final List<SamplerBinding> samplerBindings = new ArrayList<>();

   public ProgramBindings() {
   }

   /**
    * Copies all bindings; the copies share the value buffers.
    */
   public ProgramBindings(ProgramBindings other) {
      for (UniformBindingFloat binding : other.floatBindings) {
         floatBindings.add(new UniformBindingFloat(binding));
      }
      samplerBindings.addAll(other.samplerBindings);
   }

   public void bindUniformSampler(int location, int unit) {
      for (int i = 0; i < samplerBindings.size(); i++) {
         if (samplerBindings.get(i).location == location) {
            samplerBindings.set(i, new SamplerBinding(location, unit));
            return;
         }
      }
      samplerBindings.add(new SamplerBinding(location, unit));
   }

   public void bindUniformFloat(Uniform uniform, FloatBuffer values) {
      UniformBindingFloat binding = bindFloat(uniform.getLocation(), uniform.getDimension(), uniform.getType(), false);
      binding.values = values;
   }

   /**
    * @return the binding, whose values (or builtin) the caller fills in
    */
   public UniformBindingFloat bindUniformMatrix(int location, int dimension, int type) {
      return bindFloat(location, dimension, type, true);
   }

   private UniformBindingFloat bindFloat(int location, int dimension, int type, boolean matrix) {
      UniformBindingFloat binding = new UniformBindingFloat(location, dimension, type, matrix);
      for (int i = 0; i < floatBindings.size(); i++) {
         if (floatBindings.get(i).location == location) {
            floatBindings.set(i, binding);
            return binding;
         }
      }
      floatBindings.add(binding);
      return binding;
   }

   /**
    * Sets the bound uniforms on the current program for drawing p.
    *
    * @param numLights number of lights set up for p, the dominant light included
    */
   public void bind(Primitive p, int numLights) {
      throw new UnsupportedOperationException("not written yet");
   }
}
