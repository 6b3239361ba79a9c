/*
 * Horizontal progress bar with an optional textured background, a fill that grows with a progress
 * value in 0..1, and a centred caption. setProgress clamps the value and sets the caption and its
 * colour; rendering then draws the background caps and tiled middle, the fill from left and right
 * end pieces plus a stretched middle, and the text.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.backend.Queue;

final class WurmProgressBar extends FlexComponent {
	//#################################################################
	// VARIABLES
	//#################################################################
	private String title = "";
	/**
	 * When true the caption is drawn green (0, 0.7, 0) instead of white.
	 */
	private boolean changeColor = false;
	private float progress = 0.0f;

	// Texture values (not currently used)
	// Middle Tileable
	private static final int TPOS_TILING_H = 109;
	private static final int TEX_HEIGHT = 16;
	private static final int TEX_WIDTH = 8;
	private boolean useCustomHeight = false;
	private boolean renderbackground = true;
	//#################################################################

	WurmProgressBar(final String name) {
		super(name);
		// The default height is fontSize + 5, the same height the background uses unless a custom
		// height is set.
		setSize(16, fontSize + 5);
	}

	//#################################################################
	// OVERRIDDEN METHODS
	//#################################################################
	@Override
	protected void renderComponent(final Queue queue, final float alpha) {
		// Background: end caps and tiled middle
		int yo = 32;
		
		if (renderbackground) {
			if (useCustomHeight) {
				// With a custom height the 8 px end caps and the tiled middle are stretched to the
				// full component height.
				drawTexture(queue, panelTexture, r, g, b, 1f, x, y,     8, height, 64, 48, 8, 16);
				drawTexture(queue, panelTexture, r, g, b, 1f, x + width - 8, y, 8, height, 88, 48, 8, 16);
				if (width > 16) drawTexTilingH(queue, panelTextureTilingH, r, g, b, 1f, x + 8, y, width - 16, height, 109, 16);

			} else {
				// Without a custom height the background is always fontSize + 5 tall, whatever
				// height the component has.
				drawTexture(queue, panelTexture, r, g, b, 1f, x,     y, 8, fontSize + 5, 64, 48, 8, 16);
				drawTexture(queue, panelTexture, r, g, b, 1f, x + width - 8, y, 8, fontSize + 5, 88, 48, 8, 16);
				
				if(width > 16) drawTexTilingH(queue, panelTextureTilingH, r, g, b, 1f, x + 8, y, width - 16, fontSize + 5, 109, 16);
			}
		}
		
		// THE BAR
		int barWidth = (int) (progress * (width - 2));

		// Left side
		int endElemWidth = Math.min(barWidth/2, 7); // we dont want the same pixels to show for left and right side
		drawTexture(queue, panelTexture, r, g, b, 1f, x + 1, y + 1, endElemWidth, height - 2, 16, 1, endElemWidth, 14);

		// Above 14 px both 7 px ends fit, and the middle is stretched from a 2 px slice.
		if(barWidth > 14) {
			// MIDDLE
			drawTexture(queue, panelTexture, r, g, b, 1f, x + 1 + 7, y + 1, barWidth - 14, height - 2, 23, 1, 2, 14);
			// Right side
			drawTexture(queue, panelTexture, r, g, b, 1f, x + 1 + barWidth - 7, y + 1, 7, height - 2, 25, 1, 7, 14);
		} else {
			// Short fills draw the right piece from the end of the source strip. For example, a
			// fill of 10 gives a width of min(10 - 5, 7) = 5 taken from source x 32 - 5 = 27.
			drawTexture(queue, panelTexture, r, g, b, 1f, x + 1 + endElemWidth, y + 1, Math.min(barWidth - endElemWidth, 7), height - 2, 32 - endElemWidth, 1, endElemWidth, 14);
		}
		
		// Draw Text
		// Center aligned
		text.moveTo(x + (width - text.getWidth(title)) / 2, y + text.getHeight());
		text.paint(queue, title, changeColor ? 0.0f : 1.0f, changeColor ? 0.7f : 1.0f, changeColor ? 0.0f : 1.0f, 1.0f);
	}
	//#################################################################

	//#################################################################
	/**
	 *@param aProgress between 0 and 1
	 *@param actionMessage add to progressbar
	 *@param setColor set color
	 */
	void setProgress(float aProgress, final String actionMessage, final boolean setColor) {
		// Clamps to 0..1, e.g. 1.3 becomes 1 and -0.2 becomes 0. NaN passes both checks unchanged.
		if(aProgress < 0) {
			aProgress = 0;
		}

		if(aProgress > 1) {
			aProgress = 1;
		}

		progress = aProgress;
		title = actionMessage;
		changeColor = setColor;
	}

	public void setCustomHeight(int customHeight){
		useCustomHeight = true;
		// Sets the height directly and switches the background to stretch to it.
		height = customHeight;
	}
	
	public boolean isRenderbackground() {
		return renderbackground;
	}
	
	public void setRenderbackground(boolean renderbackground) {
		this.renderbackground = renderbackground;
	}
}
