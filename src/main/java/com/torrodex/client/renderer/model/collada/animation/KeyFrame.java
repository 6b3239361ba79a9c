package com.torrodex.client.renderer.model.collada.animation;

import com.torrodex.client.renderer.model.collada.math.Matrix4f;

import java.util.HashMap;
import java.util.Map;

/**
 * One key frame of a {@link ColladaAnimation}: the transform of each animated joint relative to
 * its parent joint at the frame's time.
 */
public final class KeyFrame {
   private float time;
   private final Map<String, Matrix4f> jointTransforms = new HashMap<>();

   /** Time in seconds from the start of the animation. */
   public float getTime() {
      return time;
   }

   public void setTime(float time) {
      this.time = time;
   }

   /** The joint's transform relative to its parent at this frame; null when the frame leaves it out. */
   public Matrix4f getJointTransform(String jointName) {
      return jointTransforms.get(jointName);
   }

   public void setJointTransform(String jointName, Matrix4f transform) {
      jointTransforms.put(jointName, transform);
   }
}
