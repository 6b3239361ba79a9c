/*
 * Opens a GL window once, preloads materials, then checks three things. Every material name the
 * renderer uses loads with a linked program. Skinning materials reserve room for bones, and GPU
 * skinning is off without buffer objects. A static mesh material draws a coloured square that
 * reads back from the screen. All tests share the context that window() sets up, and drawing goes
 * from a Pipeline over the back buffer through a Queue holding one Primitive before a pixel is
 * read.
 */
package com.torrodex.client.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrodex.client.GLWindow;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.backend.BackBuffer;
import com.torrodex.client.renderer.backend.Pipeline;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.shaders.StateUniformManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MaterialTest {
   /**
    * Each name here goes through Material.load in the first test, so a material added to the
    * renderer should be added here to get its shaders compiled under test.
    */
   private static final String[] MATERIALS = { "material.mesh.static", "material.mesh.static_solid", "material.mesh.static_rare",
         "material.mesh.masked.static", "material.mesh.masked_rare", "material.mesh.vegetation", "material.mesh.skin",
         "material.mesh.skin_solid", "material.mesh.skin_rare", "material.mesh.masked.skin", "material.mesh.masked.skin_rare",
         "material.terrain.bumpmap", "material.gbuffer.static", "material.gbuffer.skin", "material.gbuffer.mask",
         "material.gbuffer.skin_mask", "material.gbuffer.terrain", "material.vsm", "material.vsm_skin", "material.vsm_alphatest",
         "material.vsm_skin_alphatest", "material.water" };

   @BeforeAll
   static void window() throws Exception {
      // The GL context must exist before any material is loaded or preloaded, so the window opens
      // first.
      GLWindow.open();
      Material.preload();
   }

   @Test
   void everyMaterialTheRendererLoadsCompilesAndLinks() {
      for (String name : MATERIALS) {
         Material material = Material.load(name);
         assertNotNull(material, name);
         assertNotNull(material.instance().getProgram(), name);
      }
      // The four gbuffer materials are also loaded with an extra define, which gives a second
      // program variant of each; a null means that variant did not load.
      for (String name : new String[] { "material.gbuffer.static", "material.gbuffer.skin", "material.gbuffer.mask", "material.gbuffer.skin_mask" }) {
         assertNotNull(Material.load(name, "#define USE_RARITY"), name + " rare");
      }
   }

   @Test
   void skinnedMaterialsHaveRoomForBones() {
      MaterialInstance skin = Material.load("material.mesh.skin").instance();
      assertTrue(skin.hasGPUSkinning());
      // The bone uniform must be a whole number of 8-element groups and hold at least 60 of them,
      // that is 480 elements or more.
      assertEquals(0, skin.getUniformDimension(StateUniformManager.UNIFORM_NAME_BONES) % 8);
      assertTrue(skin.getUniformDimension(StateUniformManager.UNIFORM_NAME_BONES) >= 8 * 60);
      assertFalse(Material.load("material.mesh.static").instance().hasGPUSkinning());
      // Bone weights reach a skinning shader only from buffer objects.
      int vbo = Options.useVBO.value();
      // The option's value is saved first and put back afterwards so later tests in the shared
      // context see it unchanged.
      Options.useVBO.setDisabled();
      assertFalse(Material.gpuSkinningSupported());
      Options.useVBO.set(vbo);
   }

   @Test
   void meshMaterialDrawsTheTextureTimesTheVertexColourOnTheLegacyPath() {
      Pipeline pipeline = new Pipeline(new BackBuffer());
      pipeline.setViewport(0, 0, GLWindow.WIDTH, GLWindow.HEIGHT);
      pipeline.clear(true, true, Color.BLACK, 1.0f);
      Queue queue = new Queue(16, false);
      pipeline.addQueue(Queue.QUEUE_OBJECTS, queue);
      queue.getProjectionMatrix().orthoProjection(0.0f, GLWindow.WIDTH, 0.0f, GLWindow.HEIGHT, -1.0f, 1.0f);
      MaterialInstance instance = Material.load("material.mesh.static").instance();
      // Magenta vertex colour (1, 0, 1): the pixel read back below must stay above 200 in red and
      // blue and under 30 in green.
      Primitive p = Primitive.createColoredSquare2D(new Color(1.0f, 0.0f, 1.0f, 1.0f));
      // The material's program and its bindings for that program replace what the primitive was
      // created with.
      p.program = instance.getProgram();
      p.bindings = instance.getProgramBindings(p.program);
      Matrix model = new Matrix();
      // Scaled to the full window at the origin, the square covers the whole viewport under the
      // orthographic projection.
      model.scaleAndTranslate2D(0.0f, 0.0f, GLWindow.WIDTH, GLWindow.HEIGHT);
      queue.queue(p, model);
      assertTrue(pipeline.flush());
      // Unbinding after the flush keeps this program from staying bound in the context the other
      // tests share.
      p.program.unbind();

      int[] pixel = GLWindow.readPixel(32, 24);
      // Ranges rather than exact bytes are checked, with the actual values in the failure message.
      assertTrue(pixel[0] > 200 && pixel[1] < 30 && pixel[2] > 200, pixel[0] + "," + pixel[1] + "," + pixel[2]);
   }
}
