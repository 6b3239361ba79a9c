/*
 * Shared base for the target window's two drawing styles. It keeps the owning TargetWindow, which
 * creates one subclass, calls init() then updatePosition(), and forwards ticks, drawing and right
 * clicks to it.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.backend.Queue;

public abstract class TargetWindowRenderer {
	protected TargetWindow targetWindow;

	public TargetWindowRenderer(TargetWindow targetWindow) {
		this.targetWindow = targetWindow;
	}

	abstract protected void init();

	abstract protected void renderComponent(Queue queue, float alpha);

	abstract protected void updatePosition();

	abstract protected void rightPressed(int xMouse, int yMouse, int clickCount);

	public abstract void gameTick();

	public TargetWindow getTargetWindow() {
		return targetWindow;
	}
}
