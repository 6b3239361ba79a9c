/*
 * Popup menu that stacks child components vertically inside a textured frame with fixed borders.
 * Each add records the child, widens the popup to fit the widest child and reruns the layout,
 * which sets the height from the sum of the child heights and places every child at full inner
 * width. Buttons can carry a submenu: hovering positions that submenu beside the button and asks
 * the HUD to show it, and an arrow is drawn at the right edge. Live buttons close all popups
 * before running their action, dead buttons ignore clicks, and a right press acts like a left
 * press.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.shared.constants.PlayerAction;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

final class WurmPopup extends ContainerComponent {

	//#################################################################
	// BUTTONS
	//#################################################################
	/**
	 * Root class for popup menu buttons.
	 */
	public abstract class WPopupAbstractButton extends WButton {
		// Submenu specific variables
		private final WurmPopup submenu;
		/**
		 * Four arrow vertices drawn as two line segments, plus the matrix that moves them to the
		 * button. Both are null when there is no submenu.
		 */
		private final VertexBuffer subvertex;
		private final Matrix submatrix;

		public WPopupAbstractButton(final String buttonText, final WurmPopup submenu) {
			super(buttonText);

			this.submenu = submenu;
			hoverMode = true;

			setTextColor(1f, 1f, 1f);

			// If a submenu is provided we add the little arrow and create its buffer here
			if(submenu != null) {
				// Widens the button so the arrow has room past the label.
				setSize(this.width + 5 + fontSize, this.height);
				submatrix = Matrix.createIdentity();
				subvertex = VertexBuffer.create(VertexBuffer.Usage.GUI, 4, true, false, false, false, false, 0, 0, false, true);
				FloatBuffer vertex = subvertex.lock();
				// The points form two segments, (-7,0)-(-2,5) and (-2,4)-(-7,9), a ">" shape 9 px
				// tall that ends 2 px left of the translation point.
				vertex.put(-7); vertex.put(0); vertex.put(0);
				vertex.put(-2); vertex.put(5); vertex.put(0);
				vertex.put(-2); vertex.put(4); vertex.put(0);
				vertex.put(-7); vertex.put(9); vertex.put(0);
				subvertex.unlock();

			} else {
				// No submenu, so no arrow buffers.
				subvertex = null;
				submatrix = null;
			}
		}

		@Override
		protected final void renderComponent(final Queue queue, final float alpha) {

			// Button bg
			if(!hoverMode || hovered) {
				// hoverMode is set to true in the constructor, so for these buttons the highlight
				// is drawn only while hovered.
				drawTexture(queue, panelTexture, 1f, 1f, 1f, 1f, x, y, width, height, 32, 0, 1, 16);
			}

			// Text is offset slightly to the right
			text.moveTo(x + 4, y + text.getHeight());
			text.paint(queue, label, rText, gText, bText, 1f);

			// Draws the arrow for the submenu if need be
			if(submenu != null) {
				Primitive p = queue.reservePrimitive();
				p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
				p.clearTextures();
				p.clearProgram();
				p.setColor(null);

				p.depthtest = Primitive.TestFunc.ALWAYS;
				p.depthwrite = false;

				p.vertex = subvertex;
				p.index = null;
				p.type = Primitive.Type.LINES;
				// Two LINES primitives use all four vertices, two per segment.
				p.num = 2;
				p.clipRect = HeadsUpDisplay.scissor.getCurrent();

				// Places the arrow at the right edge, centered on the text
				queue.queue(p, submatrix.setTranslation(x + width, y + text.getHeight()/2 - 4, 0));
			}
		}

		@Override
		protected final void mouseMoved(final int xMouse, final int yMouse) {
			super.mouseMoved(xMouse, yMouse);

			if(hovered) {
				if(submenu != null) {
					// With subY 13 above the button, the submenu's first child, placed T_BORDER +
					// 1 below the submenu top, lands at y + 1.
					int subX = x + width;
					int subY = y - 13;
					// Flips the submenu to the left when it would pass the right screen edge. For
					// example, with a screen width of 800, x + width of 700 and a submenu 150
					// wide, 850 > 800, so subX becomes x - 150.
					if(subX + submenu.width > SCREEN_WIDTH) {
						subX = x - submenu.width;
					}
					// Pulls the submenu up so its bottom stays on screen.
					if(subY + submenu.height > SCREEN_HEIGHT) {
						subY = SCREEN_HEIGHT - submenu.height;
					}
					submenu.setPosition(subX, subY);
				}
				// Called on every move while hovered, and also when submenu is null.
				hud.showNewPopupSubmenu(WurmPopup.this, submenu);
			}
		}

		@Override protected abstract void leftPressed(int xMouse, int yMouse, int clickCount);

		@Override
		protected void rightPressed(final int xMouse, final int yMouse, final int clickCount) {
			// A right press runs the same handling as a left press.
			leftPressed(xMouse, yMouse, clickCount);
		}
	}

	public abstract class WPopupLiveButton extends WPopupAbstractButton {
		public WPopupLiveButton(final String buttonText) { super(buttonText, null);	}
		public WPopupLiveButton(final String buttonText, final WurmPopup submenu) { super(buttonText, submenu); }

		@Override protected final void leftPressed(final int xMouse, final int yMouse, final int clickCount) {
			// Popups are cleared first, so the subclass handler runs after every popup is closed.
			hud.clearAllPopups();

			handleLeftClick();
		}

		/**
		 * Handles left button pressed.
		 * Called after all popups have been closed.
		 */
		protected abstract void handleLeftClick();
	}

	public final class WPopupDeadButton extends WPopupAbstractButton {
		public WPopupDeadButton(final String buttonText, final WurmPopup submenu) { super(buttonText, submenu); }

		@Override
		protected final void leftPressed(final int xMouse, final int yMouse, final int clickCount) {}
	}

	/** Action button assigned to a specific PlayerAction. */
	private final class WPopupActionButton extends WPopupLiveButton {
		private final PlayerAction action;

		WPopupActionButton(final PlayerAction action, final WurmPopup submenu) {
			// The button label is the action's name.
			super(action.getName(), submenu);
			this.action = action;
		}

		//#################################################################
		// OVERRIDDEN METHODS
		//#################################################################
		@Override
		protected void handleLeftClick() {
			hud.sendPopupAction(action);
		}
	}

	private final class WPopupHelpButton extends WPopupLiveButton {
		private final String requestString;

		WPopupHelpButton(final String title, final String requestString) {
			super(title);
			this.requestString = requestString;
		}

		@Override
		protected void handleLeftClick() {
			hud.showHelpFor(requestString);
		}
	}

	/** Animated indicator shown while waiting for content. */
	private static final class Timer extends FlexComponent {

		Timer(final String name) {
			super("Timer on " + name, 0,0, 16, 16);
		}

		@Override
		protected void renderComponent(final Queue queue, final float alpha) {
			// Maps the sine into 0..1 and scales it by width - 8, so the 8 px block sweeps between
			// 0 and 8 in the 16 px timer without leaving it. One full cycle takes 2π/10 ≈ 0.63 of
			// getSecondsPlayed.
			int xx = (int) ((Math.sin(hud.world.getSecondsPlayed() * 10f) * 0.5 + 0.5) * (width - 8));
			fillRect(queue, r, g, b, .2f, x + xx, y, 8, height);
			text.moveTo(x + 4, y + text.getHeight());
			text.paint(queue, "Refreshing..", 1f, 1f, 1f, 1f);
		}
	}
	//#################################################################

	private final List<FlexComponent> components = new ArrayList<>();
	String title;
	final String id;
	/**
	 * Frame thicknesses in pixels. They match the corner and edge pieces drawn in renderComponent,
	 * and layout insets children by these values plus 1.
	 */
	static final int L_BORDER = 12;
	static final int T_BORDER = 13;
	static final int B_BORDER = 16;
	static final int R_BORDER = 16;

	WurmPopup(final String id) {
		super("Popup "+id);

		this.id = id;
	}

	WurmPopup(final String id, final String title, final int x, final int y) {
		// Popups created this way are offset by default.
		this(id, title, x, y, true);
	}
	WurmPopup(final String id, final String title, final int x, final int y, final boolean offset) {
		this(id);

		this.title = title;

		// Add title label
		WurmLabel titleLabel = new WurmLabel(title, null, false);
		addComponent(titleLabel);

		// Randomly offset the popup position
		if(offset) {
			// (int)(Math.random() * 16) is 0..15, so dx and dy fall in -16..-1. An offset popup
			// therefore always moves up and left by 1 to 16 px.
			int dx = (int) (Math.random() * 16) - 16;
			int dy = (int) (Math.random() * 16) - 16;
			setPosition(x + dx, y + dy);
		} else {
			setPosition(x, y);
		}
	}

	void addHelpButton(String aTitle, String aHelpSubject) {
		WPopupHelpButton button = new WPopupHelpButton(aTitle, aHelpSubject);
		addComponent(button);
	}

	void addButton(final PlayerAction action, final WurmPopup submenu, final boolean grayedOut) {
		// Actions with a negative id get a button that does nothing when clicked
		WPopupAbstractButton button;
		// Ids of zero or more get a button that sends the action. Negative ids get a dead button
		// that keeps the label and submenu arrow but ignores clicks.
		if(action.getId() >= 0) {
			button = new WPopupActionButton(action, submenu);
		} else {
			button = new WPopupDeadButton(action.getName(), submenu);
		}

		if (grayedOut) {
			// Graying out only dims the text; the button still reacts to clicks.
			button.setTextColor(0.8f, 0.8f, 0.8f);
		}

		addComponent(button);
	}

	void addButton(final WPopupAbstractButton button) {
		addComponent(button);
	}

	void addSeparator() {
		// A default WurmPanel is 1 px high and opaque. Layout stretches it to the inner width,
		// which gives a one-line separator.
		addComponent(new WurmPanel());
	}

	/** Adds a {@link WurmPopup.Timer} waiting indicator. */
	void addTimer(final String waitingFor) {
		addComponent(new Timer(waitingFor));
	}

	//#################################################################
	private void addComponent(final FlexComponent component) {
		components.add(component);
		// Width only grows, to the child width plus both borders and a 1 px margin per side. For
		// example, a 100 px child makes the popup 130 wide, and later narrower children never
		// shrink it.
		if(component.width + 2 + L_BORDER + R_BORDER > this.width) {
			width = component.width + 2 + L_BORDER + R_BORDER;
		}
		// Layout runs after every add, so heights and child positions stay current as a menu is
		// built.
		layout();
	}
	//#################################################################

	//#################################################################
	// OVERRIDDEN METHODS
	//#################################################################
	@Override
	void childResized(final FlexComponent child) {
		// A child changing size can change the total height and the positions below it, so the
		// whole popup is laid out again.
		layout();
	}

	@Override
	void performLayout() {
		// Determine panel height to be
		int yy = 0;

		for(int i = 0; i < components.size(); i++) {
			FlexComponent component = components.get(i);

			// The content height is the sum of the child heights, with no gaps between rows.
			yy += component.height;
		}


		// Adds 2 px of margin plus the top and bottom borders. For example, children totalling 60
		// px give a height of 91.
		setSize(width, yy + 2 + T_BORDER + B_BORDER);


		// Set sizes for all components
		yy = T_BORDER;

		for(int i = 0; i < components.size(); i++) {
			FlexComponent component = components.get(i);
			// Children are placed from the popup's current x and y, stretched to the inner width,
			// and keep their own heights.
			component.setLocation(this.x + 1 + L_BORDER, this.y + yy + 1, this.width - 2 - L_BORDER - R_BORDER, component.height);
			yy += component.height;
		}
	}

	@Override
	protected void renderComponent(final Queue queue, final float alpha) {
		//Main top-bot tilling
		drawTexTilingH(queue, panelTextureTilingH, r, g, b, 1f, x + L_BORDER, y, width - L_BORDER - R_BORDER, 13, 128, 13);	
		drawTexTilingH(queue, panelTextureTilingH, r, g, b, 1f, x + L_BORDER, y+height-16, width - L_BORDER - R_BORDER, 16, 141, 16);
		
		//Main Sides
		drawTexTilingV(queue, panelTextureTilingV, r, g, b, 1f, x, y + 13, 12, height - 13 - 16, 32, 12);
		drawTexTilingV(queue, panelTextureTilingV, r, g, b, 1f, x + width - 16, y + 13, 16, height - 13 - 16, 44, 16);
		
		// Corner pieces.
		// TL
		drawTexture(queue, panelTexture, r, g, b, 1f, x, y, 12, 13, 4, 19, 12, 13);	
		// T R
		drawTexture(queue, panelTexture, r, g, b, 1f, x + width - 16, y, 16, 13, 16, 19, 16, 13);
		// B L
		drawTexture(queue, panelTexture, r, g, b, 1f, x, y + height - 16, 12, 16, 4, 32, 12, 16);
		// B R
		drawTexture(queue, panelTexture, r, g, b, 1f, x + width - 16, y + height - 16, 16, 16, 16, 32, 16, 16);
		// The BG
		int BWIDTH = width - L_BORDER - R_BORDER;
		int BHEIGHT = height - T_BORDER - B_BORDER;
		
		// The source region scales with the inner size at 256 per 64 px. For example, a 128 px
		// wide inner area gives u = 2 and a source width of 512.
		float u = BWIDTH / 64f;
		float v = BHEIGHT / 64f;
		drawTexture(queue, backgroundTexture2, r, g, b, 1f, x + L_BORDER, y + T_BORDER, BWIDTH, BHEIGHT, 0, 0, (int)(u * 256), (int)(v * 256));
		
		
		// Children are drawn after the frame and background, so they appear on top.
		for(int i = 0; i < components.size(); i++) {
			FlexComponent component = components.get(i);
			component.renderComponent(queue, alpha);
		}

	}

	@Override
	public void gameTick() {
		for(int i = 0; i < components.size(); i++) {
			FlexComponent component = components.get(i);
			component.gameTick();
		}
	}

	//#################################################################
	// MOUSE HANDLING
	//#################################################################
	@Override
	public FlexComponent getComponentAt(final int xMouse, final int yMouse) {
		// Outside the popup nothing is hit. Inside, the first child that reports a hit wins, in
		// add order; otherwise the popup itself is returned.
		if(!contains(xMouse, yMouse)) return null; 

		for(FlexComponent component : components) {
			FlexComponent res = component.getComponentAt(xMouse, yMouse);
			if(res != null) return res;
		}

		return this;
	}
	//#################################################################

	@Override
	boolean isPopup() {
		return true;
	}

	@Override
	public String toString() {
		// The title and id appear only when the developer debug option is on.
		if(Options.USE_DEV_DEBUG) {
			return "Popup " + title + " [" + id + "]";
		}

		return super.toString();
	}
}
