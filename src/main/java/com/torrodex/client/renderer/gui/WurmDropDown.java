/*
 * Shows the selected option of a string list in a framed box with a small line-drawn marker at its
 * right end. A click on the box opens a WurmDropdownPopup listing all options just below it. The
 * popup writes the chosen index back through setValue, and rendering reads options[value] on each
 * frame.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.VertexBuffer;

import java.nio.FloatBuffer;

@SuppressWarnings("WeakerAccess")
class WurmDropDown extends FlexComponent {

	private int value;
	private final String[] options;
	/**
	 * Box height is fixed at construction; rendering and click tests use it rather than height.
	 */
	private final int maxHeight;
	/**
	 * Shared by all instances; the first constructor fills it once, and it is drawn as three line
	 * segments.
	 */
	private static VertexBuffer vbo;
	private final Matrix matrixModel;
	private static final int TPOS_TILING_H = 109;
	private static final int TEX_HEIGHT = 16;
	private static final int TEX_WIDTH = 8;

	public WurmDropDown(String name, int value, String[] options) {
		super(name);
		this.value = value;
		this.options = options;

		// Width of the widest option, or of a sample string when there are none; options 40 and 55
		// px wide give 55 and a box width of 55 + 16 = 71.
		int textWidth = (options == null || options.length == 0) ? text.getWidth("default input text size") : 1;
		if (options != null) {
			for (String option : options) {
				textWidth = Math.max(textWidth, text.getWidth(option));
			}
		}

		setSize(textWidth + TEX_HEIGHT, text.getHeight() + 1);

		maxHeight = height;

		matrixModel = Matrix.createIdentity();

		if (vbo == null) {
			vbo = VertexBuffer.create(VertexBuffer.Usage.GUI, 6, true, false, false, false, false, 0, 0, false, true);
			FloatBuffer vertex = vbo.lock();
			vertex.put(-10); vertex.put(TEX_WIDTH / 2); vertex.put(0);
			vertex.put(-TEX_WIDTH / 4); vertex.put(TEX_WIDTH / 2); vertex.put(0);
			vertex.put(-10); vertex.put(TEX_WIDTH / 2); vertex.put(0);

			vertex.put(-TEX_WIDTH * 3 / 4); vertex.put(3 * TEX_WIDTH / 2); vertex.put(0);
			vertex.put(-TEX_WIDTH / 4); vertex.put(TEX_WIDTH / 2); vertex.put(0);
			vertex.put(-TEX_WIDTH * 3 / 4); vertex.put(3 * TEX_WIDTH / 2); vertex.put(0);
			vbo.unlock();
		}
	}

	@Override protected void renderComponent(Queue queue, float alpha) {
		int yo = TEX_HEIGHT * 2;

		// Left and right 8 px end caps come from the panel texture, with the middle tiled across
		// width minus 16.
		drawTexture(queue, panelTexture, r, g, b, 1.0f, x, y, TEX_WIDTH, maxHeight, TEX_WIDTH * 8, TEX_HEIGHT * 3, TEX_WIDTH, TEX_HEIGHT);
		drawTexture(queue, panelTexture, r, g, b, 1.0f,x + width - TEX_WIDTH, y, TEX_WIDTH, maxHeight, TEX_WIDTH * 11, TEX_HEIGHT * 3, TEX_WIDTH, TEX_HEIGHT);

		if (width > TEX_HEIGHT) {
			drawTexTilingH(queue, panelTextureTilingH, r, g, b, 1.0f, x + TEX_WIDTH, y, width - TEX_HEIGHT, maxHeight, TPOS_TILING_H, TEX_HEIGHT);
		}

		// Marker vertices have negative x, so translating to the right edge puts them inside the
		// box.
		matrixModel.setTranslation(x + width, y, 0);

		Primitive prim = queue.reservePrimitive();
		prim.copyStateFrom(Renderer.stateAlphaBlend);
		prim.b = prim.g = prim.r = 0.8f;
		prim.a = 1.0f;
		prim.type = Primitive.Type.LINES;
		prim.num = 3;
		prim.vertex = vbo;
		prim.texture[0] = null;
		prim.clipRect = HeadsUpDisplay.scissor.getCurrent();
		queue.queue(prim, matrixModel);

		text.moveTo(x + 4, y + text.getHeight());

		if (options != null && options.length > 0) {
			text.paint(queue, options[value], 1.0f, 1.0f, 1.0f, 1.0f);
		} else {
			text.paint(queue, "<empty>", 1.0f, 1.0f, 1.0f, 1.0f);
		}
	}

	@Override protected void leftPressed(int xMouse, int yMouse, int clickCount) {
		// Opens only with at least one option and a press inside the box bounds.
		if (options != null && options.length > 0 && xMouse <= x + width && xMouse >= x && yMouse >= y && yMouse <= y + maxHeight) {
			// Open the option list right below the box
			WurmDropdownPopup popup = new WurmDropdownPopup(this, x, y + maxHeight, width, options, value);
			popup.setColor(1.0f, 1.0f, 1.0f);
			hud.showDropdownPopupComponent(popup);
		}
	}

	@Override protected int getMouseCursor(int x, int y) {
		// Returns cursor 1 over the rightmost 16 px, where the marker sits.
		if (x <= this.x + width && x >= this.x + width -TEX_HEIGHT && y >= this.y && y <= this.y + maxHeight) {
			return 1;
		} else {
			return super.getMouseCursor(x, y);
		}
	}

	void setValue(int value) {
		this.value = value;
	}

	int getValue() {
		return value;
	}
}
