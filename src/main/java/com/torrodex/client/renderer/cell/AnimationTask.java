package com.torrodex.client.renderer.cell;

import com.torrodex.client.renderer.model.AnimationData;

/**
 * One queued animation of a renderable. The end time is absolute, in seconds played.
 */
public final class AnimationTask {
   private final String name;
   private final AnimationData animation;
   private final boolean loop;
   private final boolean freezeAtEnd;
   private double endTime;

   public AnimationTask(String name, AnimationData animation, boolean loop, boolean freezeAtEnd, double endTime) {
      this.name = name;
      this.animation = animation;
      this.loop = loop;
      this.freezeAtEnd = freezeAtEnd;
      this.endTime = endTime;
   }

   public String getName() {
      return name;
   }

   public AnimationData getAnimation() {
      return animation;
   }

   public boolean shouldLoop() {
      return loop;
   }

   public boolean shouldFreezeAtEnd() {
      return freezeAtEnd;
   }

   public double getEndTime() {
      return endTime;
   }

   public void setEndTime(double endTime) {
      this.endTime = endTime;
   }

   /**
    * Pushes the end time back, e.g. by one animation length when a looping animation restarts.
    */
   public void addToAnimTime(float time) {
      this.endTime += time;
   }
}
