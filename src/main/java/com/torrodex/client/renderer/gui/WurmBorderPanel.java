/*
 * Places up to five children at the four edges and the center of the panel. performLayout() can
 * first shrink the panel to fit its children. It then starts from the whole panel rectangle and
 * lets each edge child carve its strip off it. xCenter, yCenter, wCenter and hCenter hold what
 * remains, and renderComponent() reuses them to clip the center child. overlapOrder decides
 * whether the north/south strips or the west/east strips are laid out first and so span the full
 * side.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.backend.Queue;

class WurmBorderPanel extends ContainerComponent {
	static final int NORTH = 0;
	static final int EAST = 1;
	static final int SOUTH = 2;
	static final int WEST = 3;
	static final int CENTER = 4;

	static final int FULL_WIDTH = 0;
	static final int FULL_HEIGHT = 1;

	boolean shrinkWrap; // if true, sizes the panel to fit all its components
	int overlapOrder = 0; // 0: NSEW, otherwise EWNS

	/**
	 * Indexed by the NORTH..CENTER constants; empty slots are null and every loop skips them.
	 */
	private final FlexComponent[] components = new FlexComponent[5];
	private int wCenter;
	private int hCenter;
	private int xCenter;
	private int yCenter;

	@Deprecated
	WurmBorderPanel() {
		this(null);
	}

	WurmBorderPanel(String _name) {
		this(_name, 0, 0, 64, 64);
	}

	@Deprecated
	WurmBorderPanel(int x, int y, int width, int height) {
		this(null, x, y, width, height);
	}

	WurmBorderPanel(String _name, int x, int y, int width, int height) {
		super(_name, x, y, width, height);
	}

	/**
	 * dir must be 0 to 4, and a null component empties the slot. The child takes this panel's
	 * color before the new layout runs.
	 */
	void setComponent(FlexComponent component, int dir) {
		components[dir] = component;
		if (component != null) {
			component.parent = this;
			component.setColor(r, g, b);
		}
		layout();
	}

	/**
	 * Each edge that is laid out shrinks the center rectangle. North also moves its top down, and
	 * west moves its left edge right.
	 */
	private void layoutNorthSouth(int x0, int y0, int w, int h) {
		if (components[NORTH] != null) {
			FlexComponent c = components[NORTH];
			c.setLocation(x0, y0, w, c.height);
			hCenter -= c.height;
			yCenter += c.height;
		}
		if (components[SOUTH] != null) {
			FlexComponent c = components[SOUTH];
			c.setLocation(x0, (y0 + h) - c.height, w, c.height);
			hCenter -= c.height;
		}
	}

	private void layoutEastWest(int x0, int y0, int w, int h) {
		if (components[WEST] != null) {
			FlexComponent c = components[WEST];
			c.setLocation(x0, y0, c.width, h);
			wCenter -= c.width;
			xCenter += c.width;
		}
		if (components[EAST] != null) {
			FlexComponent c = components[EAST];
			c.setLocation((x0 + w) - c.width, y0, c.width, h);
			wCenter -= c.width;
		}
	}

	@Override
	void childResized(FlexComponent child) {
		layout();
	}

	@Override
	void performLayout() {
		// Sums edge and center sizes along each axis. The widths of north and south and the
		// heights of east and west play no part.
		if (shrinkWrap) {
			int w = 0;
			int h = 0;
			if (components[NORTH] != null) {
				h += components[NORTH].height;
			}
			if (components[SOUTH] != null) {
				h += components[SOUTH].height;
			}
			if (components[WEST] != null) {
				w += components[WEST].width;
			}
			if (components[EAST] != null) {
				w += components[EAST].width;
			}
			if (components[CENTER] != null) {
				w += components[CENTER].width;
				h += components[CENTER].height;
			}
			setSize(w, h);
		}

		xCenter = x;
		yCenter = y;
		wCenter = width;
		hCenter = height;

		if (DEBUG_LAYOUT) {
			System.out.println("   <<< Start layout of "+this);
		}
		// The second call receives the rectangle already reduced by the first. Example: a 100x100
		// panel at 0,0 with north 10 high, south 20 high and west 15 wide gives west at (0,10)
		// sized 15x70 and the center at (15,10) sized 85x70.
		if (overlapOrder == 0) {
			layoutNorthSouth(xCenter, yCenter, wCenter, hCenter);
			layoutEastWest(xCenter, yCenter, wCenter, hCenter);
		} else {
			layoutEastWest(xCenter, yCenter, wCenter, hCenter);
			layoutNorthSouth(xCenter, yCenter, wCenter, hCenter);
		}
		if (components[CENTER] != null) {
			components[CENTER].setLocation(xCenter, yCenter, wCenter, hCenter);
		}
		if (DEBUG_LAYOUT) {
			System.out.println("   >>> End layout of "+this);
		}
	}

	@Override
	public void gameTick() {
		for (int i=0; i<components.length; ++i) {
			if (components[i] != null) {
				components[i].gameTick();
			}
		}
	}

	@Override
	protected void renderComponent(Queue queue, float alpha) {
		for (int i=0; i<components.length; ++i) {
			if (components[i] != null) {
				try {
					// Slots are drawn in index order, so the center is drawn last, clipped to the
					// center rectangle, and skipped when pushClip returns false. The finally block
					// pops only the clip pushed for the center.
					if (i != CENTER || HeadsUpDisplay.scissor.pushClip(xCenter, yCenter, wCenter, hCenter)) {
						components[i].render(queue, alpha);
					}
				} finally {
					if (i == CENTER) {
						HeadsUpDisplay.scissor.popClip();
					}
				}
			}
		}
	}

	@Override
	public FlexComponent getComponentAt(int xMouse, int yMouse) {
		if (!contains(xMouse, yMouse)) {
			return null;
		}
		// Hit tests use the same slot order, so an edge child that overlaps the center gets the
		// hit first.
		for (int i=0; i<components.length; ++i) {
			if (components[i] != null) {
				FlexComponent res = components[i].getComponentAt(xMouse, yMouse);
				if (res != null) {
					return res;
				}
			}
		}
		return this;
	}

	@Override
	protected void setColor(float r, float g, float b) {
		super.setColor(r, g, b);
		for (int i=0; i<components.length; ++i) {
			if (components[i] != null) {
				components[i].setColor(r, g, b);
			}
		}
	}
}
