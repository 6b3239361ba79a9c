package com.torrodex.client.renderer.terrain.sky;

import com.torrodex.client.renderer.backend.Queue;

/**
 * Draws the clouds of the sky.
 */
public interface CloudRenderer {
   public void tick();

   public void render(Queue queue);
}
