package com.torrodex.client.renderer.shaders;

import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.BufferUtil;

import java.nio.FloatBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Global uniform values (time, wind, player position, colours, shadow map) that programs
 * declaring them receive. Each buffer is kept ready to read.
 */
public final class StateUniformManager {
   /** Uniform holding the bone dual quaternions of GPU skinning, 8 floats per bone. */
   public static final String UNIFORM_NAME_BONES = "bones";

   private static final StateUniformManager instance = new StateUniformManager();

   private final FloatBuffer time = BufferUtil.newFloatBuffer(4);
   private final FloatBuffer wind = BufferUtil.newFloatBuffer(4);
   private final FloatBuffer playerPos = BufferUtil.newFloatBuffer(4);
   private final FloatBuffer materialColor = BufferUtil.newFloatBuffer(4);
   private final FloatBuffer secondaryColor = BufferUtil.newFloatBuffer(4);
   private final FloatBuffer sse = BufferUtil.newFloatBuffer(3);
   private final FloatBuffer shadowParams = BufferUtil.newFloatBuffer(4);
   private final FloatBuffer shadowViewMatrix = BufferUtil.newFloatBuffer(16);
   private final FloatBuffer shadowProjectionMatrix = BufferUtil.newFloatBuffer(16);
   private Texture shadowMap;

   private final Map<String, FloatBuffer> uniforms = new LinkedHashMap<>();

   private StateUniformManager() {
      uniforms.put("time", time);
      uniforms.put("wind", wind);
      uniforms.put("playerPos", playerPos);
      uniforms.put("materialColor", materialColor);
      uniforms.put("secondaryColor", secondaryColor);
      uniforms.put("shadowParams", shadowParams);
      uniforms.put("shadowView", shadowViewMatrix);
      uniforms.put("shadowProjection", shadowProjectionMatrix);
   }

   public static StateUniformManager get() {
      return instance;
   }

   /**
    * @param norm milliseconds within the second, 0..1
    * @param bounce 0..1..0 over two seconds
    * @param sinceStart seconds since the renderer was created
    * @param sin sine of sinceStart
    */
   public void setTime(float norm, float bounce, float sinceStart, float sin) {
      fill(time, norm, bounce, sinceStart, sin);
   }

   public void setWind(float x, float h, float y, float force) {
      fill(wind, x, h, y, force);
   }

   public void setPlayerPos(float x, float h, float y, float w) {
      fill(playerPos, x, h, y, w);
   }

   public void setMaterialColor(float r, float g, float b, float a) {
      fill(materialColor, r, g, b, a);
   }

   public void setSecondaryColor(float r, float g, float b, float a) {
      fill(secondaryColor, r, g, b, a);
   }

   /**
    * Specular, shininess and emissive of the primitive drawn next.
    */
   public void setSSE(float specular, float shininess, float emissive) {
      fill(sse, specular, shininess, emissive);
   }

   /**
    * @return the state uniforms by their GLSL name; the buffers keep their identity, so bindings
    *         of them always see the current values
    */
   public Map<String, FloatBuffer> getUniforms() {
      return uniforms;
   }

   public FloatBuffer getSSE() {
      return sse;
   }

   public void setShadowMap(Texture shadowMap) {
      this.shadowMap = shadowMap;
   }

   public Texture getShadowMap() {
      return shadowMap;
   }

   /**
    * Light-space origin (x, y, z) and the maximum shadow casting distance.
    */
   public void setShadowParams(float x, float y, float z, float maxDistance) {
      fill(shadowParams, x, y, z, maxDistance);
   }

   public FloatBuffer getShadowParams() {
      return shadowParams;
   }

   public void setShadowViewMatrix(Matrix matrix) {
      copy(shadowViewMatrix, matrix);
   }

   public FloatBuffer getShadowViewMatrix() {
      return shadowViewMatrix;
   }

   public void setShadowProjectionMatrix(Matrix matrix) {
      copy(shadowProjectionMatrix, matrix);
   }

   public FloatBuffer getShadowProjectionMatrix() {
      return shadowProjectionMatrix;
   }

   private static void fill(FloatBuffer buffer, float... values) {
      buffer.clear();
      buffer.put(values);
      buffer.flip();
   }

   private static void copy(FloatBuffer buffer, Matrix matrix) {
      FloatBuffer source = matrix.getBuffer().duplicate();
      source.rewind();
      buffer.clear();
      buffer.put(source);
      buffer.flip();
   }
}
