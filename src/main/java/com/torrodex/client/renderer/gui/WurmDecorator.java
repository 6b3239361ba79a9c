/*
 * Wraps one child component and places it inside its own bounds according to align: stretched to
 * fill, or kept at the child's width against the left edge, the right edge or centred, always at
 * full height. Ticks, colour changes, rendering and hit tests pass through to the child. The
 * decorator grows to fit a child that resizes outside layout.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.backend.Queue;

@SuppressWarnings("WeakerAccess")
class WurmDecorator extends ContainerComponent {
	/**
	 * Values for align; the constructor starts every decorator at ALIGN_FILL.
	 */
	static final int ALIGN_FILL		= 0;
	static final int ALIGN_LEFT		= 1;
	static final int ALIGN_RIGHT	= 2;
	static final int ALIGN_CENTER	= 3;

	FlexComponent component;
	int align;

	WurmDecorator(FlexComponent _component) {
		this(null, _component);
	}

	WurmDecorator(String _name, FlexComponent _component) {
		super(_name, 0, 0, 0, 0);

		align = ALIGN_FILL;
		component = _component;
		if (component != null) {
			component.parent = this;
		}
	}

	/**
	 * Takes the child's bounds as its own, so it needs a non-null component.
	 */
	final void pack() {
		setLocation(component.x, component.y, component.width, component.height);
	}

	public void gameTick() {
		if (component != null) {
			component.gameTick();
		}
	}

	void performLayout() {
		if (component != null) {
			if (align == ALIGN_FILL) {
				component.setLocation(x, y, width, height);
			} else if (align == ALIGN_LEFT) {
				component.setLocation(x, y, component.width, height);
			} else if (align == ALIGN_RIGHT) {
				component.setLocation(x + width - component.width, y, component.width, height);
			} else if (align == ALIGN_CENTER) {
				// Centring example: x 10, width 100 and child width 40 give child x 10 + 30 = 40.
				component.setLocation(x + (width - component.width) / 2, y, component.width, height);
			}
		}
	}

	void childResized(FlexComponent child) {
		if (!inLayout) {
			setLocation(x, y, Math.max(width, child.width), Math.max(height, child.height));
		}
	}

	@SuppressWarnings("RedundantIfStatement")
	@Override public FlexComponent getComponentAt(int xMouse, int yMouse) {
		if (!contains(xMouse, yMouse)) return null;

		if (component != null) {
			FlexComponent res = component.getComponentAt(xMouse, yMouse);
			if (res != null) return res;
		}

		return this;
	}

	@Override public void setColor(float r, float g, float b) {
		super.setColor(r, g, b);

		if (component != null) {
			component.setColor(r, g, b);
		}
	}

	@Override protected void renderComponent(Queue queue, float alpha) {
		if (component != null) {
			component.renderComponent(queue, alpha);
		}
	}}
