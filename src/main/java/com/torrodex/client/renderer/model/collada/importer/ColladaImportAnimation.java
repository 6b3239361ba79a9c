package com.torrodex.client.renderer.model.collada.importer;

import com.jmex.model.collada.schema.library_animationsType;
import com.torrodex.client.renderer.model.collada.animation.ColladaAnimation;
import com.torrodex.client.renderer.model.collada.animation.Joint;
import com.torrodex.client.renderer.model.collada.animation.KeyFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Reads {@code <library_animations>}: every channel that animates a joint's whole matrix
 * ("node/transform" with 16 floats per key) adds that joint's matrix, relative to its parent, to
 * the key frame of each key time. Channels of single translate/rotate values are skipped.
 */
final class ColladaImportAnimation {
   private static final Logger logger = Logger.getLogger(ColladaImportAnimation.class.getName());

   /** The name the animation inside the model file itself is stored under. */
   static final String MODEL_FILE_ANIMATION = "default";

   private ColladaImportAnimation() {
   }

   /** The animations of the model file itself, as the model's animation {@link #MODEL_FILE_ANIMATION}. */
   static void processAnimationLibrary(library_animationsType library) {
      ColladaModel model = ColladaImporter.getModel();
      loadAnimation(model, MODEL_FILE_ANIMATION, model.getUrl(), library, false);
   }

   /** An animation file of the model: adds the animation {@code name} to {@code model}. */
   static void loadAnimation(ColladaModel model, String name, String url, library_animationsType library, boolean animateCamera) {
      TreeMap<Float, KeyFrame> frames = new TreeMap<>();
      for (Element animation : animations(library.getElement(), new ArrayList<>())) {
         Map<String, String> sources = ColladaDom.sources(animation);
         for (Element channel : ColladaDom.children(animation, "channel")) {
            String target = channel.getAttribute("target");
            Joint joint = target.indexOf('/') > 0 ? joint(model, target.substring(0, target.indexOf('/'))) : null;
            Element sampler = null;
            for (Element candidate : ColladaDom.children(animation, "sampler")) {
               if (candidate.getAttribute("id").equals(ColladaDom.ref(channel, "source"))) {
                  sampler = candidate;
               }
            }
            if (joint == null || sampler == null) {
               continue;
            }
            float[] times = ColladaDom.floats(sources.get(ColladaDom.input(sampler, "INPUT")));
            float[] values = ColladaDom.floats(sources.get(ColladaDom.input(sampler, "OUTPUT")));
            if (values.length != times.length * 16) {
               logger.fine("Skipped animation channel " + target + " of " + url + ": not a matrix per key");
               continue;
            }
            for (int i = 0; i < times.length; i++) {
               KeyFrame frame = frames.computeIfAbsent(times[i], t -> {
                  KeyFrame k = new KeyFrame();
                  k.setTime(t);
                  return k;
               });
               frame.setJointTransform(joint.getName(), ColladaDom.matrix(values, i * 16));
            }
         }
      }
      if (frames.isEmpty()) {
         return;
      }
      ColladaAnimation animation = new ColladaAnimation(name, model, animateCamera);
      KeyFrame[] keyFrames = frames.values().toArray(new KeyFrame[0]);
      float startTime = keyFrames[0].getTime();
      for (KeyFrame keyFrame : keyFrames) {
         keyFrame.setTime(keyFrame.getTime() - startTime);
      }
      animation.setKeyFrames(keyFrames);
      animation.setInterpolationTypes(new int[keyFrames.length]);
      Joint root = model.getRootJointName() != null ? model.getJoint(model.getRootJointName()) : null;
      if (root != null && root.getOriginalBindMatrix() != null) {
         animation.setRootBindMatrix(root.getOriginalBindMatrix());
         animation.calculateRootVectorLength();
      }
      model.addColladaAnimation(name, animation);
      model.setHasAnimation(true);
   }

   /** The {@code <animation>} elements, nested ones included. */
   private static List<Element> animations(Element parent, List<Element> result) {
      for (Element animation : ColladaDom.children(parent, "animation")) {
         result.add(animation);
         animations(animation, result);
      }
      return result;
   }

   /** The joint a channel targets by node id: the joint of that name, else one the id ends in after a '_'. */
   private static Joint joint(ColladaModel model, String nodeId) {
      Joint joint = model.getJoint(nodeId);
      if (joint == null) {
         for (Joint candidate : model.getJoints().values()) {
            if (nodeId.endsWith("_" + candidate.getName())) {
               joint = candidate;
            }
         }
      }
      return joint;
   }
}
