package com.torrodex.client.renderer.model.wom;

import com.torrodex.client.renderer.model.collada.animation.ColladaAnimation;
import com.torrodex.client.renderer.model.collada.animation.Joint;
import com.torrodex.client.renderer.model.collada.animation.KeyFrame;
import com.torrodex.client.renderer.model.collada.importer.ColladaModel;
import com.torrodex.client.renderer.model.collada.math.Matrix4f;
import com.torrodex.client.resources.ResourceUrl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads an animation file of a .wom model. The file is little-endian like the .wom itself:
 * <pre>
 * int32 jointCount
 * per joint: int32 nameLength, name (UTF-8), int32 frameCount,
 *            per frame: f32 time (seconds), 16 f32 transform relative to the parent joint (m00..m33)
 * </pre>
 * Frames of all joints with the same time make one key frame.
 */
public final class WOMAnimationLoader {
   private static final Logger logger = Logger.getLogger(WOMAnimationLoader.class.getName());

   /**
    * The animation {@code name} read from {@code url} for {@code model}; null when it cannot be read.
    */
   public ColladaAnimation load(String name, ResourceUrl url, ColladaModel model, boolean animateCamera) {
      ByteBuffer bb;
      try (InputStream in = url.openStream()) {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         in.transferTo(bytes);
         bb = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
      } catch (Exception e) {
         logger.log(Level.WARNING, "Could not read animation " + url, e);
         return null;
      }
      try {
         TreeMap<Float, KeyFrame> frames = new TreeMap<>();
         int jointCount = bb.getInt();
         for (int j = 0; j < jointCount; j++) {
            byte[] nameBytes = new byte[bb.getInt()];
            bb.get(nameBytes);
            String jointName = new String(nameBytes, StandardCharsets.UTF_8);
            int frameCount = bb.getInt();
            for (int f = 0; f < frameCount; f++) {
               float time = bb.getFloat();
               Matrix4f m = new Matrix4f();
               m.m00 = bb.getFloat();
               m.m01 = bb.getFloat();
               m.m02 = bb.getFloat();
               m.m03 = bb.getFloat();
               m.m10 = bb.getFloat();
               m.m11 = bb.getFloat();
               m.m12 = bb.getFloat();
               m.m13 = bb.getFloat();
               m.m20 = bb.getFloat();
               m.m21 = bb.getFloat();
               m.m22 = bb.getFloat();
               m.m23 = bb.getFloat();
               m.m30 = bb.getFloat();
               m.m31 = bb.getFloat();
               m.m32 = bb.getFloat();
               m.m33 = bb.getFloat();
               KeyFrame frame = frames.computeIfAbsent(time, t -> {
                  KeyFrame k = new KeyFrame();
                  k.setTime(t);
                  return k;
               });
               frame.setJointTransform(jointName, m);
            }
         }
         if (frames.isEmpty()) {
            return null;
         }
         ColladaAnimation animation = new ColladaAnimation(name, model, animateCamera);
         animation.setKeyFrames(frames.values().toArray(new KeyFrame[0]));
         // Every frame is interpolated linearly (ColladaAnimation.LINEAR is 0).
         animation.setInterpolationTypes(new int[frames.size()]);
         if (model.getRootJointName() != null) {
            Joint root = model.getJoint(model.getRootJointName());
            if (root != null && root.getOriginalBindMatrix() != null) {
               animation.setRootBindMatrix(root.getOriginalBindMatrix());
            }
         }
         return animation;
      } catch (RuntimeException e) {
         logger.log(Level.WARNING, "Could not read animation " + url, e);
         return null;
      }
   }
}
