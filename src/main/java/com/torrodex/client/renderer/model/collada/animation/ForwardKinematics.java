package com.torrodex.client.renderer.model.collada.animation;

import com.torrodex.client.renderer.model.collada.importer.ColladaModel;
import com.torrodex.client.renderer.model.collada.math.Matrix4f;

/**
 * Poses a skeleton: evaluates an animation at a time and propagates the joint transforms from a
 * root joint down. One instance is shared through World.getForwardKinematics().
 */
public final class ForwardKinematics {

   /**
    * Evaluates the animation at time seconds into the joints' local transforms. The only caller
    * passes false for all three flags; their meaning (guessed from the name of the animation
    * options elsewhere) is not told by it.
    */
   public void calculateForwardKinematics(float time, ColladaAnimation animation, boolean looping, boolean blend,
         boolean freeze) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Sets the world transforms of joint and its descendants from parentTransform (null for the
    * model root).
    */
   public void updateBoneTransformations(ColladaModel model, Joint joint, Matrix4f parentTransform, boolean lowDetail) {
      throw new UnsupportedOperationException("not written yet");
   }
}
