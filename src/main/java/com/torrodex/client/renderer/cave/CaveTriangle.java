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
   }

   /**
    * Sets the vertex normals.
    */
   void normalize() {
      throw new UnsupportedOperationException("not written yet");
   }
}
