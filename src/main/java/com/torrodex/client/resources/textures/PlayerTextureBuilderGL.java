/*
 * Composites a player's body texture on the GPU, all inside the constructor. It makes a square
 * offscreen target sized by lowRes or the texture size option, puts an orthographic queue over it
 * and clears the target to transparent. It then queues one quad per layer at a fixed offset of a
 * 2048-pixel layout, scaled to the target, and flushes once. Layers are looked up in the given map
 * by name, with a resolution folder inserted, and only the base layer is tinted with the skin
 * colour program. The result is read through getTexture and freed through delete.
 */
package com.torrodex.client.resources.textures;

import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Offscreen;
import com.torrodex.client.renderer.backend.Pipeline;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.cell.PlayerArmorBuilderComponent;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.resources.ResourceUrl;

import java.util.Map;

/**
 * Draws a player's body texture on the GPU from the prepared layer textures: base, cloth, skin
 * colour and armour. Layers and offsets follow PlayerTextureBuilder (2048-pixel layout, each layer
 * at its own size); it renders once, in the constructor, into an offscreen target kept for
 * getTexture.
 */
public final class PlayerTextureBuilderGL {
   /**
    * Zero alpha, so target pixels that no layer covers stay transparent.
    */
   private static final Color clearWithTransparent = new Color(0.0f, 0.0f, 0.0f, 0.0f);

   /** Same program as the face builder: tex0 the layer, tex1 the skin colour. */
   private static Program skinProgram = Program.load("program.skinColor");
   /**
    * Stays null when the program did not load; draw then skips tinting, so these bindings are
    * never used without the program.
    */
   private static ProgramBindings skinBindings;
   static {
      if (skinProgram != null) {
         skinBindings = new ProgramBindings();
         // Sampler tex1 reads texture unit 1, which draw fills with the skin colour texture.
         skinBindings.bindUniformSampler(skinProgram.getUniformByName("tex1").getLocation(), 1);
      }
   }

   private final Map<String, Texture> textures;
   private final String textureResolution;
   private final float scaleFactor;
   private final Texture skin;
   private final Offscreen targetScreen;
   private Queue queue;

   public PlayerTextureBuilderGL(Map<String, Texture> textures, ResourceUrl modelPath, String baseTextureName, String baseClothTextureName,
         String skinColourName, Map<String, PlayerArmorBuilderComponent> armorTextures, byte kingdomId, boolean lowRes, boolean compress) {
      this.textures = textures;
      // Example: a size of 1024 gives scaleFactor 0.5 and inserts the folder "1024"; lowRes gives
      // 256 and 0.125.
      int texSize = lowRes ? 256 : Options.getTextureSize(Options.maxTextureSize);
      textureResolution = String.valueOf(texSize);
      scaleFactor = texSize / 2048f;
      // May be null when the name is null or not in the map; the base layer is then drawn
      // untinted.
      skin = prepared(skinColourName);

      targetScreen = new Offscreen();
      targetScreen.init(texSize, texSize, false, true, true, false, true);
      Pipeline targetPipeline = new Pipeline(targetScreen);
      targetPipeline.setViewport(0, 0, targetScreen.getWidth(), targetScreen.getHeight());
      queue = new Queue(64, false);
      Matrix ortho = new Matrix();
      // The projection spans texSize units each way, so quad positions and sizes below are in
      // target pixels.
      ortho.orthoProjection(0, texSize, texSize, 0, -1, 1);
      queue.setProjectionMatrix(ortho);
      queue.setViewMatrix(null);
      targetPipeline.addQueue(0, queue);
      // The clear is set before any quad is queued.
      targetPipeline.clear(true, false, clearWithTransparent, 0);

      // Drawing order sets the layering: tinted skin base, base cloth, then armour in map order.
      draw("base", prepared(baseTextureName), true);
      draw("base", prepared(baseClothTextureName), false);
      // A null map draws no armour; null components are skipped, and each texture of a component
      // is drawn at the place named by its key.
      if (armorTextures != null) {
         for (Map.Entry<String, PlayerArmorBuilderComponent> entry : armorTextures.entrySet()) {
            if (entry.getValue() == null) {
               continue;
            }
            for (String name : entry.getValue().getTextureList()) {
               draw(entry.getKey(), prepared(name), false);
            }
         }
      }

      targetPipeline.setTarget(targetScreen);
      // All queued quads are rendered in this one flush; draw is only usable before this point,
      // since the queue is dropped next.
      targetPipeline.flush();
      queue = null;
   }

   /** Looks a layer up under the name PlayerTexture's loader stored it by. */
   private Texture prepared(String name) {
      if (name == null) {
         return null;
      }
      // Skin colour names, masks and names with no folder are looked up unchanged.
      if (name.contains("skinColor") || name.contains("Masks/") || name.indexOf('/') == -1) {
         return textures.get(name);
      }
      int slash = name.indexOf('/');
      // Example at 1024: "Textures/body.png" is looked up as "Textures/1024/body.png"; a missing
      // key gives null, which draw skips.
      return textures.get(name.substring(0, slash) + "/" + textureResolution + name.substring(slash));
   }

   private void draw(String place, Texture texture, boolean tinted) {
      if (texture == null || place == null) {
         return;
      }
      float x;
      float y;
      // Several places share an offset, such as base and torso at the origin; a place not listed
      // draws nothing.
      switch (place) {
         case "head": case "helmetNeck": x = 0; y = 1432; break;
         case "legs": x = 1100; y = 906; break;
         case "LLL": x = 1564; y = 1412; break;
         case "LLR": x = 1080; y = 1412; break;
         case "torso": case "helmetTorso": case "tabardTop": case "base": x = 0; y = 0; break;
         case "UAL": x = 1574; y = 0; break;
         case "UAR": x = 1100; y = 0; break;
         case "LAL": x = 1574; y = 378; break;
         case "LAR": x = 1100; y = 378; break;
         case "handL": x = 350; y = 1090; break;
         case "handR": x = 0; y = 1090; break;
         case "footL": x = 700; y = 1278; break;
         case "footR": x = 700; y = 1090; break;
         case "tasset": x = 0; y = 699; break;
         case "cape": x = 934; y = 1466; break;
         case "belt": x = 1020; y = 0; break;
         case "tabardDown": x = 670; y = 1466; break;
         default: return;
      }
      Primitive p = queue.reservePrimitive();
      p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
      p.texture[0] = texture;
      p.vertex = Primitive.staticVertexSquare2D;
      p.type = Primitive.Type.TRIANGLESTRIP;
      p.num = 2;
      // Alpha blending lets each later layer cover earlier ones only where it is opaque.
      p.blendmode = Primitive.BlendMode.ALPHABLEND;
      p.twosided = true;
      // Tinting needs all three: the request, a skin texture and a loaded program.
      if (tinted && skin != null && skinProgram != null) {
         p.texture[1] = skin;
         p.program = skinProgram;
         p.bindings = skinBindings;
      }
      Matrix matrix = new Matrix();
      // Offsets are scaled and cut to whole pixels, so "legs" at 1024 lands at (550, 453); the
      // quad takes the texture's own width and height unscaled, so each layer must already be at
      // the target's resolution.
      matrix.fromTranslationAndNonUniformScale((int) (x * scaleFactor), (int) (y * scaleFactor), 0.0f, texture.getWidth(), texture.getHeight(), 0.0f);
      queue.queue(p, matrix);
   }

   public Texture getTexture() {
      return targetScreen.getTexture();
   }

   /** Releases the texture. */
   public void delete() {
      targetScreen.delete();
   }
}
