/*
 * Single-line text component with an optional tooltip. It sizes itself to its initial text, draws
 * the text with a small left inset, and hands the tooltip to picking when the mouse is over it.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.backend.Queue;

class WurmLabel extends FlexComponent {

	private String label;
	private String toolTip;
	private boolean filledBg = true;
	
	private final int maxHeight;
	WurmLabel(final String label) { this(label, null, true); }
	WurmLabel(final String label, final String tooltip) { this(label, tooltip, true); }
	WurmLabel(final String label, final String tooltip, final boolean bg) {
		super("Label " + label);

		this.label = label;
		this.toolTip = tooltip;
		// The width is the text width plus 4 px of padding on each side, and the height is the
		// text height plus 1.
		setSize(text.getWidth(label) + 4 + 4, text.getHeight() + 1);
		// Keeps the initial height as the baseline offset used when drawing, even if the component
		// is later stretched.
		maxHeight = height;
		filledBg = bg;
	}
	WurmLabel(final String label, final String tooltip, final boolean bg, final FlexComponent parent) {
		this(label, tooltip, bg);
		this.parent = parent;
	}

	void setLabel(final String label) {
		// Setting only the text clears any earlier tooltip.
		setLabel(label, null);
	}

	void setLabel(final String label, final String toolTip) {
		// Changing the text does not resize the label, so longer text is still drawn at the
		// original size.
		this.label = label;
		this.toolTip = toolTip;
	}

	@Override
	protected void renderComponent(final Queue queue, final float alpha) {
		if(filledBg) {
		}

		// The text starts 4 px in from the left, matching the padding added in the constructor.
		text.moveTo(x + 4, y + maxHeight);
		text.paint(queue, label, 1f, 1f, 1f, 1f);
	}

	@Override
	public void pick(final PickData pickData, final int xMouse, final int yMouse) {
		// A label without a tooltip adds nothing to the pick data.
		if (toolTip != null) {
			pickData.addText(toolTip);
		}
	}
}
