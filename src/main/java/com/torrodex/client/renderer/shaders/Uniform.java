package com.torrodex.client.renderer.shaders;

import org.lwjgl.opengl.GL20;

/**
 * An active uniform of a linked program.
 */
public final class Uniform {
   private final int location;
   private final int dimension;
   private final int type;

   /**
    * @param dimension number of floats (or ints) the uniform holds, array elements included
    * @param type GL type of the uniform (e.g. GL_FLOAT_MAT4)
    */
   public Uniform(int location, int dimension, int type) {
      this.location = location;
      this.dimension = dimension;
      this.type = type;
   }

   public int getLocation() {
      return location;
   }

   public int getDimension() {
      return dimension;
   }

   public int getType() {
      return type;
   }

   /**
    * @return the number of values of one element of a uniform of this GL type
    */
   static int components(int type) {
      switch (type) {
         case GL20.GL_FLOAT_VEC2:
         case GL20.GL_INT_VEC2:
            return 2;
         case GL20.GL_FLOAT_VEC3:
         case GL20.GL_INT_VEC3:
            return 3;
         case GL20.GL_FLOAT_VEC4:
         case GL20.GL_INT_VEC4:
         case GL20.GL_FLOAT_MAT2:
            return 4;
         case GL20.GL_FLOAT_MAT3:
            return 9;
         case GL20.GL_FLOAT_MAT4:
            return 16;
         default:
            return 1;
      }
   }
}
