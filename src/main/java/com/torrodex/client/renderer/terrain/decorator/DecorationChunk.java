package com.torrodex.client.renderer.terrain.decorator;

import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Material;
import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.terrain.decorator.decorators.TileDecorator;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.GLHelper;

import java.nio.FloatBuffer;

/**
 * Batch of decoration sprites of one tile: each sprite is an upright quad standing on the ground
 * between its two points. (The decorators' models are drawn by the cell renderer.)
 */
public final class DecorationChunk {
   private static final int MAX_SPRITES = 32;
   /** Two triangles of three vertices per sprite. */
   private static final int VERTICES_PER_SPRITE = 6;
   private static MaterialInstance material;
   private static MaterialInstance deferredMaterial;

   private final World world;
   private final DecoratorSprite[] sprites = new DecoratorSprite[MAX_SPRITES];
   private VertexBuffer vertex;
   private Texture texture;
   private int numSprites;
   private int xTile;
   private int yTile;
   private boolean placed;

   static {
      if (useShaders()) {
         material = Material.load("material.mesh.vegetation").instance();
         if (GLHelper.useDeferredShading()) {
            deferredMaterial = Material.load("material.gbuffer.mask").instance();
         }
      }
   }

   public DecorationChunk(World world) {
      this.world = world;
   }

   /**
    * @return whether sprites are drawn by shaders (which then light them by the ground normal)
    */
   public static boolean useShaders() {
      return !Options.useGLSL.disabled();
   }

   /**
    * Moves the chunk to tile offset (x, y) and rebuilds its sprites. Without force a chunk already
    * at (x, y) is kept.
    */
   public void setOffsetAndUpdateSprites(int x, int y, boolean force) {
      if (!force && placed && x == xTile && y == yTile) {
         return;
      }
      xTile = x;
      yTile = y;
      placed = true;
      TileDecorator decorator = TileDecorator.getTileDecorators(world, x, y);
      String textureName = decorator == null ? null : decorator.getSpriteTextureName();
      if (textureName == null) {
         numSprites = 0;
         return;
      }
      int count = decorator.addSprites(sprites, x, y);
      if (vertex == null) {
         vertex = VertexBuffer.create(VertexBuffer.Usage.DECORATION, MAX_SPRITES * VERTICES_PER_SPRITE, true, false, true, true, false, 2, 0, true, true);
      }
      texture = ResourceTextureLoader.getTexture(textureName);
      float ox = world.getRenderOriginX();
      float oy = world.getRenderOriginY();
      FloatBuffer data = vertex.lock();
      for (int i = 0; i < count; i++) {
         DecoratorSprite s = sprites[i];
         float u0 = s.getFlipped() ? s.getUTexOffs() + s.getUSize() : s.getUTexOffs();
         float u1 = s.getFlipped() ? s.getUTexOffs() : s.getUTexOffs() + s.getUSize();
         float vTop = s.getVTexOffs();
         float vBottom = s.getVTexOffs() + s.getVSize();
         float h0 = s.getGroundHeight0();
         float h1 = s.getGroundHeight1();
         // Bottom left, top left, bottom right; bottom right, top left, top right.
         put(data, s, s.getX0() - ox, h0, s.getY0() - oy, s.getGroundNormal0(), u0, vBottom);
         put(data, s, s.getX0() - ox, h0 + s.getSpriteHeight(), s.getY0() - oy, s.getGroundNormal0(), u0, vTop);
         put(data, s, s.getX1() - ox, h1, s.getY1() - oy, s.getGroundNormal1(), u1, vBottom);
         put(data, s, s.getX1() - ox, h1, s.getY1() - oy, s.getGroundNormal1(), u1, vBottom);
         put(data, s, s.getX0() - ox, h0 + s.getSpriteHeight(), s.getY0() - oy, s.getGroundNormal0(), u0, vTop);
         put(data, s, s.getX1() - ox, h1 + s.getSpriteHeight(), s.getY1() - oy, s.getGroundNormal1(), u1, vTop);
      }
      vertex.unlock();
      numSprites = count;
   }

   /**
    * Ground normals are (x, y horizontal, z up); vertices keep height second.
    */
   private static void put(FloatBuffer data, DecoratorSprite s, float x, float h, float y, float[] normal, float u, float v) {
      data.put(x).put(h).put(y);
      data.put(normal[0]).put(normal[2]).put(normal[1]);
      data.put(s.getR()).put(s.getG()).put(s.getB()).put(1.0f);
      data.put(u).put(v);
   }

   public void render(Queue queue) {
      if (numSprites == 0) {
         return;
      }
      Primitive p = queue.reservePrimitive();
      p.setDefaultState();
      p.type = Primitive.Type.TRIANGLES;
      p.vertex = vertex;
      p.index = null;
      p.offset = 0;
      p.num = numSprites * 2;
      p.twosided = true;
      p.alphatest = Primitive.TestFunc.GREATEREQUAL;
      p.alphaval = 0.5f;
      p.texture[0] = texture;
      p.texenv[0] = Primitive.TexEnv.MODULATE;
      p.lightManager = queue.getPrimaryLightManager();
      MaterialInstance used = queue.isDeferred() ? deferredMaterial : material;
      if (used != null) {
         p.program = used.getProgram();
         p.bindings = used.getProgramBindings(p.program);
         p.materialInstance = used;
      }
      queue.queue(p, null);
   }
}
