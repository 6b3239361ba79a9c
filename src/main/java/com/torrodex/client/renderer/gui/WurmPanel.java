/*
 * Plain rectangle used as a spacer or separator, for example the rows WurmPopup adds between
 * buttons. When opaque it is filled with the component colour; otherwise nothing is drawn.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.backend.Queue;

class WurmPanel extends FlexComponent {

	private boolean opaque;

	WurmPanel() { this(1, 1, true); }

	WurmPanel(final boolean opaque) { this(1, 1, opaque); }

	WurmPanel(final int w, final int h, final boolean opaque) {
		super("TODO: Spacer", 0, 0, w, h);

		this.opaque = opaque;
		if(!opaque) {
			sizeFlags = 3;
		}
	}

	@Override protected final void renderComponent(final Queue queue, final float alpha) {
		// Fully opaque fill in the component colour. Non-opaque panels draw nothing at all.
		if(opaque) fillRect(queue, r, g, b, 1, x, y, width, height);
	}
}
