// Stands in for the joxsi dotXSI library (com.mojang.joxsi), which no registry serves.
package com.mojang.joxsi;

/**
 * A loaded dotXSI file: its top-level models and its materials.
 */
public class Scene {
   public Model[] models = new Model[0];

   /**
    * The material of that name, as a triangle list refers to it.
    */
   public Material getMaterial(String name) {
      throw new UnsupportedOperationException("not written yet");
   }
}
