/*
 * A frustum that culls nothing: updateFrustum ignores its matrices, the quick box test always
 * returns true, and the sphere and box tests return 2 whatever they are given.
 */
package com.torrodex.client.renderer;

final class VisibleFrustum extends Frustum
{
   public VisibleFrustum() {
      super(false, false, false);
   }

   @Override
   public void updateFrustum(final Matrix projection, final Matrix view) {
   }

   @Override
   public int sphereInFrustum(final float x, final float h, final float y, final float r) {
      return 2;
   }

   @Override
   public int boxInFrustum(final float x0, final float h0, final float y0, final float x1, final float h1, final float y1) {
      return 2;
   }

   @Override
   public boolean boxInFrustumQuick(final float x0, final float h0, final float y0, final float x1, final float h1, final float y1) {
      return true;
   }
}
