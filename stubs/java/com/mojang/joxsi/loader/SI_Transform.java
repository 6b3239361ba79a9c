// Stands in for the joxsi dotXSI library (com.mojang.joxsi), which no registry serves.
package com.mojang.joxsi.loader;

/**
 * A dotXSI SI_Transform template: translation, rotation in degrees, and scale.
 */
public class SI_Transform {
   public float scalX = 1.0f;
   public float scalY = 1.0f;
   public float scalZ = 1.0f;
   public float rotX;
   public float rotY;
   public float rotZ;
   public float transX;
   public float transY;
   public float transZ;
}
