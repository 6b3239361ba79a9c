package com.torrodex.client.renderer.cave;

import javax.vecmath.Point2f;
import javax.vecmath.Vector3f;

/**
 * A triangle of the cave mesh on one wall side of a tile.
 */
final class CaveTriangle {
   final String texture;
   final int xTile;
   final int yTile;
   final int wallSide;
   final CaveCorner corner0;
   final CaveCorner corner1;
   final CaveCorner corner2;
   final Point2f texCoords0;
   final Point2f texCoords1;
   final Point2f texCoords2;
   final Vector3f normal0 = new Vector3f();
   final Vector3f normal1 = new Vector3f();
   final Vector3f normal2 = new Vector3f();

   CaveTriangle(String texture, int xTile, int yTile, int wallSide, CaveCorner corner0, CaveCorner corner1, CaveCorner corner2,
         Point2f texCoords0, Point2f texCoords1, Point2f texCoords2) {
      this.texture = texture;
      this.xTile = xTile;
      this.yTile = yTile;
      this.wallSide = wallSide;
      this.corner0 = corner0;
      this.corner1 = corner1;
      this.corner2 = corner2;
      this.texCoords0 = texCoords0;
      this.texCoords1 = texCoords1;
      this.texCoords2 = texCoords2;
      // Counter-clockwise seen from the open side of the cave, with z as the height, so this
      // cross product points into the cave (up for a floor, down for a ceiling).
      Vector3f edge0 = new Vector3f();
      Vector3f edge1 = new Vector3f();
      edge0.sub(corner2.point, corner0.point);
      edge1.sub(corner1.point, corner0.point);
      Vector3f face = new Vector3f();
      face.cross(edge0, edge1);
      if (face.lengthSquared() > 0.0f) {
         face.normalize();
         corner0.normal.add(face);
         corner1.normal.add(face);
         corner2.normal.add(face);
      }
   }

   /**
    * Sets the vertex normals from the corners (normalized first), so shared corners shade smoothly.
    */
   void normalize() {
      normal0.set(corner0.normal);
      normal1.set(corner1.normal);
      normal2.set(corner2.normal);
   }
}
