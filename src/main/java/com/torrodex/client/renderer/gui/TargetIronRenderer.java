/*
 * Draws the target window as a textured unit frame: a portrait frame, a creature icon, a
 * damage/health bar pair and the creature's name. All quads live in one 20-vertex buffer built in
 * init(). gameTick() smooths the shown health, then rewrites the health bar's right edge and the
 * frame UVs in that buffer, and only when the cached values differ. renderComponent() issues
 * primitives that pick quads from the buffer by vertex offset, each scaled by bgScale. init() must
 * run before anything else, because every other method returns early or draws nothing until it
 * sets initialized.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.cell.CreatureCellRenderable;
import com.torrodex.client.resources.textures.ResourceTexture;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.resources.textures.TextureLoader;

import java.nio.FloatBuffer;

public class TargetIronRenderer extends TargetWindowRenderer {
	private Texture unitframes = null;
	private VertexBuffer vbo = null;
	private Matrix matrix;
	private boolean initialized = false;
	// following values should comply with buffer definition in init()
	private final int bgSizeWidth = 249;
	private final int bgSizeHeight = 75;
	private final int bgFrameSize = 70;
	private final int bgBarWidth = 159;
	private final int bgBarHeight = 9;
	private final int bgSelectedBarHeight = 21;
	private float bgScale;// depends on text height
	/**
	 * These cache the creature id and health last written to the buffer, so updateDamageVBO
	 * rewrites it only when one of them changes.
	 */
	private long lastCreatureID = -1; // cached creature ID value
	private float lastDamagePercent = 0.0f; // cached target current HP%
	// creature health plain background
	private final int[] plainFramePosition = { 442, 138 };
	// creature health background for friend
	private final int[] friendlyFramePosition = { 442, 208 };
	// creature health background for enemy
	private final int[] enemyFramePosition = { 442, 278 };
	// creature health background for enemy of kingdom 1
	private final int[] enemyJKFramePosition = { 232, 372 };
	// creature health background for friend of kingdom 1
	private final int[] friendlyJKFramePosition = { 232, 442 };
	// creature health background for enemy of kingdom 2
	private final int[] enemyMRFramePosition = { 302, 372 };
	// creature health background for friend of kingdom 2
	private final int[] friendlyMRFramePosition = { 302, 442 };
	// creature health background for enemy of kingdom 4
	private final int[] enemyFDFramePosition = { 372, 372 };
	// creature health background for friend of kingdom 4
	private final int[] friendlyFDFramePosition = { 372, 442 };
	// creature health background for enemy of kingdom 3
	private final int[] enemyBLFramePosition = { 442, 372 };
	// creature health background for friend of kingdom 3
	private final int[] friendlyBLFramePosition = { 442, 442 };
	// creature health currently used background
	private int[] currentBackground = plainFramePosition;
	private ResourceTexture creatureTex = null; // creature portrait texture used
	/**
	 * When the model name is unchanged, the icon texture is not fetched again.
	 */
	private String currentCreatureMapping = null; // cached creature model name used for portrait above
	private static final int CREATURE_TEX_SIZE = 64;// creature portrait image size
	private ResourceTexture frameTex;

	public TargetIronRenderer(TargetWindow targetWindow) {
		super(targetWindow);
	}

	@Override
	protected void init() {
		// Fonts up to 19 px keep scale 1. A 24 px font gives 24/15 = 1.6, so every quad, offset
		// and the window size grow 1.6 times.
		if (targetWindow.text.getHeight() > 19) {
			bgScale = (float) targetWindow.text.getHeight() / 15f;
		} else {
			bgScale = 1.0f;
		}
		// Called after bgScale is set, because the window size is computed from it.
		updatePosition();
		frameTex = ResourceTextureLoader.getResidentTexture("img.texture.gui.unitframes", TextureLoader.Filter.LINEAR, false, false);
		// 5 quads × 4 vertices, each vertex being 3 position floats followed by 2 UV floats (5
		// floats per vertex). Quad order: background frame (vertices 0-3),
		// bgSizeWidth×bgSizeHeight tile (4-7), red bar (8-11), health bar (12-15), creature icon
		// (16-19).
		this.vbo = VertexBuffer.create(VertexBuffer.Usage.GUI, 5 * 4, true, false, false, false, false, 2, 0, true, true);
		FloatBuffer vertex = this.vbo.lock();
		float[] tex = GaugeComponent.TranslateLocationtoUV(currentBackground[0], currentBackground[1], bgFrameSize, bgFrameSize, 512, 512);
		// bg frame
		vertex.put(new float[] { 0.0f, bgFrameSize, 0.0f });
		vertex.put(new float[] { tex[2], tex[3] });
		vertex.put(new float[] { bgFrameSize, bgFrameSize, 0.0f });
		vertex.put(new float[] { tex[4], tex[5] });
		vertex.put(new float[] { bgFrameSize, 0.0f, 0.0f });
		vertex.put(new float[] { tex[6], tex[7] });
		vertex.put(new float[] { 0.0f, 0.0f, 0.0f });
		vertex.put(new float[] { tex[0], tex[1] });
		tex = GaugeComponent.TranslateLocationtoUV(248, 38, bgSizeWidth, bgSizeHeight, 512, 512);
		// selected frame
		vertex.put(new float[] { 0.0f, bgSizeHeight, 0.0f });
		vertex.put(new float[] { tex[2], tex[3] });
		vertex.put(new float[] { bgSizeWidth, bgSizeHeight, 0.0f });
		vertex.put(new float[] { tex[4], tex[5] });
		vertex.put(new float[] { bgSizeWidth, 0.0f, 0.0f });
		vertex.put(new float[] { tex[6], tex[7] });
		vertex.put(new float[] { 0.0f, 0.0f, 0.0f });
		vertex.put(new float[] { tex[0], tex[1] });
		tex = GaugeComponent.TranslateLocationtoUV(1, 159, bgBarWidth, bgBarHeight, 512, 512);
		// red damage bar
		vertex.put(new float[] { 0.0f, bgBarHeight, 0.0f });
		vertex.put(new float[] { tex[2], tex[3] });
		vertex.put(new float[] { bgBarWidth, bgBarHeight, 0.0f });
		vertex.put(new float[] { tex[4], tex[5] });
		vertex.put(new float[] { bgBarWidth, 0.0f, 0.0f });
		vertex.put(new float[] { tex[6], tex[7] });
		vertex.put(new float[] { 0.0f, 0.0f, 0.0f });
		vertex.put(new float[] { tex[0], tex[1] });
		// creep health bar
		tex = GaugeComponent.TranslateLocationtoUV(1, 131, bgBarWidth, bgBarHeight, 512, 512);
		vertex.put(new float[] { 0.0f, bgBarHeight, 0.0f });
		vertex.put(new float[] { tex[2], tex[3] });
		vertex.put(new float[] { bgBarWidth, bgBarHeight, 0.0f });
		vertex.put(new float[] { tex[4], tex[5] });
		vertex.put(new float[] { bgBarWidth, 0.0f, 0.0f });
		vertex.put(new float[] { tex[6], tex[7] });
		vertex.put(new float[] { 0.0f, 0.0f, 0.0f });
		vertex.put(new float[] { tex[0], tex[1] });
		// for creature texture
		int margin = 3;
		vertex.put(new float[] { margin, bgFrameSize - margin, 0.0f });
		vertex.put(new float[] { 0.0f, 1.0f });
		vertex.put(new float[] { bgFrameSize - margin, bgFrameSize - margin, 0.0f });
		vertex.put(new float[] { 1.0f, 1.0f });
		vertex.put(new float[] { bgFrameSize - margin, margin, 0.0f });
		vertex.put(new float[] { 1.0f, 0.0f });
		vertex.put(new float[] { margin, margin, 0.0f });
		vertex.put(new float[] { 0.0f, 0.0f });
		this.vbo.unlock();
		this.unitframes = ResourceTextureLoader.getNowrapLinearTexture("img.texture.gui.unitframes");
		this.matrix = Matrix.createIdentity();
		initialized = true;
	}

	@Override
	protected void renderComponent(final Queue queue, final float alpha) {
		if (!initialized)
			return;
		final int x = targetWindow.x;
		final int y = targetWindow.y;
		// Draws one quad with the unitframes texture. No offset is assigned here, unlike in the
		// primitives below.
		Primitive p = queue.reservePrimitive();
		p.copyStateFrom(Renderer.stateAlphaBlend);
		p.num = 1;
		p.type = Primitive.Type.QUADS;
		p.texture[0] = this.unitframes;
		p.vertex = this.vbo;
		// The same matrix object is reset before each queue call, so each primitive gets its own
		// translation and scale.
		this.matrix.fromTranslationAndNonUniformScale(x, y, 0.0f, bgScale, bgScale, 1.0f);
		queue.queue(p, this.matrix);
		// paint creature portrait
		if (creatureTex != null) {
			p = queue.reservePrimitive();
			p.copyStateFrom(Renderer.stateAlphaBlend);
			p.num = 1;
			p.type = Primitive.Type.QUADS;
			p.texture[0] = creatureTex;
			p.vertex = this.vbo;
			// Offsets count vertices, so 4*4 = 16 selects the fifth quad, the inset creature icon.
			p.offset = 4 * 4; // creature texture starts
			this.matrix.fromTranslationAndNonUniformScale(x, y, 0.0f, bgScale, bgScale, 1.0f);
			queue.queue(p, this.matrix);
		}
		// paint creature background frame
		p = queue.reservePrimitive();
		p.copyStateFrom(Renderer.stateAlphaBlend);
		p.num = 1;
		p.type = Primitive.Type.QUADS;
		p.texture[0] = this.unitframes;
		p.vertex = this.vbo;
		// Vertex 4 is the bgSizeWidth×bgSizeHeight tile. It is drawn 2 px up and left of the
		// window origin and after the icon.
		p.offset = 4; // creature frame starts
		this.matrix.fromTranslationAndNonUniformScale(x - 2, y - 2, 0.0f, bgScale, bgScale, 1.0f);
		queue.queue(p, this.matrix);
		// paint damage and health bars BG
		if (targetWindow.creature != null) {// if any creature set at all
			p = queue.reservePrimitive();
			p.copyStateFrom(Renderer.stateAlphaBlend);
			// Two quads from vertex 8 share one transform: the red bar, then the health bar. The
			// health bar is drawn over the red one, so shrinking it in updateDamageVBO exposes red
			// for the lost health.
			p.num = 2;
			p.type = Primitive.Type.QUADS;
			p.texture[0] = this.unitframes;
			p.vertex = this.vbo;
			p.offset = 8; // bars started
			this.matrix.fromTranslationAndNonUniformScale(x + 78 * bgScale, y + 23 * bgScale, 0.0f, bgScale, bgScale, 1.0f);
			queue.queue(p, this.matrix);
		}
		// creature name
		this.targetWindow.text.moveTo((int) (x + 78 * bgScale), (int) (y - 1 + (this.targetWindow.text.getHeight() + 21 * bgScale) / 2f));
		if (targetWindow.creature != null) {
			targetWindow.text.paint(queue, targetWindow.creature.getCreatureData().getName(), 1f, 1f, 1f, 1f);
		} else {
			targetWindow.text.paint(queue, "No target", 1f, 1f, 1f, 1f);
		}
	}

	/**
	 * Shrinks the health bar quad (vertices 12-15) by moving its right-hand vertices 13 and 14.
	 * The position is taken from targetHealth, and the u coordinate from a texture rectangle of
	 * that width.
	 */
	private void updateDamageVBO() {
		if (!initialized)
			return;
		CreatureCellRenderable targetCreature = this.targetWindow.creature;
		if (targetCreature != null) {
			if (this.lastDamagePercent != this.targetWindow.targetHealth || this.lastCreatureID != targetCreature.getId()) {
				// targetHealth 50 gives (int)(0.5 × 159) = 79 px; targetHealth 100 gives the full
				// 159 px.
				int newW = (int) ((this.targetWindow.targetHealth / 100f) * (float) bgBarWidth);
				float[] tex = GaugeComponent.TranslateLocationtoUV(1, 78, newW, bgSizeHeight, 512, 512);
				FloatBuffer uniBuffer = this.vbo.lock();
				// health bar width
				uniBuffer.put(13 * 5, newW);
				uniBuffer.put(14 * 5, newW);
				// health bar texture width
				uniBuffer.put(13 * 5 + 3, tex[4]);
				uniBuffer.put(14 * 5 + 3, tex[4]);
				this.vbo.unlock();
				this.lastDamagePercent = this.targetWindow.targetHealth;
				this.lastCreatureID = targetCreature.getId();
			}
		}
	}

	/**
	 * Chooses a frame tile from friend/enemy status and kingdom id, and picks the icon texture (or
	 * none). It rewrites the background quad's UVs only when the tile changes.
	 */
	private void updateFrameBackground() {
		if (!initialized)
			return;
		int[] newFrame;
		CreatureCellRenderable targetCreature = this.targetWindow.creature;
		if (targetCreature == null) {
			newFrame = plainFramePosition;
			switchIconTexture(null);
		} else {
			if (targetCreature.isFriend()) {
				switch (targetCreature.getKingdomId()) {
					case 1:
						newFrame = friendlyJKFramePosition;
						break;
					case 2:
						newFrame = friendlyMRFramePosition;
						break;
					case 3:
						newFrame = friendlyBLFramePosition;
						break;
					case 4:
						newFrame = friendlyFDFramePosition;
						break;
					default:
						newFrame = friendlyFramePosition;
						break;
				}
			} else {
				switch (targetCreature.getKingdomId()) {
					case 1:
						newFrame = enemyJKFramePosition;
						break;
					case 2:
						newFrame = enemyMRFramePosition;
						break;
					case 3:
						newFrame = enemyBLFramePosition;
						break;
					case 4:
						newFrame = enemyFDFramePosition;
						break;
					default:
						newFrame = enemyFramePosition;
						break;
				}
			}
			// Arrays are compared by identity. This works because newFrame is always one of the
			// field arrays above.
			if (newFrame == enemyFramePosition || newFrame == friendlyFramePosition) {// if regular friend/enemy icon
				String creatureModelName = targetCreature.getModelName().toString();
				switchIconTexture(creatureModelName);
			} else {// no icon for kingdom-specific frames
				switchIconTexture(null);
			}
		}
		// No target and a plain frame already in use means nothing is rewritten.
		if (newFrame != currentBackground) {
			currentBackground = newFrame;
			float[] tex = GaugeComponent.TranslateLocationtoUV(currentBackground[0], currentBackground[1], bgFrameSize, bgFrameSize, 512, 512);
			FloatBuffer uniBuffer = this.vbo.lock();
			// setting new frame UV values for background
			uniBuffer.put(3, tex[2]);
			uniBuffer.put(4, tex[3]);
			uniBuffer.put(8, tex[4]);
			uniBuffer.put(9, tex[5]);
			uniBuffer.put(13, tex[6]);
			uniBuffer.put(14, tex[7]);
			uniBuffer.put(18, tex[0]);
			uniBuffer.put(19, tex[1]);
			if (this.vbo != null) {
				this.vbo.unlock();
			}
		}
	}

	/**
	 * A null mapping clears the icon, so no icon quad is drawn. A new name loads the texture
	 * "icon." + name; a repeated name keeps the cached texture.
	 */
	private void switchIconTexture(final String newMapping) {
		if (newMapping == null) {
			this.currentCreatureMapping = null;
			this.creatureTex = null;
		} else if (!newMapping.equals(this.currentCreatureMapping)) {
			this.currentCreatureMapping = newMapping;
			this.creatureTex = ResourceTextureLoader.getNearestTexture("icon." + this.currentCreatureMapping);
		}
	}

	protected void updatePosition() {
		// At scale 1.6, the window becomes (int)(249 × 1.6) = 398 by (int)(75 × 1.6) = 120.
		int newWidth = (int) ((float) bgSizeWidth * bgScale);
		int newHeight = (int) ((float) bgSizeHeight * bgScale);
		targetWindow.setSize(newWidth, newHeight);
	}

	protected void rightPressed(final int xMouse, final int yMouse, final int clickCount) {
		// The left part of this test spans the whole scaled window width. So with a creature set,
		// the target popup opens; without one, the options menu opens.
		if (xMouse < this.targetWindow.x + bgSizeWidth * bgScale && targetWindow.creature != null) {
			WurmComponent.hud.popupRequested(xMouse, yMouse, this.targetWindow.targetName, this.targetWindow.targetId);
		} else {
			final WurmPopup popup = new WurmPopup("targetMenu", "Options", xMouse, yMouse);
			popup.addSeparator();
			targetWindow.dragger.addContextMenuEntry(popup);
			popup.addButton(popup.new WPopupLiveButton("Hide window", null) {
				protected void handleLeftClick() {
					WurmComponent.hud.toggleTargetWindowVisible();
				}
			});
			WurmComponent.hud.showPopupComponent(popup);
		}
	}

	/** Smooths the shown target health and refreshes the bars and frame. */
	public void gameTick() {
		if (targetWindow.creature != null) {
			// Moves 20% toward the real health each tick. From 100 toward 50, the value goes 90,
			// 82, 75.6, and so on.
			targetWindow.targetHealth = targetWindow.targetHealth * 0.8f + targetWindow.creature.getPercentHealth() * 0.2f;
		}
		// The buffer is updated here, after smoothing, so the next render shows this tick's value.
		updateDamageVBO();
		updateFrameBackground();
	}
}
