package com.torrodex.client.renderer;

import com.torrodex.client.WurmEventHandler;
import com.torrodex.client.WurmEventListener;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.model.ModelResourceLoader;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.renderer.model.collada.ColladaModelData;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.math.Transform;

/**
 * Shows a ghost model of the item being placed and lets the player position it: the ghost stands
 * where the pointer is, the wheel turns it, a left click places it and any other button cancels.
 */
public final class ItemPlacer implements WurmEventListener {
   /** Program used for the ghost model while placing. */
   public static Program placingProgram;

   private final World world;
   /** True from startPlacingItem until the placing is cancelled or done. */
   private boolean active;
   private long itemId;
   private ModelResourceWrapper model;
   private float scale;
   private byte rarity;
   private float rotation;
   /** What the pointer is over, and the world position under it (x, height, y). */
   private PickableUnit pickedItem;
   private float xPos;
   private float yPos;
   private float zPos;

   public ItemPlacer(World world) {
      this.world = world;
   }

   public boolean isActive() {
      return active;
   }

   public void startPlacingItem(long id, String name, String model, byte material, float scale, byte rarity) {
      this.itemId = id;
      this.model = ModelResourceLoader.getModel(model);
      this.scale = scale;
      this.rarity = rarity;
      this.rotation = 0.0f;
      active = true;
   }

   /** Ends the placing; when placed, tells the server where the item goes. */
   public void cancelPlacing(boolean placed) {
      if (placed && active) {
         world.getServerConnection().sendPlaceItem(itemId, pickedItem != null ? pickedItem.getId() : -1L, xPos, zPos, yPos, rotation);
      }
      active = false;
      model = null;
   }

   public void setPickedItem(PickableUnit pickedItem) {
      this.pickedItem = pickedItem;
   }

   public void setPosition(float x, float y, float z) {
      xPos = x;
      yPos = y;
      zPos = z;
   }

   /** Queues the ghost; it writes no depth, so the position under the pointer is the world's. */
   public void render(Queue queue) {
      if (!model.isLoaded()) {
         return;
      }
      // Nothing poses the ghost, so a model with an idle animation is shown as it stands.
      if (model.getModelData() instanceof ColladaModelData) {
         ((ColladaModelData) model.getModelData()).setShouldBeRendered(true);
      }
      Transform transform = new Transform();
      transform.rotation.fromAngles(0.0f, (float) Math.toRadians(rotation), 0.0f);
      transform.translation.set(xPos - world.getRenderOriginX(), yPos, zPos - world.getRenderOriginY());
      queue.setPrimaryLightManager(world.getLightManager(world.getPlayerLayer()));
      model.render(queue, new Matrix().fromTransformAndScale(transform, scale), null, null, null, null, RenderState.RENDERSTATE_ALPHABLEND,
            ModelRenderMode.RENDER_NORMAL, rarity, 0.0f, TriangleMesh.LODLevel.NONE);
   }

   /** Nothing is drawn off screen: the position comes from the world's depth (WorldRender.updatePlacePosition). */
   public void renderOffscreen(int width, int height) {
   }

   /** See renderOffscreen. */
   public void analyzeOffscreen(int x, int y) {
   }

   @Override
   public void keyPressed(int keyCode, char keyChar) {
   }

   @Override
   public void keyTyped(char keyChar) {
   }

   @Override
   public void keyReleased(int keyCode, char keyChar) {
   }

   @Override
   public boolean mousePressed(int x, int y, int button, int clickCount) {
      if (!active) {
         return false;
      }
      cancelPlacing(button == WurmEventHandler.LEFT_BUTTON);
      return true;
   }

   @Override
   public void mouseReleased(int x, int y, int button) {
   }

   @Override
   public void mouseDragged(int x, int y) {
   }

   @Override
   public void mouseMoved(int x, int y) {
   }

   @Override
   public void mouseExited() {
   }

   @Override
   public void mouseWheeled(int x, int y, int wheel) {
      if (active) {
         rotation += wheel > 0 ? 15.0f : -15.0f;
      }
   }
}
