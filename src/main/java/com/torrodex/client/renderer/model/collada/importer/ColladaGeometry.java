/*
 * Names a geometry and holds its triangle meshes. The copy constructor builds a new TriangleMesh
 * from each source mesh, keeps null slots null and leaves the array null when the source has none.
 */
package com.torrodex.client.renderer.model.collada.importer;

/**
 * A named geometry of a model: its triangle meshes.
 */
public final class ColladaGeometry {
   private final String name;
   private TriangleMesh[] triangleMeshArray;

   public ColladaGeometry(String name) {
      this.name = name;
   }

   /** A copy with copies of the meshes. */
   public ColladaGeometry(ColladaGeometry other) {
      this.name = other.name;
      if (other.triangleMeshArray != null) {
         triangleMeshArray = new TriangleMesh[other.triangleMeshArray.length];
         for (int i = 0; i < triangleMeshArray.length; i++) {
            if (other.triangleMeshArray[i] != null) {
               triangleMeshArray[i] = new TriangleMesh(other.triangleMeshArray[i]);
            }
         }
      }
   }

   public String getName() {
      return name;
   }

   public TriangleMesh[] getTriangleMeshArray() {
      return triangleMeshArray;
   }

   public void setTriangleMeshArray(TriangleMesh[] triangleMeshArray) {
      this.triangleMeshArray = triangleMeshArray;
   }
}
