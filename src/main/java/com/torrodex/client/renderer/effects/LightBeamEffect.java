/*
 * Draws a tall column of light made of seven vertical textured quads fanned around a point, and
 * also acts as a light source whose glow follows the same brightness. gameTick advances a tick
 * counter, recomputes the brightness from two sine waves and moves the light position in a small
 * orbit. render reads that brightness to size the quads and reads the counter to scroll both
 * textures. The effect stays alive until delete frees the vertex buffer.
 */
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.light.LightSource;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.timing.IFloat;

import java.nio.FloatBuffer;

import org.lwjgl.util.vector.Vector4f;

public final class LightBeamEffect extends Effect implements LightSource {
	/**
	 * Both the beam half-width and the light radius derive from this; gameTick keeps it between
	 * 1.0 and 4.0.
	 */
	private final IFloat brightness = new IFloat(0F);
	private final float x;
	private final float y;
	private final float h;
	private final boolean holy;
	private final float tint;
	private static final float zero = 0.0F;
	private int time = 0;
	private boolean alive;
	private Color lightColor = new Color(1.0F, 1.0F, 1.0F, 1.0F);
	private Vector4f lightPosition = new Vector4f(0, 0, 0, 1);
	private final VertexBuffer vbo;

	public LightBeamEffect(World world, float x, float y, float h, boolean holy) {
		super(world);
		this.x = x;
		this.y = y;
		this.h = h;
		this.holy = holy;
		alive = true;
		// Room for exactly the 40 vertices render writes: 5 each for the first and last quad and 6
		// for each of the five between.
		vbo = VertexBuffer.create(VertexBuffer.Usage.EFFECT, 40, true, false, false, true, false, 2, 2, true, false);
		if (holy) {
			tint = 0.7F;
		} else {
			tint = 0.6F;
		}
	}

	@Override
	public void delete() {
		if (vbo != null) {
			vbo.delete();
		}
		alive = false;
	}

	@Override
	public void render(Queue queue, float alpha) {
		// Each vertex is eleven floats: a position relative to the render origin (world y in the
		// third slot, height in the second), an RGBA colour and two texture coordinate pairs.
		FloatBuffer vertex = this.vbo.lock();
		float ox = world.getRenderOriginX();
		float oy = world.getRenderOriginY();
		for (int i = 0; i < 7; i++) {
			// Half-width of each quad; with brightness between 1.0 and 4.0 it ranges from 3 to 9.
			float s = this.brightness.getValue(alpha) * 2.0F + 1.0F;
			// Angle i/7 of a full turn spreads the seven quads evenly; (lx, ly) and (-lx, -ly) are
			// opposite edges of one quad through the beam axis.
			float lx = (float) Math.sin(i / 7.0D * 3.141592653589793D * 2.0D) * s;
			float ly = (float) Math.cos(i / 7.0D * 3.141592653589793D * 2.0D) * s;
			// Both textures scroll with time, the second about 3.4 times faster (82 against 280
			// ticks per unit of v).
			float vo = i / 7.0F - (this.time + alpha) / 280.0F;
			float uo2 = 0.0F;
			float vo2 = i / 7.0F - (this.time + alpha) / 82.0F;
			// Repeating the first vertex of each later quad, and the last vertex of each earlier
			// one below, makes zero-area triangles that join all seven quads into one strip.
			if (i > 0) {
				vertex.put(this.x + lx - ox);
				vertex.put(this.h);
				vertex.put(this.y + ly - oy);
				vertex.put(this.tint);
				vertex.put(this.tint);
				vertex.put(this.tint);
				vertex.put(1.0F);
				vertex.put(0.0F);
				vertex.put(vo);
				vertex.put(0.0F);
				vertex.put(vo2);
			}
			vertex.put(this.x + lx - ox);
			vertex.put(this.h);
			vertex.put(this.y + ly - oy);
			vertex.put(this.tint);
			vertex.put(this.tint);
			vertex.put(this.tint);
			vertex.put(1.0F);
			vertex.put(0.0F);
			vertex.put(vo);
			vertex.put(0.0F);
			vertex.put(vo2);

			vertex.put(this.x + lx - ox);
			// The top edge at height 5000 is black, so the beam fades out with height, while v
			// advances by 50 and 700 over the column.
			vertex.put(5000.0F);
			vertex.put(this.y + ly - oy);
			vertex.put(0.0F);
			vertex.put(0.0F);
			vertex.put(0.0F);
			vertex.put(1.0F);
			vertex.put(0.0F);
			vertex.put(50.0F + vo);
			vertex.put(0.0F);
			vertex.put(700.0F + vo2);

			vertex.put(this.x - lx - ox);
			vertex.put(this.h);
			vertex.put(this.y - ly - oy);
			vertex.put(this.tint);
			vertex.put(this.tint);
			vertex.put(this.tint);
			vertex.put(1.0F);
			// Across a quad's width, u runs from 0 to 1 on the first texture and from 0 to 2 on
			// the second.
			vertex.put(1.0F);
			vertex.put(vo);
			vertex.put(2.0F);
			vertex.put(vo2);

			vertex.put(this.x - lx - ox);
			vertex.put(5000.0F);
			vertex.put(this.y - ly - oy);
			vertex.put(0.0F);
			vertex.put(0.0F);
			vertex.put(0.0F);
			vertex.put(1.0F);
			vertex.put(1.0F);
			vertex.put(50.0F + vo);
			vertex.put(2.0F);
			vertex.put(700.0F + vo2);
			if (i < 6) {
				vertex.put(this.x - lx - ox);
				vertex.put(5000.0F);
				vertex.put(this.y - ly - oy);
				vertex.put(0.0F);
				vertex.put(0.0F);
				vertex.put(0.0F);
				vertex.put(1.0F);
				vertex.put(1.0F);
				vertex.put(50.0F + vo);
				vertex.put(2.0F);
				vertex.put(700.0F + vo2);
			}
		}
		this.vbo.unlock();
		Primitive p = queue.reservePrimitive();
		p.copyStateFrom(RenderState.RENDERSTATE_ALPHABLEND);
		if (this.holy) {
			p.blendmode = Primitive.BlendMode.ADD;
		} else {
			p.blendmode = Primitive.BlendMode.INVERT;
		}
		p.texture[0] = ResourceTextureLoader.getTexture("img.texture.plasma.shape");
		p.texture[1] = ResourceTextureLoader.getTexture("img.texture.plasma.noise");
		p.texenv[0] = Primitive.TexEnv.MODULATE;
		p.texenv[1] = Primitive.TexEnv.MODULATE;
		p.type = Primitive.Type.TRIANGLESTRIP;
		p.twosided = true;
		p.nolight = true;
		p.vertex = this.vbo;
		p.index = null;
		// A strip of n vertices forms n - 2 triangles, so 40 vertices give 38.
		p.num = this.vbo.getNumVertex() - 2;
		queue.queue(p, null);
	}

	@Override
	public boolean gameTick() {
		this.time += 1;
		// Two sines of different periods give an irregular pulse; their sum stays within ±1.5, so
		// brightness lies between 1.0 and 4.0.
		this.brightness.setValue((float) (Math.sin(this.time / 54.4242F) + Math.sin(this.time / 29.432F) * 0.5D) + 2.5F);

		// The light circles the base point at radius 2, once every 4π seconds, while its height
		// bobs between h and h + 10.
		float t = getWorld().getSecondsPlayed() / 2.0F;
		this.lightPosition.x = (this.x + (float) Math.sin(t) * 2.0F);
		this.lightPosition.y = (this.y + (float) Math.cos(t) * 2.0F);
		this.lightPosition.z = (this.h + (float) Math.sin(getWorld().getSecondsPlayed() / 5.0F) * 5.0F + 5.0F);

		// The effect never ends on its own; only delete clears alive.
		return true;
	}

	@Override
	public Color getLightColor(float alpha) {
		return this.lightColor;
	}

	@Override
	public Vector4f getLightPosition(float alpha) {
		// Returns the same vector that gameTick keeps updating, not a copy.
		return this.lightPosition;
	}

	@Override
	public float getLightSize(float alpha) {
		// This is the beam half-width times 25; for example, brightness 2.5 gives 6 × 25 = 150.
		float s = this.brightness.getValue(alpha) * 2.0F + 1.0F;
		return s * 25.0F;
	}

	@Override
	public boolean isAlive() {
		return this.alive;
	}

	@Override
	public int getLightModifier(float alpha) {
		return 0;
	}
}
