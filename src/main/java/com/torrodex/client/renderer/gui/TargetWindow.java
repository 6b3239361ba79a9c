package com.torrodex.client.renderer.gui;

import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.cell.CreatureCellRenderable;
import com.torrodex.client.settings.WindowPosition;

/**
 * Shows the current target. Drawing, sizing and right clicks are handed to a renderer picked by
 * the skin option.
 */
public class TargetWindow extends StaticComponent implements WindowSerializer {
	/** Unique identifier for the null target. */
	protected static final long NO_TARGET = -1L;
	/** Unique identifier for the target. */
	protected long targetId = -1L;
	/** Name of the target. */
	protected String targetName = "";
	/** The currently targeted creature. */
	protected CreatureCellRenderable creature = null;
	/** Target condition. */
	protected float targetHealth = 0f;
	/** Handles dragging of the window. */
	protected final DragController dragger = new DragController(this);
	/** Which renderer style to use */
	private TargetWindowRenderer renderer;

	/** Creates a window for monitoring a creatures status. */
	public TargetWindow() {
		super("Target window");
	}

	public void gameTick() {
		// The renderer is null until createRenderer runs, so it must run before any tick, paint,
		// target change or click.
		renderer.gameTick();
	}

	protected void renderComponent(final Queue queue, final float alpha) {
		renderer.renderComponent(queue, alpha);
	}

	/** Create a new instance of Renderer and initialize it */
	public void createRenderer() {
		// Skin value 1 selects the iron style, and any other value the classic one.
		if (Options.guiSkins.value() == 1) {
			renderer = new TargetIronRenderer(this);
		} else {
			renderer = new TargetClassicRenderer(this);
		}
		// init runs first, because the iron renderer's sizing depends on the scale init computes.
		renderer.init();
		renderer.updatePosition();
	}

	/** Sets the target to the empty case. */
	public void clearTarget() {
		setTarget(NO_TARGET, "", null);
		// setTarget already resizes, so this call repeats that step.
		renderer.updatePosition();
	}

	/** Sets the target and condition. */
	public void setTarget(final long id, final String name, final CreatureCellRenderable creature) {
		// targetHealth is left as it is, so the shown health carries over to the next target.
		targetId = id;
		targetName = name;
		this.creature = creature;
		renderer.updatePosition();
	}

	public void restorePositionHints(final WindowPosition pos) {
		setPosition(pos.x, pos.y);

		// Was the window locked/draggable?
		if ((pos.flags & 1) > 0) {
			// Bit 1 means dragging is disabled and bit 2 means hidden. createPositionHints writes
			// the same bits.
			dragger.setDisabled(true);
		} else {
			dragger.setDisabled(false);
		}

		final boolean isHidden = (pos.flags & 2) > 0;
		hud.toggleComponent(this, !isHidden);
	}

	public WindowPosition createPositionHints() {
		int flags = 0;
		if (dragger.isDisabled()) {
			flags |= 1;
		}
		// Save window open state, so we know whether to restore when logging in, etc.
		if (!hud.isComponentEnabled(this)) {
			flags |= 2;
		}

		return new WindowPosition(x, y, flags);
	}

	protected void leftPressed(final int xMouse, final int yMouse, final int clickCount) {
		dragger.leftPressed(xMouse, yMouse, clickCount);
	}

	protected void mouseDragged(final int xMouse, final int yMouse) {
		dragger.mouseDragged(xMouse, yMouse);
	}

	protected void leftReleased(final int xMouse, final int yMouse) {
		dragger.leftReleased(xMouse, yMouse);
	}

	/** Passes right clicks on to the renderer. */
	protected void rightPressed(final int xMouse, final int yMouse, final int clickCount) {
		renderer.rightPressed(xMouse, yMouse, clickCount);
	}
}
