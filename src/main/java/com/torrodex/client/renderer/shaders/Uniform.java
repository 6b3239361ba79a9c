package com.torrodex.client.renderer.shaders;

/**
 * An active uniform of a linked program.
 */
public final class Uniform {
   private final int location;
   private final int dimension;
   private final int type;

   /**
    * @param dimension number of floats (or ints) the uniform holds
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
}
