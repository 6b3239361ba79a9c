package com.torrodex.client.timing;

/**
 * A value updated once per tick and drawn between ticks: setValue keeps the previous value, and
 * getValue(alpha) interpolates from it to the current one (alpha 0 gives the previous value,
 * 1 the current one).
 */
public class IFloat {
   protected float value;
   protected float previous;

   public IFloat() {
      this(0.0f);
   }

   public IFloat(final float value) {
      this.value = value;
      this.previous = value;
   }

   public float getValue() {
      return this.value;
   }

   public float getValue(final float alpha) {
      return this.previous + (this.value - this.previous) * alpha;
   }

   /**
    * The change from the previous value to the current one.
    */
   public float getDelta() {
      return this.value - this.previous;
   }

   public void setValue(final float value) {
      this.previous = this.value;
      this.value = value;
   }

   /**
    * Sets the value without interpolation: the previous value becomes the same.
    */
   public void reallySetValue(final float value) {
      this.previous = value;
      this.value = value;
   }

   public void add(final float amount) {
      this.setValue(this.value + amount);
   }
}
