/*
 * Draws the target window as one or two text rows: a caption row, plus a "Target:" row with the
 * creature's hover name when a target id is set. Each row is a black rectangle with a translucent
 * blue-grey inner fill and text on top. The window's size is fixed at 260 pixels wide, and its
 * height depends on whether a target exists. Right clicks on the target row open that target's
 * popup; clicks elsewhere open an options menu.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.backend.Queue;

public class TargetClassicRenderer extends TargetWindowRenderer {
	/** Fixed widget width in pixels */
	private static final int FIXED_WIDTH = 260;
	private static final String windowCaption = "Target window";
	/** Background fill color of the rows. */
	private static float rGuiColor = 0.13239437f;
	private static float gGuiColor = 0.15774648f;
	private static float bGuiColor = 0.22253521f;

	public TargetClassicRenderer(TargetWindow targetWindow) {
		super(targetWindow);
	}

	protected void init() {}

	protected void renderComponent(final Queue queue, final float alpha) {
		final int x = targetWindow.x;
		final int y = targetWindow.y;
		final int TEXT_HEIGHT = targetWindow.text.getHeight();
		final int LINE_HEIGHT = TEXT_HEIGHT + 2;
		// The second row starts one LINE_HEIGHT below the top, which leaves a 2 pixel gap under
		// the caption's TEXT_HEIGHT box.
		int yPos = y + LINE_HEIGHT;
		drawPortrait(queue, x, y, FIXED_WIDTH, TEXT_HEIGHT, windowCaption);
		if (targetWindow.targetId != -1L) {
			final String targetText = "Target: " + targetWindow.creature.getHoverName();
			drawPortrait(queue, x, yPos, FIXED_WIDTH, TEXT_HEIGHT, targetText);
		}
	}

	private void drawPortrait(final Queue queue, final int xPos, final int yPos, final int width, final int height, final String value) {
		// Text is placed at the window's x rather than xPos, so it lines up only while rows start
		// at the window's left edge, as both calls here do.
		final int x = targetWindow.x;
		final int TEXT_HEIGHT = targetWindow.text.getHeight();
		fillRect(queue, xPos, yPos, width, height, 0f, 0f, 0f, 1f);
		// Inset by 1 pixel on every side, so a 1 pixel opaque black border remains around the
		// half-transparent fill.
		fillRect(queue, xPos + 1, yPos + 1, width - 2, height - 2, rGuiColor, gGuiColor, bGuiColor, 0.5f);
		final int yPos2 = yPos + TEXT_HEIGHT;
		targetWindow.text.moveTo(x + 4, yPos2);
		targetWindow.text.paint(queue, value);
	}

	/**
	 * Passes a null texture with the full 0..1 UV range, so only the given RGBA color sets the
	 * quad's look.
	 */
	void fillRect(final Queue queue, final int x, final int y, final int w, final int h, final float r, final float g, final float b, final float a) {
		Renderer.texturedQuadAlphaBlend(queue, null, r, g, b, a, x, y, w, h, 0f, 0f, 1f, 1f);
	}

	/** Gets the total height of the window */
	private int getHeight() {
		final int TEXT_HEIGHT = targetWindow.text.getHeight();
		final int LINE_HEIGHT = TEXT_HEIGHT + 2;
		// With a 14 px font, LINE_HEIGHT is 16, so the height is 30 when a target is set and 16
		// when it is not.
		return (targetWindow.targetId != -1L ? LINE_HEIGHT + TEXT_HEIGHT : LINE_HEIGHT);
	}

	protected void updatePosition() {
		targetWindow.setSize(FIXED_WIDTH, getHeight());
	}

	protected void rightPressed(final int xMouse, final int yMouse, final int clickCount) {
		final int y = targetWindow.y;
		final int TEXT_HEIGHT = targetWindow.text.getHeight();
		final int LINE_HEIGHT = TEXT_HEIGHT + 2;
		// The hit test covers only the second row's band, inclusive at both ends. A click there
		// with no target does nothing.
		if (yMouse >= y + LINE_HEIGHT && yMouse <= y + TEXT_HEIGHT + LINE_HEIGHT) {
			if (targetWindow.targetId != -1L) {
				WurmComponent.hud.popupRequested(xMouse, yMouse, targetWindow.targetName, targetWindow.targetId);
			}
		} else {
			final WurmPopup popup = new WurmPopup("targetMenu", "Options", xMouse, yMouse);
			popup.addSeparator();
			targetWindow.dragger.addContextMenuEntry(popup);
			popup.addButton(popup.new WPopupLiveButton("Hide window", null) {
				protected void handleLeftClick() {
					WurmComponent.hud.toggleTargetWindowVisible();
				}
			});
			WurmComponent.hud.showPopupComponent(popup);
		}
	}

	public void gameTick() {}
}
