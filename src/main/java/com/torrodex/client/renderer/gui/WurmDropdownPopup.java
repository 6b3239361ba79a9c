/*
 * Popup that lists a dropdown's options as buttons in a vertical scroll panel placed below the
 * box. Clicking a button closes all popups and sets the dropdown's value to that button's index.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.backend.Queue;

final class WurmDropdownPopup extends WurmDecorator {

	final WurmDropDown dropDown;

	private final class WDropdownPopupButton extends WButton {

		private final int value;

		WDropdownPopupButton(String title, int value) {
			super(title);

			this.value = value;
			hoverMode = true;
			setTextColor(1,1,1);
		}

		@Override protected void renderComponent(Queue queue, float alpha) {
			// With hoverMode on, the highlight bands appear only under the hovered row.
			if (!hoverMode || hovered) {
				fillRect(queue, 0, 0, 1, 0.2f, x, y, width, height);
				fillRect(queue, 0, 0, 1, 0.2f, x, y, width, 2);
				fillRect(queue, 1, 1, 1, 0.2f, x, y, width, 1);
				fillRect(queue, 0, 0, 1, 0.2f, x, y + this.height - 2, width, 2);
				fillRect(queue, 1, 1, 1, 0.2f, x, y + this.height - 1, width, 1);
			}

			text.moveTo(x + 4, y + text.getHeight());
			text.paint(queue, label, rText, gText, bText, 1.0f);
		}

		@Override protected void leftPressed(int xMouse, int yMouse, int clickCount) {
			if (yMouse >= y && yMouse < y + this.height && xMouse >= x && xMouse < x + width) {
				hud.clearAllPopups();
				dropDown.setValue(value);
			}
		}
	}

	public WurmDropdownPopup(WurmDropDown dropDown, int x, int y, int desiredWidth, String[] options, int selectedOption) {
		// Starts with no child; the scroll panel is attached further down, so its parent must be
		// set by hand.
		super(null);

		this.dropDown = dropDown;

		setPosition(x, y);

		boolean seenSelection = false;
		int scrollDist = 0;

		WurmArrayPanel<WDropdownPopupButton> arrayPanel = new WurmArrayPanel<>(0, desiredWidth - 16, 16);
		for (int i = 0; i < options.length; ++i) {
			WDropdownPopupButton button = new WDropdownPopupButton(options[i], i);
			arrayPanel.addComponent(button);

			// scrollDist sums the heights of the rows above the selection, so the list opens
			// scrolled to it; three 20 px rows with selection 2 give 40.
			if (!seenSelection) {
				if (selectedOption == i) {
					seenSelection = true;
				} else {
					scrollDist += button.height;
				}
			}
		}

		WurmScrollPanel scrollPanel = new WurmScrollPanel(arrayPanel, false, true);

		arrayPanel.setSize(desiredWidth - 16, arrayPanel.height);
		// Popup height is the list height capped at 512 px; taller lists scroll.
		setSize(desiredWidth, Math.min(512, arrayPanel.height));

		component = scrollPanel;
		scrollPanel.parent = this;
		// Layout runs first so the scroll panel has its size before scrolling.
		layout();

		scrollPanel.scrollDownTo(scrollDist);
	}

	@Override protected void renderComponent(Queue queue, float alpha) {
		fillRect(queue, r * 0, g * 0, b * 0, 0.6f, x, y, this.width, height);

		fillRect(queue, r * 0.6f, g * 0.6f, b * 0.6f, 0.5f, x + 1, y + 1, this.width - 2, height - 2);

		super.renderComponent(queue, alpha);
	}

	@Override boolean isPopup() {
		return true;
	}
}
