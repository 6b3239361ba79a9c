/*
 * Holds components in a fixed grid indexed [column][row] and splits its own bounds evenly among
 * the cells on each layout. Ticking, rendering, colour changes and hit tests visit every occupied
 * cell, column by column.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.backend.Queue;

final class WurmGridPanel extends ContainerComponent {

	private final FlexComponent[][] components;

	WurmGridPanel(String name, int w, int h) {
		super(name);

		components = new FlexComponent[w][h];
	}

	/**
	 * Replaces whatever sat in the cell and lays out the whole grid again; coordinates outside the
	 * constructor's w and h throw.
	 */
	void addComponent(FlexComponent component, int x, int y) {
		components[x][y] = component;
		component.parent = this;
		component.setColor(r,g,b);
		layout();
	}

	/**
	 * Children never resize the grid; cell sizes come only from the panel's bounds.
	 */
	@Override void childResized(FlexComponent child) {}
	@Override void performLayout() {
		for (int i = 0; i < components.length; ++i) {
			FlexComponent[] row = components[i];
			for (int j = 0; j < row.length; ++j) {
				// Edges come from integer division, so leftover pixels go to later cells; width 10
				// over 3 columns gives x 0, 3, 6 and widths 3, 3, 4.
				final int xx = width * (i) / components.length, yy = height * (j) / row.length;
				final int ww = width * (i+1) / components.length - xx;
				final int hh = height * (j+1) / row.length - yy;
				FlexComponent component = row[j];

				if (component != null) {
					component.setLocation(x + xx, y + yy, ww, hh);
				}
			}
		}
	}

	public void gameTick() {
		for (FlexComponent[] row : components) {
			for (FlexComponent component : row) {
				if (component != null) {
					component.gameTick();
				}
			}
		}
	}

	@Override protected void renderComponent(Queue queue, float alpha) {
		for (FlexComponent[] row : components) {
			for (FlexComponent component : row) {
				if (component != null) {
					component.render(queue, alpha);
				}
			}
		}
	}

	@SuppressWarnings("RedundantIfStatement")
	@Override public FlexComponent getComponentAt(int xMouse, int yMouse) {
		if (!contains(xMouse, yMouse)) return null;

		for (FlexComponent[] row : components) {
			for (FlexComponent component : row) {
				if (component != null) {
					FlexComponent res = component.getComponentAt(xMouse, yMouse);
					if (res != null) return res;
				}
			}
		}

		return this;
	}

	@Override protected void setColor(float r, float g, float b) {
		for (FlexComponent[] row : components) {
			for (FlexComponent component : row) {
				if (component != null) {
					component.setColor(r, g, b);
				}
			}
		}
	}
}
