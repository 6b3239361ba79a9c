// Stands in for the joxsi dotXSI library (com.mojang.joxsi), which no registry serves.
package com.mojang.joxsi;

/**
 * A material of a dotXSI scene. Identity is the object itself: it is used as a map key.
 */
public class Material {
   public String name;
   /** The texture file name, relative to the scene file; null when the material has none. */
   public String imageName;
}
