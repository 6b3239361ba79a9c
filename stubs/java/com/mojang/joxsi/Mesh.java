// Stands in for the joxsi dotXSI library (com.mojang.joxsi), which no registry serves.
package com.mojang.joxsi;

/**
 * The geometry of one model, split into triangle lists by material.
 */
public class Mesh {
   public TriangleList[] triangleLists = new TriangleList[0];
}
