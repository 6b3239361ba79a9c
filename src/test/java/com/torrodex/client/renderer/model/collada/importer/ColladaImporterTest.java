/*
 * Reads a small skinned COLLADA file from the test resources into a ColladaModel. It checks the
 * mesh, the material chain, the skeleton, the vertex weights and the animation sampled at half
 * time. A truncated document must give null instead of a model.
 */
package com.torrodex.client.renderer.model.collada.importer;

import com.torrodex.client.renderer.model.collada.animation.ColladaAnimation;
import com.torrodex.client.renderer.model.collada.animation.ForwardKinematics;
import com.torrodex.client.renderer.model.collada.animation.Joint;
import org.junit.jupiter.api.Test;

import java.io.InputStream;

import static org.junit.jupiter.api.Assertions.*;

class ColladaImporterTest {

   @Test
   void daeGeometryMaterialSkinAndAnimationAreRead() throws Exception {
      ColladaModel model;
      try (InputStream in = getClass().getResourceAsStream("skinned.dae")) {
         model = ColladaImporter.loadModel("skinned.dae", in);
      }
      assertNotNull(model);
      TriangleMesh mesh = model.getGeometryArray()[0].getTriangleMeshArray()[0];
      assertEquals(3, mesh.getVertexCount());
      assertEquals(2.0f, mesh.getVertexBuffer().get(7), 0);
      // Material symbol -> effect -> sampler -> surface -> image -> file name.
      assertEquals("skin.png", mesh.getColladaMaterial().getTextureName());
      assertEquals(0.2f, mesh.getColladaMaterial().getEmissive().g, 1e-6);

      // Skeleton from the visual scene, inverse bind matrices from the skin.
      assertEquals("root", model.getRootJointName());
      Joint root = model.getJoint("root");
      Joint bone = model.getJoint("bone");
      assertSame(root, bone.getParent());
      // The bone's bind matrix carries 1, 1 in m03 and m13, and its inverse undoes the x part with
      // -1.
      assertEquals(1.0f, bone.getOriginalBindMatrix().m03, 1e-6);
      assertEquals(1.0f, bone.getOriginalBindMatrix().m13, 1e-6);
      assertEquals(-1.0f, bone.getOriginalInvertBindMatrix().m03, 1e-6);
      // Vertex 1 is shared half and half, vertex 2 belongs to the bone alone.
      assertEquals(0.5f, mesh.getWeightBuffer().get(4), 1e-6);
      assertEquals(0.5f, mesh.getWeightBuffer().get(5), 1e-6);
      assertEquals(1.0f, mesh.getWeightBuffer().get(8), 1e-6);
      assertEquals(bone.getBoneIndex(), mesh.getBoneBuffer().get(8));

      // The file's own animation moves the bone from x 1 to x 2 over one second.
      ColladaAnimation animation = model.getColladaAnimation("default");
      assertEquals(2, animation.getKeyFrames().length);
      ForwardKinematics kinematics = new ForwardKinematics();
      kinematics.calculateForwardKinematics(0.5f, animation, false, false, false);
      kinematics.updateBoneTransformations(model, root, null, false);
      // At 0.5 s, halfway from x 1 to x 2, interpolation gives 1.5, while y stays at 1.
      assertEquals(1.5f, bone.getBindMatrix().m03, 1e-5);
      assertEquals(1.0f, bone.getBindMatrix().m13, 1e-5);
   }

   @Test
   void aBrokenDaeGivesNoModel() {
      // An unclosed root element fails to parse, and loadModel returns null rather than throwing.
      assertNull(ColladaImporter.loadModel("broken.dae", new java.io.ByteArrayInputStream("<COLLADA>".getBytes())));
   }
}
