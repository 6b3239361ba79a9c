package com.torrodex.client.renderer.shaders;

/**
 * A linked GLSL program loaded by resource name ("program.*").
 */
public final class Program {
   private int id;

   /**
    * @return the program, or null when it cannot be built
    */
   public static Program load(String name) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * @return the GL program id
    */
   public int getId() {
      return id;
   }

   public Uniform getUniformByName(String name) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void bind() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void unbind() {
      throw new UnsupportedOperationException("not written yet");
   }
}
