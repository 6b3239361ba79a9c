/*
 * Builds a jagged, branching lightning bolt once, then redraws it each tick for a short lifetime
 * as glowing nested tubes while acting as a flickering light source. The constructor starts from
 * one vertical segment and refines it three times through Segment.subdivide, which shares the
 * effect's random generator. Every gameTick updates the brightness from the remaining life,
 * rewrites the whole vertex buffer from the segments and that brightness, and records the vertex
 * count that render later hands to the queue. On its 26th call gameTick frees the buffer and
 * reports the effect dead.
 */
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.light.LightSource;
import com.torrodex.client.timing.IFloat;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.lwjgl.util.vector.Vector4f;

public final class LightningBoltEffect extends Effect implements LightSource {
	private int life;
	private final int lifeTime;
	private final IFloat brightness;
	private List<Segment> segments;
	private final Random random;
	private Color lightColor;
	private Vector4f lightPosition;
	private final VertexBuffer vbo;
	/**
	 * Number of vertices written by the last gameTick; render draws numVertex - 2 strip triangles
	 * from them.
	 */
	private int numVertex;

	public LightningBoltEffect(World world, float x, float y, float h) {
		this(world, new Random(), x, y, h);
	}

	private LightningBoltEffect(World world, Random random, float x, float y, float h) {
		super(world);

		this.life = 0;

		this.lifeTime = 24;

		this.brightness = new IFloat(0F);

		this.segments = new ArrayList<>();

		this.lightColor = new Color(1.6f, 1.6f, 2f, 1f);
		this.lightPosition = new Vector4f(0, 0, 0, 1);

		this.lightPosition.x = x;
		this.lightPosition.y = y;
		this.lightPosition.z = h;
		this.random = random;
		// The bolt starts as one straight segment from height 1000 straight down to h above the
		// target point, at full power.
		this.segments.add(new Segment(x, y, 1000.0F, x, y, h, 1.0F));
		// Refine the bolt three times, each pass splitting every segment and possibly adding branches
		for (int i = 0; i < 3; i++) {
			List<Segment> newSegments = new ArrayList<>();
			// Each pass turns a segment into 3 to 5 pieces, so the bolt ends with between 27 and
			// 125 segments.
			for (Segment segment : this.segments) {
				segment.subdivide(newSegments);
			}
			this.segments = newSegments;
		}
		// Allots 144 vertices per segment, while gameTick writes at most 64 per segment (four
		// rings of 16, and 13 for the very first ring).
		this.vbo = VertexBuffer.create(VertexBuffer.Usage.EFFECT, this.segments.size() * 4 * 6 * 6, true, false, false, true, false, 0, 0, true, false);

		this.numVertex = 0;
	}

	@Override
	public void delete() {
		this.vbo.delete();
	}

	@Override
	void render(Queue queue, float alpha) {
		Primitive p = queue.reservePrimitive();
		p.copyStateFrom(RenderState.RENDERSTATE_ALPHABLEND);
		p.blendmode = Primitive.BlendMode.ADD;
		p.type = Primitive.Type.TRIANGLESTRIP;
		p.num = (this.numVertex - 2);
		p.texture[0] = null;
		p.vertex = this.vbo;
		p.index = null;
		queue.queue(p, null);
	}

	@Override
	public boolean gameTick() {
		// This is checked before life is incremented, so calls with life 0 through 24 rebuild the
		// bolt and the following call returns false.
		boolean alive = this.lifeTime - this.life >= 0;
		float remainingLife = (this.lifeTime - this.life) / (float) this.lifeTime;
		// Every 4 ticks brightness steps to the remaining fraction of life, and at life 0, 12 and
		// 24 a random fraction of it replaces that value to make a flicker. For example, life 8
		// gives 16/24 ≈ 0.67 and life 12 gives a random value below 0.5.
		if (this.life % 4 == 0) {
			this.brightness.setValue(remainingLife);
		}
		if (this.life % 12 == 0) {
			this.brightness.setValue(this.random.nextFloat() * remainingLife);
		}
		this.life += 1;
		if (alive) {
			// Only the very first ring of the whole strip skips the joining vertices.
			boolean first = true;
			this.numVertex = 0;
			FloatBuffer vertex = this.vbo.lock();
			float ox = this.world.getRenderOriginX();
			float oy = this.world.getRenderOriginY();
			for (Segment segment : this.segments) {
				for (int i = 0; i < 4; i++) {
					// Each segment gets four nested tubes with radius factors 13, 9, 5 and 1 times
					// power and brightness; the outer tubes are dim and the inner ones brighter
					// and bluer, so additive blending gives a bright core. For ring 3, r and g are
					// 0.64 × power and blue is power; for ring 0 they are 0.04 and 0.0625 × power.
					float s = ((3 - i) * 4 + 1) * segment.power * this.brightness.getValue(1.0F);
					float a = (i + 1) / 5.0F;
					float b = (i + 1) / 4.0F;
					float r = a * a * segment.power;
					float g = r;
					float blue = b * b * segment.power;
					float alpha = 1.0F;
					for (int j = 0; j <= 5; j++) {
						// j runs to 5, so the last point repeats the first at a full turn and
						// closes a five-sided tube; the offsets are horizontal only.
						float lX = (float) Math.sin(j / 5.0D * 3.141592653589793D * 2.0D) * s;
						float lY = (float) Math.cos(j / 5.0D * 3.141592653589793D * 2.0D) * s;
						// The repeated start vertices here and the end vertex repeated at j == 5
						// form zero-area triangles that link this tube to the previous one in the
						// same strip.
						if ((j == 0) && (!first)) {
							vertex.put(segment.x1 + lX - ox);
							vertex.put(segment.z1);
							vertex.put(segment.y1 + lY - oy);
							vertex.put(r);
							vertex.put(g);
							vertex.put(blue);
							vertex.put(1.0F);
							this.numVertex += 1;
							vertex.put(segment.x1 + lX - ox);
							vertex.put(segment.z1);
							vertex.put(segment.y1 + lY - oy);
							vertex.put(r);
							vertex.put(g);
							vertex.put(blue);
							vertex.put(1.0F);
							this.numVertex += 1;
							vertex.put(segment.x2 + lX - ox);
							vertex.put(segment.z2);
							vertex.put(segment.y2 + lY - oy);
							vertex.put(r);
							vertex.put(g);
							vertex.put(blue);
							vertex.put(1.0F);
							this.numVertex += 1;
						}
						first = false;
						// Alternating start and end points build the tube's sides as a strip.
						vertex.put(segment.x1 + lX - ox);
						vertex.put(segment.z1);
						vertex.put(segment.y1 + lY - oy);
						vertex.put(r);
						vertex.put(g);
						vertex.put(blue);
						vertex.put(1.0F);
						this.numVertex += 1;
						vertex.put(segment.x2 + lX - ox);
						vertex.put(segment.z2);
						vertex.put(segment.y2 + lY - oy);
						vertex.put(r);
						vertex.put(g);
						vertex.put(blue);
						vertex.put(1.0F);
						this.numVertex += 1;
						if (j == 5) {
							vertex.put(segment.x2 + lX - ox);
							vertex.put(segment.z2);
							vertex.put(segment.y2 + lY - oy);
							vertex.put(r);
							vertex.put(g);
							vertex.put(blue);
							vertex.put(1.0F);
							this.numVertex += 1;
						}
					}
				}
			}
			this.vbo.unlock();
		} else {
			// The buffer is freed here, on the first call after the last rebuilding tick.
			this.vbo.delete();
		}
		return alive;
	}

	@Override
	public boolean isAlive() {
		// Turns false once life reaches 24, while gameTick still returns true for its call at life
		// 24.
		float remainingLife = (this.lifeTime - this.life) / (float) this.lifeTime;
		return remainingLife > 0.0F;
	}

	@Override
	public Color getLightColor(float alpha) {
		return this.lightColor;
	}

	@Override
	public Vector4f getLightPosition(float alpha) {
		return this.lightPosition;
	}

	@Override
	public float getLightSize(float alpha) {
		// The light radius follows brightness; for example, 0.5 gives 500, and it is zero when
		// brightness is zero.
		return this.brightness.getValue(alpha) * 1000.0F;
	}

	@Override
	public int getLightModifier(float alpha) {
		return 0;
	}

	/**
	 * One straight piece of the bolt from (x1, y1, z1) to (x2, y2, z2), with z as height; power
	 * scales its width and colour and lowers its chance of branching.
	 */
	private final class Segment {
		private final float x1;
		private final float y1;
		private final float z1;
		private final float x2;
		private final float y2;
		private final float z2;
		private float power;

		private Segment(float x1, float y1, float z1, float x2, float y2, float z2, float power) {
			this.x1 = x1;
			this.y1 = y1;
			this.z1 = z1;
			this.x2 = x2;
			this.y2 = y2;
			this.z2 = z2;
			this.power = power;
		}

		/**
		 * Replaces this segment in result with three pieces through two jittered points at one
		 * third and two thirds of its length, adding up to two weaker branches.
		 */
		private void subdivide(List<Segment> result) {
			float xd = this.x2 - this.x1;
			float yd = this.y2 - this.y1;
			float zd = this.z2 - this.z1;
			float dist = (float) Math.sqrt(xd * xd + yd * yd + zd * zd);
			// The jitter is the sum of two uniform values minus one, so it lies within ±0.2 ×
			// length and clusters near zero.
			float xm1 = this.x1 * 2.0F / 3.0F + this.x2 * 1.0F / 3.0F + (LightningBoltEffect.this.random.nextFloat() + LightningBoltEffect.this.random.nextFloat() - 1.0F) * dist * 0.2F;
			float ym1 = this.y1 * 2.0F / 3.0F + this.y2 * 1.0F / 3.0F + (LightningBoltEffect.this.random.nextFloat() + LightningBoltEffect.this.random.nextFloat() - 1.0F) * dist * 0.2F;
			float zm1 = this.z1 * 2.0F / 3.0F + this.z2 * 1.0F / 3.0F + (LightningBoltEffect.this.random.nextFloat() + LightningBoltEffect.this.random.nextFloat() - 1.0F) * dist * 0.2F;
			// The chance of a branch is 1 - 0.2 × power, which is 0.8 for a full-power segment and
			// higher for weaker ones.
			boolean branch1 = LightningBoltEffect.this.random.nextFloat() > this.power * 0.2F;

			float xm2 = this.x1 * 1.0F / 3.0F + this.x2 * 2.0F / 3.0F + (LightningBoltEffect.this.random.nextFloat() + LightningBoltEffect.this.random.nextFloat() - 1.0F) * dist * 0.2F;
			float ym2 = this.y1 * 1.0F / 3.0F + this.y2 * 2.0F / 3.0F + (LightningBoltEffect.this.random.nextFloat() + LightningBoltEffect.this.random.nextFloat() - 1.0F) * dist * 0.2F;
			float zm2 = this.z1 * 1.0F / 3.0F + this.z2 * 2.0F / 3.0F + (LightningBoltEffect.this.random.nextFloat() + LightningBoltEffect.this.random.nextFloat() - 1.0F) * dist * 0.2F;
			boolean branch2 = LightningBoltEffect.this.random.nextFloat() > this.power * 0.2F;

			result.add(new Segment(this.x1, this.y1, this.z1, xm1, ym1, zm1, this.power));
			result.add(new Segment(xm1, ym1, zm1, xm2, ym2, zm2, this.power));
			if (branch1) {
				float xb1 = this.x1 * 1.0F / 3.0F + this.x2 * 2.0F / 3.0F + (LightningBoltEffect.this.random.nextFloat() + LightningBoltEffect.this.random.nextFloat() - 1.0F) * dist * 0.2F;
				float yb1 = this.y1 * 1.0F / 3.0F + this.y2 * 2.0F / 3.0F + (LightningBoltEffect.this.random.nextFloat() + LightningBoltEffect.this.random.nextFloat() - 1.0F) * dist * 0.2F;
				float zb1 = this.z1 * 1.0F / 3.0F + this.z2 * 2.0F / 3.0F + (LightningBoltEffect.this.random.nextFloat() + LightningBoltEffect.this.random.nextFloat() - 1.0F) * dist * 0.2F;
				// The branch gets a third of the power and the segment keeps two thirds, which the
				// final piece added below inherits; the first two pieces keep the old power.
				result.add(new Segment(xm1, ym1, zm1, xb1, yb1, zb1, this.power * 0.33F));
				this.power *= 0.66F;
			}
			result.add(new Segment(xm2, ym2, zm2, this.x2, this.y2, this.z2, this.power));
			if (branch2) {
				// The second branch leaves the second point and ends near the segment's end, with
				// wider jitter of up to ±0.3 × length.
				float xb2 = this.x2 + (LightningBoltEffect.this.random.nextFloat() + LightningBoltEffect.this.random.nextFloat() - 1.0F) * dist * 0.3F;
				float yb2 = this.y2 + (LightningBoltEffect.this.random.nextFloat() + LightningBoltEffect.this.random.nextFloat() - 1.0F) * dist * 0.3F;
				float zb2 = this.z2 + (LightningBoltEffect.this.random.nextFloat() + LightningBoltEffect.this.random.nextFloat() - 1.0F) * dist * 0.3F;
				result.add(new Segment(xm2, ym2, zm2, xb2, yb2, zb2, this.power * 0.33F));
				this.power *= 0.66F;
			}
		}
	}
}
