/*
 * Loads the placeholder WOM model and the bag model in DotXSI format from the test resources, and
 * checks their geometry, skinning, bounds and animation. loadPlaceholder is the loading step
 * shared by the first two tests, and each of those tests loads its own model. The last test checks
 * how ModelResourceWrapper hands model data to load listeners. It uses a small AbstractModelData
 * subclass whose only working answers are whether it may be shared and how to copy it.
 */
package com.torrodex.client.renderer.model;

import com.mojang.joxsi.Scene;
import com.mojang.joxsi.TriangleList;
import com.torrodex.client.GLWindow;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.model.collada.ColladaPropertiesXml;
import com.torrodex.client.renderer.model.collada.animation.ColladaAnimation;
import com.torrodex.client.renderer.model.collada.animation.ForwardKinematics;
import com.torrodex.client.renderer.model.collada.animation.Joint;
import com.torrodex.client.renderer.model.collada.importer.ColladaModel;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;
import com.torrodex.client.renderer.model.dotxsi.DotXSIEnvelopeBuilder;
import com.torrodex.client.renderer.model.dotxsi.DotXSILoader;
import com.torrodex.client.renderer.model.dotxsi.DotXSIModelData;
import com.torrodex.client.renderer.model.wom.WOMLoader;
import com.torrodex.client.resources.FakeResourceUrl;
import com.torrodex.client.resources.ResourceUrl;
import org.junit.jupiter.api.Test;

import java.io.InputStream;

import static org.junit.jupiter.api.Assertions.*;

class ModelLoadingTest {
   private static final String PACK = "/com/torrodex/client/resources/";

   private static ColladaModel loadPlaceholder() throws Exception {
      ResourceUrl url = new FakeResourceUrl(ModelLoadingTest.class.getResource(PACK + "res/model/placeholder.wom"));
      // The geometry is read first, and the properties for the same resource are then applied to
      // that model before it is returned.
      ColladaModel model = WOMLoader.loadeNewModel(url);
      ColladaPropertiesXml.load(model, url, true);
      return model;
   }

   @Test
   void placeholderWomLoadsSkinnedWithItsAnimations() throws Exception {
      ColladaModel model = loadPlaceholder();
      TriangleMesh mesh = model.getGeometryArray()[0].getTriangleMeshArray()[0];
      assertEquals(24, mesh.getVertexCount());
      // 24 vertices and 36 indices make 12 triangles.
      assertEquals(36, mesh.getIndexCount());
      assertEquals("root", model.getRootJointName());
      assertNotNull(mesh.getWeightBuffer());
      // A first weight of 1.0 binds the first vertex wholly to its first bone, which must be the
      // root joint itself.
      assertEquals(1.0f, mesh.getWeightBuffer().get(0), 1e-6);
      assertSame(model.getJoint("root"), mesh.getBones()[0]);
      for (String name : new String[] {"idle", "walk", "die"}) {
         assertNotNull(model.getColladaAnimation(name), name);
      }
      assertEquals(1.0f, model.getColladaAnimation("walk").getLength(), 1e-6);
      assertEquals(1.0f, model.calculateBoundingBox().getSizeH(), 1e-6);
   }

   @Test
   void keyFramesAreInterpolatedAndPoseTheJoints() throws Exception {
      ColladaModel model = loadPlaceholder();
      ColladaAnimation walk = model.getColladaAnimation("walk");
      ForwardKinematics kinematics = new ForwardKinematics();
      Joint root = model.getJoint("root");
      // At a quarter and at three quarters of the one-second walk, the root is expected at the
      // same offset, 0.05.
      kinematics.calculateForwardKinematics(0.25f, walk, false, false, false);
      kinematics.updateBoneTransformations(model, root, null, false);
      assertEquals(0.05f, root.getBindMatrix().m13, 1e-5);
      kinematics.calculateForwardKinematics(0.75f, walk, false, false, false);
      kinematics.updateBoneTransformations(model, root, null, false);
      assertEquals(0.05f, root.getBindMatrix().m13, 1e-5);
      // A copy of the model poses its own joints.
      ColladaModel copy = new ColladaModel(model);
      // Each joint is a new object, and the copy's mesh bones point at the copy's joints, not at
      // the original's.
      assertNotSame(root, copy.getJoint("root"));
      assertSame(copy.getJoint("root"), copy.getGeometryArray()[0].getTriangleMeshArray()[0].getBones()[0]);
   }

   @Test
   void missingModelBagIsReadFromItsDotXsiFile() throws Exception {
      Scene scene;
      try (InputStream in = getClass().getResourceAsStream(PACK + "res/missingmodel/bag.xsi")) {
         scene = Scene.load(in);
      }
      // The first triangle list of the first mesh of the first model is the one built below.
      TriangleList list = scene.models[0].meshes[0].triangleLists[0];
      DotXSIEnvelopeBuilder builder = new DotXSIEnvelopeBuilder();
      builder.buildBuffers(list);
      // For that list the builder is expected to produce 36 vertices and bounds of height 0.4.
      assertEquals(36, builder.getNumVertex());
      ModelDataBounds bounds = builder.calcBounds(list);
      assertEquals(0.4f, bounds.getSizeH(), 1e-6);
   }

   @Test
   void missingModelBagUnloadedAndSetUpAgainIsDrawnOnce() throws Exception {
      // Setting up the model's buffers needs a GL context, so a window is opened first.
      GLWindow.open();
      DotXSIModelData bag = DotXSILoader.load(new FakeResourceUrl(getClass().getResource(PACK + "res/missingmodel/bag.xsi")));
      bag.init();
      // Unload and a second init check that the model can be set up again and then queue exactly
      // one primitive, neither none nor a duplicate.
      bag.unload();
      bag.init();
      Queue queue = new Queue(16, false);
      // Only the queue, render state and mode carry values, and every other reference argument is
      // null.
      bag.render(queue, null, null, null, null, null, RenderState.RENDERSTATE_DEFAULT, ModelRenderMode.RENDER_NORMAL, 0, 0.0f, null);
      assertEquals(1, queue.getQueueCount());
   }

   @Test
   void listenersGetACopyOfDataThatCannotBeShared() {
      ModelResourceWrapper wrapper = new ModelResourceWrapper(null);
      ModelResourceWrapper[] received = new ModelResourceWrapper[2];
      // Listener 0 is added before any data exists and listener 1 after it, so both ways of
      // delivery are covered.
      wrapper.addLoadListener(listener(received, 0, false));
      wrapper.setModelData(new CopyableData(false));
      wrapper.addLoadListener(listener(received, 1, false));
      // The data is not shareable, so each listener gets data distinct from the wrapper's and from
      // each other's.
      assertNotSame(wrapper.getModelData(), received[0].getModelData());
      assertNotSame(received[0].getModelData(), received[1].getModelData());
      ModelResourceWrapper shared = new ModelResourceWrapper(null);
      shared.setModelData(new CopyableData(true));
      // Slot 0 is reused. With shareable data, a listener that wants no copy gets the very same
      // wrapper, and one that asks for a copy gets another.
      shared.addLoadListener(listener(received, 0, false));
      assertSame(shared, received[0]);
      shared.addLoadListener(listener(received, 0, true));
      assertNotSame(shared, received[0]);
   }

   private static ModelLoadListener listener(ModelResourceWrapper[] received, int slot, boolean wantsCopy) {
      return new ModelLoadListener() {
         @Override
         public void modelLoaded(ModelResourceWrapper model) {
            // Keeps the wrapper it was handed so the test can compare identities.
            received[slot] = model;
         }

         @Override
         public boolean wantNewModelCopy() {
            return wantsCopy;
         }
      };
   }

   /** Model data that only answers the sharing questions. */
   private static final class CopyableData extends AbstractModelData {
      /**
       * The answer to isShareable, which getCopy passes on so that a copy answers the same way.
       */
      private final boolean shareable;

      CopyableData(boolean shareable) {
         super(null);
         this.shareable = shareable;
      }

      @Override
      public boolean isShareable() {
         return shareable;
      }

      @Override
      public AbstractModelData getCopy() {
         // A new instance on each call, which the assertNotSame checks depend on.
         return new CopyableData(shareable);
      }

      // @formatter:off
      @Override public void init() { }
      /**
       * The remaining overrides do nothing or return null, false or r unchanged, because these
       * tests never draw or query this data.
       */
      @Override public void unload() { }
      @Override public void render(com.torrodex.client.renderer.backend.Queue q, com.torrodex.client.renderer.Matrix m,
            com.torrodex.client.renderer.Color c, com.torrodex.client.renderer.Color e, com.torrodex.client.renderer.Color s,
            com.torrodex.client.renderer.Color mc, com.torrodex.client.renderer.backend.RenderState st,
            com.torrodex.client.renderer.ModelRenderMode mode, int r, float t, TriangleMesh.LODLevel l) { }
      @Override public AnimationData getAnimation(String name) { return null; }
      @Override public ModelDataBounds getBounds() { return null; }
      @Override public ModelDataBounds getPickingBounds() { return null; }
      @Override public boolean hasNull(String n) { return false; }
      @Override public com.torrodex.math.Vector getNullOffset(String n, com.torrodex.math.Vector r) { return r; }
      @Override public com.torrodex.math.Vector getNullScale(String n) { return null; }
      @Override public void addNull(String n, AbstractModelData a) { }
      @Override public void removeNull(String n) { }
   }
}
