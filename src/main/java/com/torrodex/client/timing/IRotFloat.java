package com.torrodex.client.timing;

/**
 * An IFloat for angles in degrees: values are kept in [0, 360), and interpolation takes the
 * shorter way round, so going from 350 to 10 passes through 0.
 */
public class IRotFloat extends IFloat {
   public IRotFloat(final float value) {
      super(wrap(value));
   }

   @Override
   public float getValue(final float alpha) {
      return wrap(this.previous + this.getDelta() * alpha);
   }

   /**
    * The shorter signed turn from the previous angle to the current one, in [-180, 180).
    */
   @Override
   public float getDelta() {
      return wrap(this.value - this.previous + 180.0f) - 180.0f;
   }

   @Override
   public void setValue(final float value) {
      super.setValue(wrap(value));
   }

   @Override
   public void reallySetValue(final float value) {
      super.reallySetValue(wrap(value));
   }

   private static float wrap(final float angle) {
      float wrapped = angle % 360.0f;
      if (wrapped < 0.0f) {
         wrapped += 360.0f;
      }
      // A tiny negative remainder can round up to 360 after the addition.
      if (wrapped >= 360.0f) {
         wrapped = 0.0f;
      }
      return wrapped;
   }
}
