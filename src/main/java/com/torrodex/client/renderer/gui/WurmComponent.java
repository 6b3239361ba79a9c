package com.torrodex.client.renderer.gui;

import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.gui.text.TextFont;
import com.torrodex.client.resources.textures.IconLoader;
import com.torrodex.client.resources.textures.ResourceTexture;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.resources.textures.Texture;

import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public abstract class WurmComponent {
	final static int SMALL_ICON_SIZE = 16;
	final static int LARGE_ICON_SIZE = 32;
	final static int DEFAULT_ICON_SIZE = SMALL_ICON_SIZE;

	static int SCREEN_WIDTH;
	static int SCREEN_HEIGHT;

	static HeadsUpDisplay hud;

	public final static int MOUSE_CURSOR_NORMAL = 0;
	public final static int MOUSE_CURSOR_HAND = 1;
	public final static int MOUSE_CURSOR_RESIZE = 2;
	public final static int MOUSE_CURSOR_DRAGGING = 3;

	/**
	 * Read once when the class loads, so later option changes do not reach it.
	 */
	final static int fontSize = Options.fontSizeDefault.value();
	TextFont text = TextFont.getText();

	int x;
	int y;
	int width;
	int height;

	// Color to apply to all rendered things.
	float r = 1.0f;
	float g = 1.0f;
	float b = 1.0f;

	WurmComponent parent;

	public final String name; // for debugging only
	static ResourceTexture panelTexture;
	static ResourceTexture panelTextureTilingH;
	static ResourceTexture panelTextureTilingV;
	static ResourceTexture backgroundTexture;
	static ResourceTexture backgroundTexture2;
	protected static final float TEX_SIZE_PANEL = 256f;
	protected static final float TEX_SIZE_TILING_H = 256f;
	protected static final float TEX_SIZE_TILING_V = 64f;
	public static final float TEX_SIZE_BACKGROUND2 = 64f;
	
	private short id = 0;

	@Deprecated
	WurmComponent() {
		this((String)null);
	}

	WurmComponent(String _name) {
		this((short)0, _name, 0, 0, 64, 64);
	}

	@Deprecated
	WurmComponent(int x, int y, int width, int height) {
		this((short)0, null, x, y, width, height);
	}

	@Deprecated
	WurmComponent(String _name, int x, int y, int width, int height) {
		this((short)0, _name, x, y, width, height);
	}

	WurmComponent(short id, String _name, int x, int y, int width, int height) {
		// The name is kept only in dev debug builds and is null otherwise.
		if (Options.USE_DEV_DEBUG) {
			name = _name;
		} else {
			name = null;
		}
		this.id = id;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Initializes SCREEN_WIDTH/SCREEN_HEIGHT from the options, stores the HUD and loads the icons.
	 * @param theHud HUD instance for attaching.
	 */
	static final void preInit(HeadsUpDisplay theHud) {
		// Read defaults from the options.
		SCREEN_WIDTH = Options.screenSettings.width;
		SCREEN_HEIGHT = Options.screenSettings.height;
		// Default screen size to 640x480 if options not valid.
		if (SCREEN_WIDTH == 0) {
			SCREEN_WIDTH = 640;
		}
		if (SCREEN_HEIGHT == 0) {
			SCREEN_HEIGHT = 480;
		}
		WurmComponent.hud = theHud;
		IconLoader.initIcons();
	}

	/**
	 * Sets SCREEN_WIDTH, SCREEN_HEIGHT and loads the GUI textures of the selected skin.
	 * @param width game window to use
	 * @param height game window to use
	 */
	static final void init(int width, int height) {
		SCREEN_WIDTH = width;
		SCREEN_HEIGHT = height;
		// Skin names are lower-cased and stripped of spaces to form texture keys: "Dark Wood"
		// gives "img.gui.panel.darkwood". Locale.ENGLISH keeps the key independent of the user's
		// locale.
		final String themeName = Options.guiSkins.options[Options.guiSkins.value()].toLowerCase(Locale.ENGLISH).replace(" ", "");
		panelTexture = ResourceTextureLoader.getNearestTexture("img.gui.panel." + themeName);
		panelTextureTilingV = ResourceTextureLoader.getNearestTexture("img.gui.tilingvertical." + themeName);
		panelTextureTilingH = ResourceTextureLoader.getNearestTexture("img.gui.tilinghorizontal." + themeName);
		backgroundTexture = ResourceTextureLoader.getNearestTexture("img.gui.background." + themeName);
		backgroundTexture2 = ResourceTextureLoader.getNearestTexture("img.gui.background2." + themeName);
	}
	
	protected void renderComponent(Queue queue, float alpha) {
	}

	public final void render(Queue queue, float alpha) {
		try {
			// Only render if current scissor clip rect contains the component
			if (HeadsUpDisplay.scissor.pushClip(x, y, width, height)) {
				renderComponent(queue, alpha);
			}
		} finally {
			// popClip runs even when pushClip returns false or rendering throws. Every pushClip
			// call is therefore matched by one popClip and the clip stack stays balanced.
			HeadsUpDisplay.scissor.popClip();
		}
	}

	public void gameTick() {
	}

	public void setPosition(int newX, int newY) {
		if (x == newX && y == newY) {
			return;
		}
		setLocation(newX, newY, width, height);
	}

	void setSize(int newWidth, int newHeight) {
		if (width == newWidth && height == newHeight) {
			return;
		}
		setLocation(x, y, newWidth, newHeight);
	}

	/**
	 * Sets the initial component size and position, from base width and height.
	 * If fontScale is true, the base width is scaled by the ratio of the configured font size
	 * (see options) to its default; the height is unchanged.
	 * 
	 * The component is centered horizontally and vertically.
	 * 
	 * To calculate the component location directly, see {@link #setInitialSize(int, int, boolean, float, float)}.
	 * 
	 * @param rawWidth Width to use, pre-font spacing scaling.
	 * @param rawHeight Height to use, pre-font spacing scaling.
	 * @param fontScale If true, calculate the scaled width, otherwise use rawWidth unchanged.
	 */
	public void setInitialSize(int rawWidth, int rawHeight, boolean fontScale) {
		setInitialSize(rawWidth, rawHeight, fontScale, 0.5f);
	}
	
	/**
	 * Sets the initial component size and position, from base width and height.
	 * If fontScale is true, the base width is scaled by the ratio of the configured font size
	 * (see options) to its default; the height is unchanged.
	 * 
	 * The component is centered vertically and placed horizontally at the given xAlignment
	 * proportion of the free display width.
	 * 
	 * To calculate the component location directly, see {@link #setInitialSize(int, int, boolean, float, float)}.
	 * 
	 * @param rawWidth Width to use, pre-font spacing scaling.
	 * @param rawHeight Height to use, pre-font spacing scaling.
	 * @param fontScale If true, calculate the scaled width, otherwise use rawWidth unchanged.
	 * @param xAlignment The proportion of the free display width to the left of the component.
	 */
	public void setInitialSize(int rawWidth, int rawHeight, boolean fontScale, float xAlignment) {
		setInitialSize(rawWidth, rawHeight, fontScale, xAlignment, 0.5f);
	}
	
	/**
	 * Sets the initial component size and position, from base width and height.
	 * If fontScale is true, the base width is scaled by the ratio of the configured font size
	 * (see options) to its default; the height is unchanged.
	 * 
	 * <code>x = (screenWidth - scaledWidth) * xAlignment</code><br/>
	 * <code>y = (screenHeight - height) * yAlignment</code>
	 * 
	 * @param rawWidth Width to use, pre-font spacing scaling.
	 * @param rawHeight Height to use, pre-font spacing scaling.
	 * @param fontScale If true, calculate the scaled width, otherwise use rawWidth unchanged.
	 * @param xAlignment The proportion of the free display width to the left of the component.
	 * @param yAlignment The proportion of the free display height above the component.
	 */
	public void setInitialSize(int rawWidth, int rawHeight, boolean fontScale, float xAlignment, float yAlignment) {
		int initialWidth;
		int initialHeight;
		// Calculate initialWidth.
		if (fontScale) {
			// Multiplying before dividing keeps the scale from truncating. Font size 14 over a
			// default of 12 turns 300 into 350, while 14 / 12 first would give 1 and leave 300.
			initialWidth = Options.fontSizeDefault.value() * rawWidth / Options.fontSizeDefault.defaultValue;
			initialHeight = rawHeight;
		} else {
			initialWidth = rawWidth;
			initialHeight = rawHeight;
		}
		// Calculate the new x location, round and int cast.
		int initialX = Math.round((SCREEN_WIDTH - initialWidth) * xAlignment);
		int initialY = Math.round((SCREEN_HEIGHT - initialHeight) * yAlignment);
		setLocation(initialX, initialY, initialWidth, initialHeight);
	}

	public abstract void setLocation(int newX, int newY, int newWidth, int newHeight);

	/**
	 * Sets component x, y (location) and width, height (size) dimensions; a component without a parent
	 * is kept on the screen.
	 * @param newX The x coordinate of the top left corner of the bounding rectangle.
	 * @param newY The y coordinate of the top left corner of the bounding rectangle.
	 * @param newWidth The width of the bounding rectangle, in pixels.
	 * @param newHeight The height of the bounding rectangle, in pixels.
	 * @return true if the component changed state (location or size).
	 */
	public final boolean setLocation2(int newX, int newY, int newWidth, int newHeight) {
		// Unchanged bounds return false without touching any field.
		if (x == newX && y == newY && width == newWidth && height == newHeight) {
			return false;
		}
		// Top-level components are kept on screen in three steps: size is clamped first, then the
		// origin is raised to at least 0, then it is moved back so the far edge fits. Because the
		// size is already at most the screen, x and y end at 0 or more; screen 800, x 700 and
		// width 200 give x 600.
		if (parent == null) {
			if (newWidth > SCREEN_WIDTH) {
				newWidth = SCREEN_WIDTH;
			}
			if (newHeight > SCREEN_HEIGHT) {
				newHeight = SCREEN_HEIGHT;
			}
			if (newX < 0) {
				newX = 0;
			}
			if (newY < 0) {
				newY = 0;
			}
			if (newX + newWidth > SCREEN_WIDTH) {
				newX = SCREEN_WIDTH - newWidth;
			}
			if (newY + newHeight > SCREEN_HEIGHT) {
				newY = SCREEN_HEIGHT - newHeight;
			}
			// Clamping may map the request back onto the current bounds, which still counts as no
			// change.
			if (x == newX && y == newY && width == newWidth && height == newHeight) {
				return false;
			}
		}
		// Negative sizes become 0 for every component, after the screen fit above.
		if (newWidth < 0) {
			newWidth = 0;
		}
		if (newHeight < 0) {
			newHeight = 0;
		}
		x = newX;
		y = newY;
		width = newWidth;
		height = newHeight;
		return true;
	}

	void childResized(FlexComponent component) {
	}

	public final boolean contains(int xp, int yp) {
		// The left and top edges are excluded and the right and bottom edges included: x 10 with
		// width 5 hits for xp 11 through 15.
		return xp > x && yp > y && xp <= x + width && yp <= y + height;
	}

	void drawTexture(Queue queue, Texture texture, float cr, float cg, float cb, float ca, int xx, int yy, int w, int h, int u, int v, int uw, int vh) {
		// Texture pixel coordinates are divided by the 256-pixel panel texture size, so u 64
		// becomes 0.25.
		Renderer
				.texturedQuadAlphaBlend(queue, texture, cr, cg, cb, ca, xx, yy, w, h, u / TEX_SIZE_PANEL, v / TEX_SIZE_PANEL, uw / TEX_SIZE_PANEL, vh / TEX_SIZE_PANEL);
	}
	
	/**
	 * Renders a texture repeated horizontally across the width, using the texture rows v to v + vh.
	 */
	protected void drawTexTilingH(Queue queue, Texture texture, float cr, float cg, float cb, float ca, int xx, int yy, int w, int h, int v, int vh) {
		// The u span is w/256, so a quad wider than 256 pixels repeats the strip; a 512-wide quad
		// shows it twice.
		Renderer.texturedQuadAlphaBlend(queue, texture, cr, cg, cb, ca, xx, yy, w, h, 0 / TEX_SIZE_TILING_H, v / TEX_SIZE_TILING_H, w / TEX_SIZE_TILING_H, vh / TEX_SIZE_TILING_H);
	}

	/**
	 * Renders a texture repeated vertically across the height, using the texture columns u to u + uw.
	 */
	protected void drawTexTilingV(Queue queue, Texture texture, float cr, float cg, float cb, float ca, int xx, int yy, int w, int h, int u, int uw) {
		// Likewise the v span is h/64, so the strip repeats every 64 pixels of height.
		Renderer.texturedQuadAlphaBlend(queue, texture, cr, cg, cb, ca, xx, yy, w, h, u / TEX_SIZE_TILING_V, 0 / TEX_SIZE_TILING_V, uw / TEX_SIZE_TILING_V, h / TEX_SIZE_TILING_V);
	}
	
	protected void fillRect(Queue queue, float cr, float cg, float cb, float ca, int xx, int yy, int w, int h) {
		Primitive p = queue.reservePrimitive();
		p.copyStateFrom(Renderer.stateAlphaBlend);
		p.setColor(cr, cg, cb, ca);
		p.program = null;
		p.vertex = Primitive.staticVertexSquare2D;
		p.index = null;
		p.type = Primitive.Type.TRIANGLESTRIP;
		// Two triangles of a strip over the unit square, scaled to w by h and moved to xx, yy.
		p.num = 2;
		p.lightManager = null;
		p.texture[0] = null;
		p.texture[1] = null;
		p.texenv[0] = Primitive.TexEnv.MODULATE;
		p.offset = 0;
		// Takes the clip rectangle currently on the scissor stack, so the fill is cut to whatever
		// clip was last pushed.
		p.clipRect = HeadsUpDisplay.scissor.getCurrent();
		modelMatrix.fromTranslationAndNonUniformScale(xx, yy, 0, w, h, 0);
		queue.queue(p, modelMatrix);
	}
	/**
	 * Renders a rectangle which inverts the destination color.
	 */
	protected void fillInvertRect(Queue queue, float cr, float cg, float cb, float ca, int xx, int yy, int w, int h) {
		Primitive p = queue.reservePrimitive();
		p.copyStateFrom(Renderer.stateAlphaBlend);
		p.setColor(cr, cg, cb, ca);
		p.blendmode = Primitive.BlendMode.DSTINVERT;
		p.program = null;
		p.vertex = Primitive.staticVertexSquare2D;
		p.index = null;
		p.type = Primitive.Type.TRIANGLESTRIP;
		p.num = 2;
		p.lightManager = null;
		p.texture[0] = null;
		p.texture[1] = null;
		p.texenv[0] = Primitive.TexEnv.MODULATE;
		p.offset = 0;
		p.clipRect = HeadsUpDisplay.scissor.getCurrent();
		modelMatrix.fromTranslationAndNonUniformScale(xx, yy, 0, w, h, 0);
		queue.queue(p, modelMatrix);
	}

	/**
	 * One matrix is shared by all components and by every fillRect and fillInvertRect call; each
	 * call overwrites it before queueing.
	 */
	private static final Matrix modelMatrix = new Matrix();

	void setColor(float r, float g, float b) {
		this.r = r;
		this.g = g;
		this.b = b;
	}

	public abstract WurmComponent getComponentAt(int xMouse, int yMouse);

	public void pick(PickData pickData, int xMouse, int yMouse) {
		if (parent != null) {
			parent.pick(pickData, xMouse, yMouse);
		}
	}

	int getMouseCursor(int xMouse, int yMouse) {
		if (parent != null) {
			return parent.getMouseCursor(xMouse, yMouse);
		}
		return MOUSE_CURSOR_NORMAL;
	}

	/**
	 * Applies the same screen fit as setLocation2, but regardless of parent, and passes the result
	 * to setLocation.
	 */
	void ensureVisible() {
		int newX = x;
		int newY = y;
		int newWidth = width;
		int newHeight = height;
		if (newWidth > SCREEN_WIDTH) {
			newWidth = SCREEN_WIDTH;
		}
		if (newHeight > SCREEN_HEIGHT) {
			newHeight = SCREEN_HEIGHT;
		}
		if (newX < 0) {
			newX = 0;
		}
		if (newY < 0) {
			newY = 0;
		}
		if (newX + newWidth > SCREEN_WIDTH) {
			newX = SCREEN_WIDTH - newWidth;
		}
		if (newY + newHeight > SCREEN_HEIGHT) {
			newY = SCREEN_HEIGHT - newHeight;
		}
		setLocation(newX, newY, newWidth, newHeight);
	}

	void itemDropped(int xMouse, int yMouse, DraggableComponent draggedItem) {
		if (parent != null) {
			parent.itemDropped(xMouse, yMouse, draggedItem);
		}
	}

	/**
	 * Unhandled mouse events bubble up to the parent; at the top of the chain they are dropped.
	 */
	void leftPressed(int xMouse, int yMouse, int clickCount) {
		if (parent != null) {
			parent.leftPressed(xMouse, yMouse, clickCount);
		}
	}

	void rightPressed(int xMouse, int yMouse, int clickCount) {
		if (parent != null) {
			parent.rightPressed(xMouse, yMouse, clickCount);
		}
	}

	void leftReleased(int xMouse, int yMouse) {
		if (parent != null) {
			parent.leftReleased(xMouse, yMouse);
		}
	}

	void rightReleased(int xMouse, int yMouse) {
		if (parent != null) {
			parent.rightReleased(xMouse, yMouse);
		}
	}

	void mouseDragged(int xMouse, int yMouse) {
		if (parent != null) {
			parent.mouseDragged(xMouse, yMouse);
		}
	}

	void mouseDraggedOver(int xMouse, int yMouse) {
		if (parent != null) {
			parent.mouseDraggedOver(xMouse, yMouse);
		}
	}
	
	void mouseMoved(int xMouse, int yMouse) {
		if (parent != null) {
			parent.mouseMoved(xMouse, yMouse);
		}
	}
	
	void mouseExited() {
		if (parent != null) {
			parent.mouseExited();
		}
	}

	void mouseWheeled(int xMouse, int yMouse, int wheelDelta) {
		if (parent != null) {
			parent.mouseWheeled(xMouse, yMouse, wheelDelta);
		}
	}

	boolean isPopup() {
		if (parent != null) {
			return parent.isPopup();
		}
		return false;
	}

	/**
	 * Returns null at the root, meaning no command targets.
	 */
	public long[] getCommandTargetsFrom(int xMouse, int yMouse) {
		if (parent != null) {
			return parent.getCommandTargetsFrom(xMouse, yMouse);
		}
		return null;
	}

	// Asks the parent, if any.
	boolean hasInputField() {
		return parent != null ? parent.hasInputField() : false;
	}

	boolean isAvailable() {
		return true;
	}

	public short getId() {
		return id;
	}
	
	public void setId(short newId) {
		this.id = newId;
	}

	WurmInputField getInputField() {
		return parent != null ? parent.getInputField() : null;
	}

	@Override
	public String toString() {
		// Dev builds print "name [Class@hash] {ParentClass@hash} (x,y) (width,height)", with the
		// name only when set. Other builds use Object.toString.
		if (Options.USE_DEV_DEBUG) {
			String className = this.getClass().getName();
			String cName = className.substring(className.lastIndexOf('.') + 1) + "@" + Integer.toHexString(hashCode());
			String pName;
			if (parent != null) {
				String parentClassName = parent.getClass().getName();
				pName = parentClassName.substring(parentClassName.lastIndexOf('.') + 1) + "@" + Integer.toHexString(parent.hashCode());
			} else {
				pName = "null";
			}
			String res = "[" + cName + "] {" + pName + "} (" + x + "," + y + ") (" + width + "," + height + ")";
			if (name != null) {
				res = name + " " + res;
			}
			return res;
		} else {
			return super.toString();
		}
	}
}
