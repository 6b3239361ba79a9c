// Stands in for the joxsi dotXSI library (com.mojang.joxsi), which no registry serves.
package com.mojang.joxsi;

/**
 * One animation (action) of a model in a dotXSI scene.
 */
public class Action {
   public String name;
   /** Length in seconds. */
   public float length;
}
