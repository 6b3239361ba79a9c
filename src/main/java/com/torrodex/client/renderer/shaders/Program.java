package com.torrodex.client.renderer.shaders;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.options.Options;
import com.torrodex.client.resources.Resources;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/**
 * A linked GLSL program loaded by resource name ("program.*"): the sources are the resources
 * name + ".vertex" and name + ".fragment". Generic attributes are bound to the locations the
 * backend feeds: 0 position, 1 weights, 2 normal, 3 colour, 7 bone indices, 8 and 9 texture
 * coordinates. Programs are built on the GL thread and cached by name and defines.
 */
public final class Program {
   private static final Map<String, Program> programs = new HashMap<>();
   private static final String[] ATTRIBUTES = { "position", "weights", "normal", "color", null, null, null, "boneIndices", "texCoord0",
         "texCoord1" };

   private final String name;
   private int id;
   private final Map<String, Uniform> uniforms = new HashMap<>();

   private Program(String name) {
      this.name = name;
   }

   /**
    * @return the program, or null when GLSL is off or it cannot be built
    */
   public static Program load(String name) {
      return load(name, "");
   }

   /**
    * @param defines define lines put in front of both sources, may be empty
    * @return the program, or null when GLSL is off or it cannot be built
    */
   public static synchronized Program load(String name, String defines) {
      if (Options.useGLSL.disabled()) {
         return null;
      }
      String key = name + "|" + defines;
      if (programs.containsKey(key)) {
         return programs.get(key);
      }
      Program program = build(name, defines);
      programs.put(key, program);
      return program;
   }

   private static Program build(String name, String defines) {
      Resources resources = WurmClientBase.getResourceManager();
      if (!resources.resourceExists(name + ".vertex", false) || !resources.resourceExists(name + ".fragment", false)) {
         System.out.println("Missing program " + name);
         return null;
      }
      int vertex = Shader.compile(GL20.GL_VERTEX_SHADER, name + ".vertex", defines, resources.getResourceAsString(name + ".vertex"));
      int fragment = Shader.compile(GL20.GL_FRAGMENT_SHADER, name + ".fragment", defines, resources.getResourceAsString(name + ".fragment"));
      if (vertex == 0 || fragment == 0) {
         GL20.glDeleteShader(vertex);
         GL20.glDeleteShader(fragment);
         return null;
      }
      int id = GL20.glCreateProgram();
      GL20.glAttachShader(id, vertex);
      GL20.glAttachShader(id, fragment);
      for (int i = 0; i < ATTRIBUTES.length; i++) {
         if (ATTRIBUTES[i] != null) {
            GL20.glBindAttribLocation(id, i, ATTRIBUTES[i]);
         }
      }
      GL20.glLinkProgram(id);
      GL20.glDeleteShader(vertex);
      GL20.glDeleteShader(fragment);
      if (GL20.glGetProgrami(id, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
         System.out.println("Program " + name + " does not link: " + GL20.glGetProgramInfoLog(id, 8192));
         GL20.glDeleteProgram(id);
         return null;
      }
      Program program = new Program(name);
      program.id = id;
      int count = GL20.glGetProgrami(id, GL20.GL_ACTIVE_UNIFORMS);
      for (int i = 0; i < count; i++) {
         String uniformName = GL20.glGetActiveUniform(id, i, 256);
         int size = GL20.glGetActiveUniformSize(id, i);
         int type = GL20.glGetActiveUniformType(id, i);
         // Arrays are reported as "name[0]"; they are looked up by their plain name.
         if (uniformName.endsWith("[0]")) {
            uniformName = uniformName.substring(0, uniformName.length() - 3);
         }
         int location = GL20.glGetUniformLocation(id, uniformName);
         program.uniforms.put(uniformName, new Uniform(location, size * Uniform.components(type), type));
      }
      return program;
   }

   /**
    * @return the GL program id
    */
   public int getId() {
      return id;
   }

   /**
    * @return the active uniform; a uniform the program lacks (or the compiler dropped) is returned
    *         with location -1, which GL ignores
    */
   public Uniform getUniformByName(String name) {
      Uniform uniform = uniforms.get(name);
      return uniform != null ? uniform : new Uniform(-1, 0, GL11.GL_FLOAT);
   }

   /**
    * @return whether the program uses the uniform
    */
   public boolean hasUniform(String name) {
      return uniforms.containsKey(name);
   }

   public void bind() {
      GL20.glUseProgram(id);
   }

   public void unbind() {
      GL20.glUseProgram(0);
   }
}
