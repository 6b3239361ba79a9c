/*
 * Holds the movement state of one moving renderable; apart from choosing a swim animation and
 * counting steps, it only stores values for its callers. The walk animation, walk speed and
 * footstep type come in through the constructor. The run, riding and swim animations are set later
 * and stay null until then. The walk time, step counters, last walk time, wheel sound time and
 * velocity are left for callers to read and update frame by frame.
 */
package com.torrodex.client.renderer.cell;

import com.torrodex.client.renderer.model.AnimationData;
import com.torrodex.client.sound.MovementSound;
import com.torrodex.client.timing.IFloat;

/**
 * Walk, run, ride and swim state of a moving renderable: its movement animations, walk speed and
 * walk time (the animation phase), footstep bookkeeping and the eased velocity.
 */
public class MovementData {
   private AnimationData walkAnim;
   private AnimationData runAnim;
   private AnimationData ridingAnim;
   private AnimationData swimAnim;
   private AnimationData swimBackwardsAnim;
   private AnimationData swimLeftAnim;
   private AnimationData swimRightAnim;
   private float walkSpeed;
   /**
    * Final and handed out by getWalkTime as this same object, so callers advance the animation
    * phase in place; it starts at 0.
    */
   private final IFloat walkTime = new IFloat(0.0f);
   private MovementSound.MovementType footstepType;
   private int numsteps;
   private int lastStepCount;
   private float lastWalkTimeUsed;
   private float lastWheelSoundTime;
   private int stepCounter;
   private float velocity;

   /**
    * Only these three values are set here, so every other animation is null until its setter runs,
    * and getCurrentSwimAnim can return null.
    */
   public MovementData(AnimationData walkAnim, float walkSpeed, MovementSound.MovementType footstepType) {
      this.walkAnim = walkAnim;
      this.walkSpeed = walkSpeed;
      this.footstepType = footstepType;
   }

   public AnimationData getWalkAnim() {
      return walkAnim;
   }

   public void setWalkAnim(AnimationData walkAnim) {
      this.walkAnim = walkAnim;
   }

   public AnimationData getRunAnim() {
      return runAnim;
   }

   public void setRunAnim(AnimationData runAnim) {
      this.runAnim = runAnim;
   }

   public void setRidingAnim(AnimationData ridingAnim) {
      this.ridingAnim = ridingAnim;
   }

   public void setSwimAnim(AnimationData swimAnim) {
      this.swimAnim = swimAnim;
   }

   public void setSwimBackwardsAnim(AnimationData swimBackwardsAnim) {
      this.swimBackwardsAnim = swimBackwardsAnim;
   }

   public void setSwimLeftAnim(AnimationData swimLeftAnim) {
      this.swimLeftAnim = swimLeftAnim;
   }

   public void setSwimRightAnim(AnimationData swimRightAnim) {
      this.swimRightAnim = swimRightAnim;
   }

   /**
    * The swim animation for the current stroke: sideways when strafing (right or left), else
    * forward or backward by the walk speed's sign; null when the model has none.
    */
   public AnimationData getCurrentSwimAnim(boolean strafing, boolean strafingRight) {
      // Strafing wins over direction: strafing right with walkSpeed -2 still returns
      // swimRightAnim, even when that is null and swimAnim is not.
      if (strafing) {
         return strafingRight ? swimRightAnim : swimLeftAnim;
      }
      // Only a negative speed picks the backwards stroke, and only if one exists: walkSpeed -1
      // with no backwards animation falls back to swimAnim, and walkSpeed 0 counts as forward.
      if (walkSpeed < 0.0f && swimBackwardsAnim != null) {
         return swimBackwardsAnim;
      }
      return swimAnim;
   }

   public float getWalkSpeed() {
      return walkSpeed;
   }

   public void setWalkSpeed(float walkSpeed) {
      this.walkSpeed = walkSpeed;
   }

   public IFloat getWalkTime() {
      return walkTime;
   }

   public MovementSound.MovementType getFootstepType() {
      return footstepType;
   }

   public void setFootstepType(MovementSound.MovementType footstepType) {
      this.footstepType = footstepType;
   }

   public int getNumsteps() {
      return numsteps;
   }

   public void setNumsteps(int numsteps) {
      this.numsteps = numsteps;
   }

   /**
    * numsteps and stepCounter count apart: numsteps can also be set to any value, while
    * stepCounter only goes up by one or back to 0.
    */
   public void increaseNumSteps() {
      numsteps++;
   }

   public int getLastStepCount() {
      return lastStepCount;
   }

   public void setLastStepCount(int lastStepCount) {
      this.lastStepCount = lastStepCount;
   }

   public float getLastWalkTimeUsed() {
      return lastWalkTimeUsed;
   }

   public void setLastWalkTimeUsed(float lastWalkTimeUsed) {
      this.lastWalkTimeUsed = lastWalkTimeUsed;
   }

   public float getLastWheelSoundTime() {
      return lastWheelSoundTime;
   }

   public void setLastWheelSoundTime(float lastWheelSoundTime) {
      this.lastWheelSoundTime = lastWheelSoundTime;
   }

   public int getStepCounter() {
      return stepCounter;
   }

   public void increaseStepcounter() {
      stepCounter++;
   }

   /**
    * Only this resets stepCounter; nothing here resets it automatically.
    */
   public void resetStepcounter() {
      stepCounter = 0;
   }

   public float getVelocity() {
      return velocity;
   }

   public void setVelocvity(float velocity) {
      this.velocity = velocity;
   }
}
