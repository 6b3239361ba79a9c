package com.torrodex.client.renderer.model.collada.animation;

import com.torrodex.client.renderer.model.collada.importer.ColladaModel;
import com.torrodex.client.renderer.model.collada.math.Matrix4f;

/**
 * Poses a skeleton: evaluates an animation at a time and propagates the joint transforms from a
 * root joint down. One instance is shared through World.getForwardKinematics(); the animation
 * evaluated last is the one the next updateBoneTransformations applies.
 */
public final class ForwardKinematics {
   private ColladaAnimation animation;

   /**
    * Evaluates the animation at time seconds into its per-joint matrices (relative to the parent
    * joint), interpolating linearly between the two key frames around the time. looping wraps the
    * time into the animation's length, otherwise it is held at the ends. blend and freeze are
    * false at every caller and change nothing here.
    */
   public synchronized void calculateForwardKinematics(float time, ColladaAnimation animation, boolean looping,
         boolean blend, boolean freeze) {
      this.animation = animation;
      animation.clearAnimationMatrixSet();
      KeyFrame[] frames = animation.getKeyFrames();
      if (frames == null || frames.length == 0) {
         return;
      }
      float length = animation.getLength();
      if (looping && length > 0.0f) {
         time %= length;
      }
      int next = 0;
      while (next < frames.length - 1 && frames[next].getTime() < time) {
         next++;
      }
      KeyFrame to = frames[next];
      KeyFrame from = frames[Math.max(0, next - 1)];
      float span = to.getTime() - from.getTime();
      float fraction = span > 0.0f ? Math.max(0.0f, Math.min(1.0f, (time - from.getTime()) / span)) : 1.0f;
      Matrix4f result = new Matrix4f();
      for (Joint joint : animation.getModel().getJoints().values()) {
         Matrix4f a = from.getJointTransform(joint.getName());
         Matrix4f b = to.getJointTransform(joint.getName());
         if (a == null && b == null) {
            continue;
         }
         if (a == null || b == null) {
            result.set(a != null ? a : b);
         } else {
            lerp(a, b, fraction, result);
         }
         animation.setAnimationMatrix(joint.getBoneIndex(), result);
      }
   }

   /**
    * Sets the model-space transforms (bind matrices) of joint and its descendants from
    * parentTransform (null for the model root): each joint takes the evaluated animation's matrix,
    * or its rest offset when the animation leaves it out. lowDetail is false at every caller.
    */
   public synchronized void updateBoneTransformations(ColladaModel model, Joint joint, Matrix4f parentTransform,
         boolean lowDetail) {
      if (joint == null) {
         return;
      }
      Matrix4f local = null;
      if (animation != null && animation.getModel() == model) {
         local = animation.getAnimationMatrix(joint.getBoneIndex());
      }
      if (local == null) {
         local = joint.getBindmatrixOffset() != null ? joint.getBindmatrixOffset() : new Matrix4f();
      }
      Matrix4f world = joint.getBindMatrix();
      if (parentTransform == null) {
         world.set(local);
      } else {
         parentTransform.mult(local, world);
      }
      if (joint.getChildList() != null) {
         for (Joint child : joint.getChildList()) {
            updateBoneTransformations(model, child, world, lowDetail);
         }
      }
   }

   private static void lerp(Matrix4f a, Matrix4f b, float t, Matrix4f out) {
      out.m00 = a.m00 + (b.m00 - a.m00) * t;
      out.m01 = a.m01 + (b.m01 - a.m01) * t;
      out.m02 = a.m02 + (b.m02 - a.m02) * t;
      out.m03 = a.m03 + (b.m03 - a.m03) * t;
      out.m10 = a.m10 + (b.m10 - a.m10) * t;
      out.m11 = a.m11 + (b.m11 - a.m11) * t;
      out.m12 = a.m12 + (b.m12 - a.m12) * t;
      out.m13 = a.m13 + (b.m13 - a.m13) * t;
      out.m20 = a.m20 + (b.m20 - a.m20) * t;
      out.m21 = a.m21 + (b.m21 - a.m21) * t;
      out.m22 = a.m22 + (b.m22 - a.m22) * t;
      out.m23 = a.m23 + (b.m23 - a.m23) * t;
      out.m30 = a.m30 + (b.m30 - a.m30) * t;
      out.m31 = a.m31 + (b.m31 - a.m31) * t;
      out.m32 = a.m32 + (b.m32 - a.m32) * t;
      out.m33 = a.m33 + (b.m33 - a.m33) * t;
   }
}
