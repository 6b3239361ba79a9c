/*
 * Draws a single label in the header font. Its size is fixed at construction from the label's text
 * width plus 8 and the font height, so setLabel does not resize it.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.gui.text.TextFont;

final class WurmHeader extends FlexComponent {
	private String label;
	private final boolean filledBg;
	private float rText, gText, bText;

	WurmHeader(String label) {
		super("Header with text " + label);
		filledBg = false;
		rText = bText = gText = 1;

		this.label = label;
		text = TextFont.getHeaderText();
		setSize(text.getWidth(label) + 8, text.getHeight());
	}

	WurmHeader(String label, float r, float g, float b) {
		this(label);
		rText = r;
		gText = g;
		bText = b;
	}

	void setLabel(String label) {
		this.label = label;
	}

	@Override protected void renderComponent(Queue queue, float alpha) {
		// The baseline sits one descent above the bottom edge.
		text.moveTo(x + 4, y + text.getHeight() - text.getDescent());
		text.paint(queue, label, rText, gText, bText, 1.0f);
	}

	@Override boolean isCenterable() {
		return true;
	}
}
