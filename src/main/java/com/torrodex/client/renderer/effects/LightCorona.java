/*
 * Draws a flat textured sprite quad at a world point, scaled and faded by its distance to the
 * player. The constructor fills a four-vertex unit square once. setPosition moves the sprite and
 * refreshes the model matrix and opacity, and render then queues the quad with that matrix.
 */
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.resources.textures.ResourceTexture;
import com.torrodex.client.resources.textures.ResourceTextureLoader;

import java.nio.FloatBuffer;

public class LightCorona {
	private final World world;
	private float x;
	private float y;
	private float h;
	private final float minSize;
	private final float maxSize;
	private final float r;
	private final float g;
	private final float b;
	private float a;
	private final ResourceTexture texture;
	private final VertexBuffer vbo;
	private final Matrix modelMatrix;

	public LightCorona(World world, float x, float y, float h, float minSize, float maxSize, float r, float g, float b) {
		this.world = world;
		this.x = x;
		this.y = y;
		this.h = h;
		this.minSize = minSize;
		this.maxSize = maxSize;
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = 0.6F;
		this.texture = ResourceTextureLoader.getTexture("img.sprite.corona");
		this.vbo = VertexBuffer.create(VertexBuffer.Usage.EFFECT, 4, true, false, false, false, false, 2, 0, false, true);
		// Unit square centred on the origin in the x-y plane; each vertex is a position followed
		// by a texture coordinate.
		FloatBuffer vertex = this.vbo.lock();
		vertex.put(0.5F);
		vertex.put(0.5F);
		vertex.put(0.0F);
		vertex.put(0.0F);
		vertex.put(0.0F);
		vertex.put(-0.5F);
		vertex.put(0.5F);
		vertex.put(0.0F);
		vertex.put(1.0F);
		vertex.put(0.0F);
		vertex.put(-0.5F);
		vertex.put(-0.5F);
		vertex.put(0.0F);
		vertex.put(1.0F);
		vertex.put(1.0F);
		vertex.put(0.5F);
		vertex.put(-0.5F);
		vertex.put(0.0F);
		vertex.put(0.0F);
		vertex.put(1.0F);
		this.vbo.unlock();
		this.modelMatrix = Matrix.createIdentity();
	}

	public void delete() {
		this.vbo.delete();
		this.modelMatrix.delete();
	}

	public void setPosition(float x, float y, float h) {
		this.x = x;
		this.y = y;
		this.h = h;

		float dist = calcDistance(this.world.getPlayerPosX(), this.world.getPlayerPosY(), this.world.getPlayerPosH());
		// Size is the squared distance divided by 150, then clamped; minSize is applied last, so
		// it wins if it exceeds maxSize. For example, a squared distance of 30000 gives 200 before
		// clamping.
		float size = dist / 150.0F;
		size = Math.min(size, this.maxSize);
		size = Math.max(size, this.minSize);
		// Translation is relative to the render origin, with height in the second slot; the
		// negated player yaw and pitch turn the quad along with the view.
		this.modelMatrix.fromTranslationRotationAndNonUniformScale(x - this.world.getRenderOriginX(), h, y - this.world.getRenderOriginY(), -(float) Math.toRadians(this.world.getPlayerRotY()),
				-(float) Math.toRadians(this.world.getPlayerRotX()), 0.0F, size, size, size);

		// Opacity falls linearly with squared distance, reaching 0 at 1500 and capped at 0.8: 750
		// gives 0.5, and anything under 300 gives 0.8.
		this.a = ((1500.0F - dist) / 1500.0F);
		this.a = Math.min(a, 0.8f);
		this.a = Math.max(a, 0f);
	}

	/**
	 * Uses the opacity and matrix from the latest setPosition; before any call they are 0.6 and
	 * the identity.
	 */
	public void render(Queue queue) {
		Primitive p = queue.reservePrimitive();
		p.copyStateFrom(RenderState.RENDERSTATE_ALPHABLEND);
		p.blendmode = Primitive.BlendMode.ALPHAADD;
		p.texture[0] = this.texture;
		p.r = this.r;
		p.g = this.g;
		p.b = this.b;
		p.a = this.a;
		p.type = Primitive.Type.QUADS;
		p.num = 1;
		p.vertex = this.vbo;
		p.index = null;
		p.nolight = true;
		p.nofog = true;
		p.program = null;
		queue.queue(p, this.modelMatrix);
	}

	// Returns the squared distance to the given point
	private float calcDistance(float xCam, float yCam, float hCam) {
		float xd1 = xCam - this.x;
		float yd1 = yCam - this.y;
		float hd1 = hCam - this.h;
		return xd1 * xd1 + yd1 * yd1 + hd1 * hd1;
	}
}
