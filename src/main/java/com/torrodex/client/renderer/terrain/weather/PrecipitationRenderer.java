/*
 * Contract shared by the rain and snow renderers: queue a frame's geometry, set intensity, release
 * buffers.
 */
package com.torrodex.client.renderer.terrain.weather;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Queue;

public interface PrecipitationRenderer {
	void render(Queue q, World world);
	void setPrecipAmount(float precipAmount);
	void cleanup();
}
