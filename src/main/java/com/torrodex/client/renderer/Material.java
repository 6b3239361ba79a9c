package com.torrodex.client.renderer;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.shaders.Program;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A shader program loaded by resource name ("material.*") with its default uniform bindings. The
 * resource is a properties file: "program" names the program, "defines" lists names to define in
 * its sources, and each "sampler.NAME = unit" binds a sampler uniform to a texture unit. Materials
 * are cached by name and defines; they are built on the GL thread (see preload).
 */
public final class Material {
   /** The materials the renderer uses, with the extra defines it asks for. */
   private static final String[][] PRELOAD = { { "material.mesh.static", "" }, { "material.mesh.static_solid", "" },
         { "material.mesh.static_rare", "" }, { "material.mesh.masked.static", "" }, { "material.mesh.masked_rare", "" },
         { "material.mesh.vegetation", "" }, { "material.mesh.skin", "" }, { "material.mesh.skin_solid", "" },
         { "material.mesh.skin_rare", "" }, { "material.mesh.masked.skin", "" }, { "material.mesh.masked.skin_rare", "" },
         { "material.terrain.bumpmap", "" }, { "material.vsm", "" }, { "material.vsm_skin", "" }, { "material.vsm_alphatest", "" },
         { "material.vsm_skin_alphatest", "" }, { "material.water", "" }, { "material.gbuffer.static", "" },
         { "material.gbuffer.static", "#define USE_RARITY" }, { "material.gbuffer.skin", "" }, { "material.gbuffer.skin", "#define USE_RARITY" },
         { "material.gbuffer.mask", "" }, { "material.gbuffer.mask", "#define USE_RARITY" }, { "material.gbuffer.skin_mask", "" },
         { "material.gbuffer.skin_mask", "#define USE_RARITY" }, { "material.gbuffer.terrain", "" } };

   private static final Map<String, Material> materials = new HashMap<>();

   private final Program program;
   private final Map<String, Integer> samplers;

   private Material(Program program, Map<String, Integer> samplers) {
      this.program = program;
      this.samplers = samplers;
   }

   /**
    * Loads all materials ahead of use, on the GL thread, so later loads from other threads find
    * them built.
    */
   public static void preload() {
      if (Options.useGLSL.disabled()) {
         return;
      }
      for (String[] material : PRELOAD) {
         load(material[0], material[1]);
      }
   }

   public static Material load(String name) {
      return load(name, "");
   }

   /**
    * @param defines source lines put in front of the shader sources, e.g. "#define USE_RARITY"
    * @return the material, or null when GLSL is off or it cannot be built
    */
   public static synchronized Material load(String name, String defines) {
      String key = name + "|" + defines;
      if (materials.containsKey(key)) {
         return materials.get(key);
      }
      Material material = build(name, defines);
      materials.put(key, material);
      return material;
   }

   private static Material build(String name, String defines) {
      if (Options.useGLSL.disabled()) {
         return null;
      }
      Properties properties = new Properties();
      try (InputStream in = WurmClientBase.getResourceManager().getResourceAsStream(name)) {
         properties.load(in);
      } catch (IOException e) {
         System.out.println("Missing material " + name + ": " + e.getMessage());
         return null;
      }
      StringBuilder allDefines = new StringBuilder();
      for (String define : properties.getProperty("defines", "").trim().split("\\s+")) {
         if (!define.isEmpty()) {
            allDefines.append("#define ").append(define).append('\n');
         }
      }
      allDefines.append(defines);
      Program program = Program.load(properties.getProperty("program", ""), allDefines.toString());
      if (program == null) {
         return null;
      }
      Map<String, Integer> samplers = new LinkedHashMap<>();
      for (String key : properties.stringPropertyNames()) {
         if (key.startsWith("sampler.")) {
            samplers.put(key.substring("sampler.".length()), Integer.valueOf(properties.getProperty(key).trim()));
         }
      }
      return new Material(program, samplers);
   }

   /** VertexBuffer hands the weights and bone indices to the shader only from a buffer object. */
   public static boolean gpuSkinningSupported() {
      return Options.gpuSkinning.value() && !Options.useGLSL.disabled() && !Options.useVBO.disabled();
   }

   /**
    * @return a new instance with its own uniform values
    */
   public MaterialInstance instance() {
      return new MaterialInstance(this);
   }

   Program getProgram() {
      return program;
   }

   Map<String, Integer> getSamplers() {
      return samplers;
   }
}
