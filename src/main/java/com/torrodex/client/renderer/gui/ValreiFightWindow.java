package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.gui.maps.valrei.fights.ValreiFightRenderer;
import com.torrodex.client.renderer.gui.text.TextFont;

import java.nio.ByteBuffer;

/**
 * Replays one Valrei fight: the fight renderer draws the board and the two fighters off screen,
 * the window shows that picture and the text of the current step.
 */
public final class ValreiFightWindow extends WWindow {
   private static final int WIDTH = 520;
   private static final int HEIGHT = 320;

   final ValreiFightRenderer fightRenderer;

   ValreiFightWindow(long fighter1, String fighterName1, long fighter2, String fighterName2, short[] actionIds, ByteBuffer[] actions) {
      super("Valrei fight window");
      setTitle(fighterName1 + " vs " + fighterName2);
      resizable = false;
      setComponent(new WurmPanel(WIDTH, HEIGHT, true));
      fightRenderer = new ValreiFightRenderer(hud.getWorld());
      fightRenderer.addEntity(fighter1, fighterName1);
      fightRenderer.addEntity(fighter2, fighterName2);
      fightRenderer.loadActions(actionIds, actions);
      setInitialSize(WIDTH + 6, HEIGHT + 25, false);
   }

   /** Plays the fight on: the next step when the current one is over, and draws it off screen. */
   @Override
   public void gameTick() {
      super.gameTick();
      fightRenderer.tick();
      fightRenderer.renderFight();
   }

   @Override
   protected void renderComponent(Queue queue, float alpha) {
      super.renderComponent(queue, alpha);
      // The off-screen picture is stored bottom row first.
      Renderer.texturedQuadAlphaBlend(queue, fightRenderer.getTexture(), 1f, 1f, 1f, 1f, x + 3, y + 21, WIDTH, HEIGHT, 0f, 1f, 1f, -1f);
      final TextFont font = TextFont.getText();
      font.moveTo(x + 10, y + 21 + HEIGHT - 8);
      font.paint(queue, fightRenderer.getActionText());
   }

   @Override
   void closePressed() {
      hud.removeDynamicComponent(this);
   }
}
