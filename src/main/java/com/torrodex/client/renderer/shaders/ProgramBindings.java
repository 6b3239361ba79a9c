package com.torrodex.client.renderer.shaders;

import com.torrodex.client.renderer.backend.Primitive;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.opengl.GL20;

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
      /**
       * Non-zero when the values come from the drawn primitive instead: BUILTIN_MVP,
       * BUILTIN_MODELVIEW, BUILTIN_MODEL or BUILTIN_NUM_LIGHTS.
       */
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

   /** The primitive's model-view-projection matrix (filled by Queue.queue on deferred queues). */
   public static final int BUILTIN_MVP = 4;
   /** The primitive's model-view matrix. */
   public static final int BUILTIN_MODELVIEW = 5;
   /** The primitive's model matrix. */
   public static final int BUILTIN_MODEL = 6;
   /** The number of lights set up for the primitive, dominant light included. */
   public static final int BUILTIN_NUM_LIGHTS = 7;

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
      for (SamplerBinding binding : samplerBindings) {
         GL20.glUniform1i(binding.location, binding.unit);
      }
      for (UniformBindingFloat binding : floatBindings) {
         FloatBuffer values;
         switch (binding.builtin) {
            case BUILTIN_MVP:
               values = p.mvp != null ? p.mvp.getBuffer() : null;
               break;
            case BUILTIN_MODELVIEW:
               values = p.modelview != null ? p.modelview.getBuffer() : null;
               break;
            case BUILTIN_MODEL:
               values = p.model != null ? p.model.getBuffer() : null;
               break;
            case BUILTIN_NUM_LIGHTS:
               GL20.glUniform1i(binding.location, numLights);
               continue;
            default:
               values = binding.values;
         }
         if (values == null || binding.location < 0) {
            continue;
         }
         values = values.duplicate();
         values.rewind();
         upload(binding.location, binding.type, values);
      }
   }

   private static void upload(int location, int type, FloatBuffer values) {
      switch (type) {
         case GL20.GL_FLOAT_VEC2:
            GL20.glUniform2(location, values);
            break;
         case GL20.GL_FLOAT_VEC3:
            GL20.glUniform3(location, values);
            break;
         case GL20.GL_FLOAT_VEC4:
            GL20.glUniform4(location, values);
            break;
         case GL20.GL_FLOAT_MAT3:
            GL20.glUniformMatrix3(location, false, values);
            break;
         case GL20.GL_FLOAT_MAT4:
            GL20.glUniformMatrix4(location, false, values);
            break;
         default:
            GL20.glUniform1(location, values);
      }
   }
}
