/*
 * Arranges a list of child components in a single row or column and sizes the panel around them.
 * The add and remove methods set each child's parent and color and then call layout().
 * performLayout() first works out the panel size from the children, unless a fixed size was given,
 * and then places each child in list order. Ticking, rendering, color and hit tests walk the same
 * list in the same order. The resizing flag links componentResized() with the size calculations,
 * so stretching children does not feed back into the panel width.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.backend.Queue;

import java.util.ArrayList;
import java.util.List;

class WurmArrayPanel<T extends FlexComponent> extends ContainerComponent {
	final static int DIR_VERTICAL = 0;
	final static int DIR_HORIZONTAL = 1;
	/**
	 * DIR_VERTICAL_INV stacks children upward from the bottom edge, so the first child in the list
	 * is the lowest.
	 */
	final static int DIR_VERTICAL_INV = 2;

	final List<T> components = new ArrayList<>();
	private int dir;
	private boolean fixedSize = false;
	/**
	 * The gap is added after every child, the last one included, so it also widens the panel.
	 */
	int componentWidthOffset = 0; // only horizontal
	private boolean autoWidth = false;
	private boolean resizing = false;

	WurmArrayPanel(int dir, int w, int h) {
		this(null, dir, w, h);
	}

	/**
	 * With a fixed size, the given size is kept across the stacking direction (height for a row,
	 * width for a column), and isCenterable() returns false.
	 */
	WurmArrayPanel(String _name, int dir, int w, int h) {
		super(_name, 0, 0, w, h);
		this.dir = dir;
		fixedSize = true;
	}

	WurmArrayPanel(int dir) {
		this(null, dir);
	}

	WurmArrayPanel(String _name, int dir, boolean doAutoWidth) {
		this(_name, dir);
		autoWidth = doAutoWidth;
	}

	WurmArrayPanel(String _name, int dir) {
		super(_name, 0, 0, 0, 0);
		this.dir = dir;
		fixedSize = false;
	}

	@SuppressWarnings("SuspiciousMethodCalls")
	void addComponent(T component) {
		components.add(component);
		component.parent = this;
		component.setColor(r, g, b);
		layout();
	}

	@SuppressWarnings("SuspiciousMethodCalls")
	void addComponents(T ... newComponents) {
		for (T component : newComponents) {
			components.add(component);
			component.parent = this;
			component.setColor(r, g, b);
		}
		layout();
	}

	final void removeComponent(T component) {
		component.parent = null;
		components.remove(component);
		layout();
	}

	final boolean hasComponents() {
		return !components.isEmpty();
	}

	/**
	 * For a row this is the sum of child widths, without componentWidthOffset. For a column it is
	 * the widest child, or the current width while componentResized() is stretching children. It
	 * is 0 for an empty list.
	 */
	final int calcWidth() {
		int w = 0;
		if (dir == DIR_HORIZONTAL) {
			for (T component : components) {
				w += component.width;
			}
		} else if (dir == DIR_VERTICAL || dir == DIR_VERTICAL_INV) {
			if (resizing) {
				w = width;
			} else {
				for (T component : components) {
					if (component.width > w) {
						w = component.width;
					}
				}
			}
		}
		return w;
	}

	final int calcHeight() {
		int h = 0;
		if (dir == DIR_HORIZONTAL) {
			for (T component : components) {
				if (component.height > h) {
					h = component.height;
				}
			}
		} else if (dir == DIR_VERTICAL || dir == DIR_VERTICAL_INV) {
			for (T component : components) {
				h += component.height;
			}
		}
		return h;
	}

	@Override
	void childResized(FlexComponent child) {
		layout();
	}

	@Override
	void performLayout() {
		int w = 0;
		int h = 0;
		if (dir == DIR_HORIZONTAL) {
			for (T component : components) {
				w += component.width + componentWidthOffset;
				if (component.height > h) {
					h = component.height;
				}
			}
			if (fixedSize) {
				h = height;
			}
		} else if (dir == DIR_VERTICAL || dir == DIR_VERTICAL_INV) {
			// Inside a scroll panel that has a grandparent, the column starts at the grandparent's
			// width less 24 and only widens for a wider child.
			if (parent instanceof WurmScrollPanel && parent.parent != null) {
				w = parent.parent.width - 24;
			}
			for (T component : components) {
				if (resizing) {
					w = width;
				} else {
					h += component.height;
					if (component.width > w) {
						w = component.width;
					}
				}
			}
			if (fixedSize) {
				w = width;
			}
		}
		setSize(w, h);

		// Each child gets the panel's full extent across the stacking axis. Example: a row with
		// widths 40 and 60 and offset 5 puts the children at x and x+45, with a panel width of
		// 110.
		if (dir == DIR_HORIZONTAL) {
			w = 0;
			for (T component : components) {
				component.setLocation(x + w, y, component.width, h);
				w += component.width + componentWidthOffset;
			}
		} else if (dir == DIR_VERTICAL) {
			h = 0;
			for (T component : components) {
				component.setLocation(x, y + h, w, component.height);
				h += component.height;
			}
		} else { // DIR_VERTICAL_INV
			for (T component : components) {
				h -= component.height;
				component.setLocation(x, y + h, w, component.height);
			}
		}
	}

	@Override
	public void gameTick() {
		for (T component : components) {
			component.gameTick();
		}
	}

	@Override
	protected void renderComponent(Queue queue, float alpha) {
		for (T component : components) {
			component.render(queue, alpha);
		}
	}

	/**
	 * Children are tested in list order and the first non-null hit wins. A point inside the panel
	 * that hits no child returns the panel itself.
	 */
	@Override
	public FlexComponent getComponentAt(int xMouse, int yMouse) {
		if (!contains(xMouse, yMouse)) {
			return null;
		}
		for (T component : components) {
			FlexComponent res = component.getComponentAt(xMouse, yMouse);
			if (res != null) {
				return res;
			}
		}
		return this;
	}

	@Override
	protected void setColor(float r, float g, float b) {
		super.setColor(r, g, b);
		for (T component : components) {
			component.setColor(r, g, b);
		}
	}

	/**
	 * Matches by identity. Returns null when target is last or absent, and the first element when
	 * target is null.
	 */
	T getComponentAfter(T target) {
		T previous = null;
		for (T current : components) {
			if (previous == target) {
				return current;
			}
			previous = current;
		}
		return null;
	}

	T getComponentBefore(T target) {
		T previous = null;
		for (T current : components) {
			if (current == target) {
				return previous;
			}
			previous = current;
		}
		return null;
	}

	/**
	 * Throws IndexOutOfBoundsException on an empty panel, as does getLastComponent(), so check
	 * hasComponents() first.
	 */
	T getFirstComponent() {
		return components.get(0);
	}

	T getLastComponent() {
		return components.get(components.size() - 1);
	}

	@Override
	boolean isCenterable() {
		return !fixedSize;
	}

	public void removeAllComponents() {
		for (T c : components) {
			c.parent = null;
		}
		components.clear();
		layout();
	}

	@Override
	void componentResized() {
		// resizing is set around the loop so that any layout run meanwhile keeps the current width
		// instead of shrinking to the widest child.
		if (autoWidth && dir == DIR_VERTICAL) {
			resizing = true;
			for (T component : components) {
				if (component.width != width) {
					component.setSize(width, component.height);
				}
			}
			resizing = false;
		}
		layout();
	}
}
