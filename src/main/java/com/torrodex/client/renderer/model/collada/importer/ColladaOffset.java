package com.torrodex.client.renderer.model.collada.importer;

import com.torrodex.client.renderer.model.collada.math.Quaternion;

/**
 * Where a model sits on a null of the model it is attached to (properties.xml
 * {@code offsetToNull}).
 */
public final class ColladaOffset {
   private final float x;
   private final float y;
   private final float z;
   private final Quaternion rotation;
   private final float maleScale;
   private final float femaleScale;

   /** The rotation is copied, so the caller may reuse its quaternion. */
   public ColladaOffset(float x, float y, float z, Quaternion rotation, float maleScale, float femaleScale) {
      this.x = x;
      this.y = y;
      this.z = z;
      this.rotation = new Quaternion(rotation.x, rotation.y, rotation.z, rotation.w);
      this.maleScale = maleScale;
      this.femaleScale = femaleScale;
   }
}
