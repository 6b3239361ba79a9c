package com.torrodex.client.renderer.shaders;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/**
 * Shader source handling shared by all programs: every source gets the GLSL version and the
 * light-count define in front of it.
 */
public final class Shader {
   private static int maxLights;
   private static String defines = "#version 120\n#define MAX_LIGHTS 0\n";

   private Shader() {
   }

   /**
    * Sets the defines put in front of every shader source.
    *
    * @param maxLights number of secondary lights the shaders handle
    */
   public static void initializeDefines(int maxLights) {
      Shader.maxLights = maxLights;
      defines = "#version 120\n#define MAX_LIGHTS " + maxLights + "\n";
   }

   /**
    * @return the number of secondary lights the shaders handle
    */
   public static int getMaxLights() {
      return maxLights;
   }

   /**
    * Compiles a shader of the given type (GL_VERTEX_SHADER or GL_FRAGMENT_SHADER).
    *
    * @param extraDefines more define lines, may be empty
    * @return the shader id, or 0 when it does not compile (the log is printed)
    */
   static int compile(int type, String name, String extraDefines, String source) {
      int shader = GL20.glCreateShader(type);
      GL20.glShaderSource(shader, defines + extraDefines + "\n#line 1\n" + source);
      GL20.glCompileShader(shader);
      if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
         System.out.println("Shader " + name + " does not compile: " + GL20.glGetShaderInfoLog(shader, 8192));
         GL20.glDeleteShader(shader);
         return 0;
      }
      return shader;
   }
}
