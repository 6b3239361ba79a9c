/*
 * Checks that the shader programs the renderer asks for by name compile, link and are cached, that
 * their uniforms report the expected dimension, type and location, and that a missing program or
 * uniform gives null or location -1 instead of an exception. All of it runs against a single GL
 * window opened before any test.
 */
package com.torrodex.client.renderer.shaders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrodex.client.GLWindow;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL20;

class ProgramTest {
   @BeforeAll
   static void window() throws Exception {
      // Program.load compiles and links shaders through GL20, which needs the current context this
      // call creates, so it has to run before every test.
      GLWindow.open();
   }

   @Test
   void everyProgramTheRendererLoadsCompilesAndLinks() {
      String[] names = { "program.dirlight", "program.pointlight", "program.fog", "program.blur", "program.rain", "program.caveocclusion",
            "program.tileblend", "program.tile", "program.skinColor" };
      for (String name : names) {
         Program program = Program.load(name);
         assertNotNull(program, name);
         // Loading the same name a second time must return the identical instance, so the loader
         // keeps one Program per name and never rebuilds it.
         assertSame(program, Program.load(name), name + " is cached");
      }
      // The uniforms the deferred renderer, shadow map and sky occlusion bind by name.
      Program dirlight = Program.load("program.dirlight");
      assertEquals(16, dirlight.getUniformByName("sunLight").getDimension());
      assertEquals(GL20.GL_FLOAT_MAT4, dirlight.getUniformByName("invProjView").getType());
      assertEquals(36, Program.load("program.blur").getUniformByName("blurOffset").getDimension());
      assertTrue(Program.load("program.rain").getUniformByName("modelMatrix").getLocation() >= 0);
   }

   @Test
   void missingProgramOrUniformIsReportedNotThrown() {
      assertEquals(null, Program.load("program.nosuchprogram"));
      // The fog program exists and only the uniform name is unknown, yet the lookup still returns
      // an object; its location is -1, which is what GL reports for a uniform name it does not
      // know.
      assertEquals(-1, Program.load("program.fog").getUniformByName("nosuchuniform").getLocation());
   }
}
