/*
 * Renders a block of text once into an offscreen framebuffer texture, then draws that texture on a
 * quad placed in the world. setText, setFont and setMaxLineSize word-wrap the text into lines with
 * cutLine and mark the quad dirty. tick rebuilds the texture when it is dirty, and render queues
 * the quad only after a successful rebuild. The model matrix combines origin, offset and rotation,
 * and only setOrigin recomputes it. unload frees the framebuffer and vertex buffer and switches
 * rendering off.
 */
package com.torrodex.client.renderer.gui.text;

import com.torrodex.client.GameCrashedException;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.FBO;
import com.torrodex.client.renderer.backend.Pipeline;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.math.Quaternion;
import com.torrodex.math.Transform;
import com.torrodex.math.Vector2f;
import com.torrodex.math.Vector3f;

import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.List;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GLContext;

public class TextQuad {
	private static final boolean TEXTQUAD_DEBUG = false;

	private String text;
	private List<String> lines = new LinkedList<String>();
	/**
	 * Holds half extents, because setSize divides by two; the vertex corners sit at plus or minus
	 * these values.
	 */
	private Vector2f size;
	private Vector3f originPos = new Vector3f();
	private Vector3f originRotation = new Vector3f();
	private Vector3f offset = new Vector3f();
	private Vector3f rotation = new Vector3f();
	private TextFont font;
	private float minCharacterSize = 1.0f;
	private float maxCharacterSize = 1.0f;
	/**
	 * Wrap width compared against word widths after they are scaled in cutLine.
	 */
	private float maxLineSize = 900.0f;
	private Matrix modelMatrix;

	private Pipeline pipeline;
	private Queue queue;

	private FBO fbo;
	private VertexBuffer vbo;

	/**
	 * Power-of-two texture size that holds the measured text size.
	 */
	private int tex_width = 0;
	private int tex_height = 0;
	private int text_width = 0;
	private int text_height = 0;
	/**
	 * Fraction of the texture that the text fills, as text size over texture size.
	 */
	private float tex_width_ratio = 0.0f;
	private float tex_height_ratio = 0.0f;
	private float longestLine = 0.0f;

	/**
	 * norender suppresses drawing for empty text or a zero-size texture; loaded is set when a
	 * rebuild finishes; dirty asks tick to rebuild.
	 */
	private boolean norender = false;
	private boolean loaded = false;
	private boolean dirty = false;

	/**
	 * Requires OpenGL 3.0 and an FBO option that is not disabled.
	 */
	public static boolean isSupported() {
		return GLContext.getCapabilities().OpenGL30 && !Options.useFBO.disabled();
	}

	public TextQuad(String text) {
		this(text, TextFont.getText());
	}

	public TextQuad(String text, TextFont font) {
		this(text, font, new Vector2f(1.0f, 1.0f));
	}
	
	public TextQuad(String text, TextFont font, Vector2f size) {
		this(text, font, size, new Vector3f());
	}
	
	public TextQuad(String text, TextFont font, Vector2f size, Vector3f offset) {
		this(text, font, size, offset, new Vector3f());
	}
	
	/**
	 * The font is set before the text because setText wraps the lines with cutLine, which measures
	 * with the font. The model matrix stays identity until setOrigin is called.
	 */
	public TextQuad(String text, TextFont font, Vector2f size, Vector3f offset, Vector3f rotation) {
		setRotation(rotation);
		setOffset(offset);
		setSize(size);
		setFont(font);
		setText(text);
		modelMatrix = Matrix.identityMatrix;
		dirty = true;
	}

	/**
	 * Builds the world, offset and rotation matrices from angles given in degrees, then composes
	 * world × (rotation × offset) with Matrix.mult.
	 */
	private void updateMatrix() {
		Transform worldTransform = new Transform();
		Matrix model = new Matrix();

		worldTransform.rotation.fromAngles((float) Math.toRadians(originRotation.x), (float) Math.toRadians(originRotation.y), (float) Math.toRadians(originRotation.z));
		worldTransform.translation.set(originPos.x, originPos.y, originPos.z);
		
		Transform localTransform = new Transform();
		localTransform.translation.set(offset);
		
		Matrix localMatrix = new Matrix();
		localMatrix.fromTransform(localTransform);
		
		Transform rotTransform = new Transform();
		Quaternion quat = new Quaternion();
		
		quat.fromAngles((float) Math.toRadians(rotation.x), (float) Math.toRadians(rotation.y), (float) Math.toRadians(rotation.z));
		rotTransform.rotation.set(quat);
		
		Matrix rotMat = new Matrix();
		rotMat.fromTransform(rotTransform);
		
		Matrix world = new Matrix();
		world.fromTransform(worldTransform);
		
		Matrix res = new Matrix();
		
		Matrix.mult(rotMat, localMatrix, res);
		
		Matrix.mult(world, res, model);
		
		modelMatrix = model;
	}

	public void tick() {
		if(dirty)
			rebuild();
	}

	private void rebuild() {
		calculateTextureSize();

		// A zero width yields a zero texture: log(0) is negative infinity, its ceiling stays
		// negative infinity, and 2 to that power is 0. The quad then stays hidden.
		if(tex_width == 0 || tex_height == 0) {
			norender = true;
			dirty = false;
			return;
		}

		// The old FBO is freed before a new one replaces it. The VBO is built only on the first
		// rebuild after creation or unload, so its corners use the size at that time.
		if(fbo != null) fbo.delete();
		if(vbo == null) {
			vbo = VertexBuffer.create(VertexBuffer.Usage.DECORATION, 4, true, false, false, false, false, 2, 0, false, true);
			FloatBuffer verts = vbo.lock();
			verts.put(-size.x);
			verts.put(size.y);
			verts.put(0f);
			verts.put(0f);
			verts.put(1f);

			verts.put(-size.x);
			verts.put(-size.y);
			verts.put(0f);
			verts.put(0f);
			verts.put(0f);

			verts.put(size.x);
			verts.put(-size.y);
			verts.put(0f);
			verts.put(1f);
			verts.put(0f);

			verts.put(size.x);
			verts.put(size.y);
			verts.put(0f);
			verts.put(1f);
			verts.put(1f);
			vbo.unlock();
		}

		// The pipeline and queue are made once and are built with the current fbo field, which may
		// be null; setTarget below points them at the new framebuffer.
		if(pipeline == null) {
			pipeline = new Pipeline(fbo);
			queue = new Queue(4, false);
			pipeline.addQueue(0, queue);
		}

		fbo = new FBO(tex_width, tex_height, false, true, true, true, true, GL11.GL_RGBA, GL11.GL_RGBA8);

		fbo.init();
		pipeline.setTarget(fbo);
		pipeline.setViewport(0, 0, tex_width, tex_height);
		pipeline.clear(true, true, Color.ZERO, 0f);

		Matrix projection = new Matrix();
		// The orthographic projection maps one unit to one texture pixel, so font coordinates are
		// pixel positions.
		queue.setProjectionMatrix(projection.orthoProjection(0f, tex_width, 0f, tex_height, -1f, 1f));
		queue.setViewMatrix(Matrix.staticIdentity());

		int lineIdx = 0;
		int line_height = font.getAscent() + font.getLeading() + font.getDescent();
		for(String line : lines) {
			font.moveTo((tex_width - font.getWidth(line)) / 2 + 1, line_height * (++lineIdx));
			font.paint(queue, line, 0f, 0f, 0f, 1f);
		}

		pipeline.flush();
		// The queue is cleared so these glyphs are not drawn again on the next rebuild.
		queue.clear();

		loaded = true;
		dirty = false;
	}

	private void calculateTextureSize() {
		text_width = 0;
		text_height = lines.size() * (font.getAscent() + font.getLeading() + font.getDescent());

		for(String line : lines) {
			int length = font.getWidth(line);
			if(length > text_width) text_width = length;
		}

		// Rounds up to the next power of two: a width of 300 gives log2 ≈ 8.23, which rounds up to
		// 9, so the texture is 512; a width of 100 gives 128.
		tex_width = (int) Math.pow(2D, Math.ceil(Math.log(text_width) / Math.log(2D)));
		tex_height = (int) Math.pow(2D, Math.ceil(Math.log(text_height) / Math.log(2D)));

		tex_width_ratio = (float)text_width / (float)tex_width;
		tex_height_ratio = (float)text_height / (float)tex_height;
	}

	/**
	 * Skips drawing when the quad is hidden or any GPU resource is missing, and warns only when
	 * the resources exist but no rebuild has finished. The quad is queued alpha-blended, unlit and
	 * textured with the framebuffer, using modelMatrix.
	 */
	public void render(Queue queue) {
		if(norender) return;
		if(vbo == null) return;
		if(fbo == null) return;
		if(fbo.getTexture() == null) return;
		if(!loaded) {
			GameCrashedException.warn("Tried to render uninitialized text quad!");
			return;
		}

		Primitive p = queue.reservePrimitive();
		p.copyStateFrom(RenderState.RENDERSTATE_ALPHABLEND);
		p.offset = 0;
		p.type = Primitive.Type.QUADS;
		p.clipRect = null;
		p.vertex = vbo;
		p.nolight = true;
		p.num = 1;
		p.texture[0] = fbo.getTexture();
		p.index = null;
		queue.queue(p, modelMatrix);
	}

	/**
	 * The next rebuild recreates the vertex buffer, but render stays off until setText gets new
	 * text, since only setText clears norender.
	 */
	public void unload() {
		if(vbo != null) vbo.delete();
		if(fbo != null) fbo.delete();
		vbo = null;
		fbo = null;

		norender = true;
		loaded = false;
	}

	public void setText(String text) {
		// A null text throws here. An empty string hides the quad and keeps the old lines and
		// dirty flag.
		if(!text.equals(this.text)) {
			if(text.length() < 1) {
				norender = true;
				this.text = "";
				return;
			}

			this.text = text;
			lines.clear();
			cutLine(text, text.toCharArray(), 0);

			dirty = true;
			norender = false;
		}
	}

	/**
	 * Returns early when all six values are unchanged, so the matrix is not rebuilt.
	 */
	public void setOrigin(float x, float y, float z, float rx, float ry, float rz) {
		if(originPos.x == x && originPos.y == y && originPos.z == z &&
				originRotation.x == rx && originRotation.y == ry && originRotation.z == rz) return;

		originPos.x = x;
		originPos.y = y;
		originPos.z = z;
		
		originRotation.x = rx;
		originRotation.y = ry;
		originRotation.z = rz;
		
		updateMatrix();
	}
	
	public void setOffset(Vector3f offset) {
		this.offset = offset;
	}

	public void setRotation(Vector3f rotation) {
		this.rotation = rotation;
	}
	
	public void setFont(TextFont font) {
		// A null font throws; an equal font leaves the lines and the texture alone.
		if (!font.equals(this.font)) {
			this.font = font;
			if (text != null) {
				lines.clear();
				cutLine(text, text.toCharArray(), 0);
			}
			dirty = true;
		}
	}
	
	public void setSize(Vector2f size) {
		// A size of (2, 1) gives corners at ±1 and ±0.5, so the quad spans the full given size.
		this.size = size.divide(2.0f);
	}
	

	/**
	 * Rewraps at once, so the text must already be set.
	 */
	public void setMaxLineSize(float maxLineSize) {
		this.maxLineSize = maxLineSize;
		lines.clear();
		cutLine(text, text.toCharArray(), 0);
		dirty = true;
	}
	
	/**
	 * Recursively cut a line that is wider than the maximum.
	 */
	private void cutLine(String line, char[] chars, int startIndex) {
		final int maxTextWidth = (int) maxLineSize; 
		final int len = chars.length;
		// Word widths are multiplied by 1024 over the texture size, held to at least 1. A texture
		// size of 512 doubles every width, so 900 allows about 450 pixels of font width.
		final float charWidthMult = Math.max(1024.0f / Options.getTextureSize(Options.maxTextureSize), 1.0f);
		float measuredLength = 0;
		int measuredUntil = startIndex;
		int pos = startIndex;

		while (measuredUntil < len) {
			// Scans to the end of the current word.
			while (pos < len && chars[pos] != ' ') {
				pos++;
			}

			// Add the width of the next word to the running total.
			measuredLength += font.getWidth(chars, measuredUntil, pos - measuredUntil) * charWidthMult;
			
			int previousMeasure = measuredUntil;
			measuredUntil = pos;
			// The line ends before the word that pushed it past the width. If that word is the
			// first on the line, the whole word is kept even if it overflows.
			if (measuredLength > maxTextWidth) {
				if (startIndex != previousMeasure) {
					// We've gone beyond the max text width, so end the line before this word.
					pos = previousMeasure;
					break;
				}
				else {
					// A single word is wider than the maximum; it gets a line of its own.
					pos = measuredUntil;
					break;
				}
			}
			else {
				// Skip until next non-space character
				while (pos < len && chars[pos] == ' ') {
					pos++;
				}
			}
		}
		// The segment stops at the end of the last word that fits, so it carries no trailing
		// spaces when the line was cut.
		String segment = new String(chars, startIndex, pos - startIndex);
		addLine(segment);
		
		// Skip until next non-space character
		while (pos < len && chars[pos] == ' ') {
			pos++;
		}
		// Each wrapped line adds one level of recursion, so the depth equals the number of lines.
		if (pos < len) {
			cutLine(line, chars, pos);
		}
	}

	private void addLine(String line) {
		
		lines.add(line);
	}
}
