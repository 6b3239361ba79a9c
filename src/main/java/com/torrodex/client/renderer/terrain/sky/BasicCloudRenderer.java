package com.torrodex.client.renderer.terrain.sky;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.resources.textures.ResourceTextureLoader;

/**
 * The default cloud renderer: one cloud layer over the sky dome, drifting with the wind, lit by the
 * sun's colour and as opaque as the weather is cloudy.
 */
public final class BasicCloudRenderer implements CloudRenderer {
   /** Cloud layer height and half width, in sky dome units (the dome has radius 5). */
   private static final float LAYER_HEIGHT = 1.5f;
   private static final float LAYER_SIZE = 6.0f;

   private final World world;
   private final Matrix modelMatrix = new Matrix();
   private final Color color = new Color();
   private float xOffset;
   private float yOffset;

   public BasicCloudRenderer(World world) {
      this.world = world;
      // Horizontal, facing down at the viewer.
      modelMatrix.fromTranslationRotationAndNonUniformScale(0.0f, LAYER_HEIGHT, 0.0f, (float) Math.toRadians(90.0), 0.0f, 0.0f, LAYER_SIZE, LAYER_SIZE,
            LAYER_SIZE);
   }

   @Override
   public void tick() {
      xOffset = (xOffset + world.getWeather().xWind * 0.0005f) % 1.0f;
      yOffset = (yOffset + world.getWeather().yWind * 0.0005f) % 1.0f;
   }

   @Override
   public void render(Queue queue) {
      float cloudiness = world.getWeather().getCloudiness();
      if (cloudiness <= 0.0f) {
         return;
      }
      Primitive p = queue.reservePrimitive();
      p.copyStateFrom(RenderState.RENDERSTATE_ALPHABLEND);
      p.twosided = true;
      p.texture[0] = ResourceTextureLoader.getTexture("img.texture.sky.clouds");
      p.texenv[0] = Primitive.TexEnv.MODULATE;
      // The primitive's own matrix: the main sky and the reflection fill their queues at once.
      if (p.texturematrix == null) {
         p.texturematrix = new Matrix();
      }
      p.texturematrix.fromTranslationAndNonUniformScale(xOffset, yOffset, 0.0f, 4.0f, 4.0f, 1.0f);
      world.getSky().getSunColor(color, false);
      p.setColor(color.r, color.g, color.b, Math.min(1.0f, cloudiness));
      p.vertex = Primitive.staticVertexSquareCentered2D;
      p.type = Primitive.Type.TRIANGLESTRIP;
      p.num = 2;
      queue.queue(p, modelMatrix);
   }
}
