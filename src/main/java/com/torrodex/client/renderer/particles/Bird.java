/*
 * Simulates and draws a single wandering bird particle: a textured quad that steers along a
 * randomly drifting heading and flaps by stretching its vertical scale. gameTick updates velocity,
 * heading and flap state once per tick and then hands off to the Particle base. render reads
 * position, heading and flap for a frame fraction, builds a transform from them and queues one
 * alpha-blended triangle fan. All birds share one texture and one four-vertex buffer built in the
 * static initializer, while each bird owns its matrix, which render rewrites on every call.
 */
package com.torrodex.client.renderer.particles;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.cell.Cell;
import com.torrodex.client.renderer.light.MasterLightManager;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.timing.IFloat;
import com.torrodex.client.timing.IRotFloat;

import java.nio.FloatBuffer;
import java.util.Random;

public final class Bird extends Particle {
    /** The texture name. */
    private static final String textureName = "img.sprite.bird";
    /** The texture. */
    private static final Texture texture;

    /** The rot. */
    private final IFloat rot;
    /** The flap rot. */
    private final IFloat flapRot;
    /** The rot a. */
    private float rotA;
    /** The time. */
    private float time;
    /** The r. */
    private float r;
    /** The g. */
    private float g;
    /** The b. */
    private float b;
    /** The size. */
    private float size;
    /** The matrix. */
    private final Matrix matrix;

    /** The random. */
    private static final Random defaultRandom = new Random();
    /** The vbo. */
    private static final VertexBuffer vbo;
    /** The light manager. */
    private final MasterLightManager lightManager;

    static {
        texture = ResourceTextureLoader.getTexture(textureName);
        // Each of the four vertices written below is three position floats followed by two floats
        // in the 0..1 range; the corners with y = 1 are the ones that render raises or lowers
        // through the vertical scale.
        vbo = VertexBuffer.create(VertexBuffer.Usage.EFFECT, 4, true, false, false, false, false, 2, 0, false, true);
        FloatBuffer vertex = vbo.lock();
        vertex.put(new float[] { -1.0f, 0.0f, -1.0f });
        vertex.put(new float[] { 0.0f, 0.0f });
        vertex.put(new float[] { 1.0f, 1.0f, -1.0f });
        vertex.put(new float[] { 1.0f, 0.0f });
        vertex.put(new float[] { 1.0f, 0.0f, 1.0f });
        vertex.put(new float[] { 1.0f, 1.0f });
        vertex.put(new float[] { -1.0f, 1.0f, 1.0f });
        vertex.put(new float[] { 0.0f, 1.0f });
        // Nothing writes to the buffer after this, so every instance draws the same four corners.
        vbo.unlock();
    }

    /**
	 * Instantiates a new bird.
	 *
	 * @param world the world
	 * @param lightManager the light manager
	 * @param x the x
	 * @param y the y
	 * @param z the h
	 */
    public Bird(final World world, final MasterLightManager lightManager, final float x, final float y, final float z) {
        // Passes the class-wide Random, so all birds built through this constructor draw from one
        // shared stream.
        this(world, lightManager, x, y, z, defaultRandom);
    }

    /**
	 * Instantiates a new bird.
	 *
	 * @param world the world
	 * @param lightManager the light manager
	 * @param x the x
	 * @param y the y
	 * @param z the h
	 * @param random the random source
	 */
    Bird(final World world, final MasterLightManager lightManager, final float x, final float y, final float z, final Random random) {
        super(world, x, y, z, 4000, random, 0.6f);
        this.lightManager = lightManager;
        // Starting heading is in degrees, uniform over [0, 360).
        this.rot = new IRotFloat(random.nextFloat() * 360.0f);
        this.flapRot = new IFloat(0.0f);
        int col = (int) (random.nextFloat() * 4.0f);
        if (col == 0) {
            this.r = 0.8745098f;
            this.g = 0.5882353f;
            this.b = 0.30980393f;
        }
        else if (col == 1) {
            this.r = 0.30980393f;
            this.g = 0.68235296f;
            this.b = 0.8745098f;
        }
        else if (col == 2) {
            this.r = 0.85490197f;
            this.g = 0.30980393f;
            this.b = 0.8745098f;
        }
        else if (col == 3) {
            this.r = 0.21960784f;
            this.g = 0.22352941f;
            this.b = 0.28627452f;
        }
        // Size lies strictly between 0.75 and 1.25 because the difference of two nextFloat values
        // is in (-1, 1); it scales the drawn quad, the turn kicks and the flap speed.
        this.size = 1.0f + (random.nextFloat() - random.nextFloat()) * 0.25f;
        this.r = 1.0f;
        this.g = 1.0f;
        this.b = 1.0f;
        // Each channel ends within 0.02 of 1.0; for example, draws of 0.7 and 0.2 give r = 1.01.
        this.r += (random.nextFloat() - random.nextFloat()) * 0.02f;
        this.g += (random.nextFloat() - random.nextFloat()) * 0.02f;
        this.b += (random.nextFloat() - random.nextFloat()) * 0.02f;
        // Allocated once and reused by every render call.
        this.matrix = Matrix.createIdentity();
    }

    @Override
    public boolean gameTick() {
        // Adds random jitter of up to ±0.01 on both ground axes and up to ±0.04 on height each
        // tick.
        this.xa += (getRandom().nextFloat() - getRandom().nextFloat()) * 0.01f;
        this.ya += (getRandom().nextFloat() - getRandom().nextFloat()) * 0.01f;
        this.ha += (getRandom().nextFloat() - getRandom().nextFloat()) * 0.04f;
        // The heading in degrees is converted with π/180 into a push of 0.3 along (-sin, -cos); at
        // a heading of 0 this step leaves xa unchanged and lowers ya by 0.3.
        this.xa = (float) (this.xa - Math.sin(this.rot.getValue() * 0.017453292f) * 0.3);
        this.ya = (float) (this.ya - Math.cos(this.rot.getValue() * 0.017453292f) * 0.3);
        // Turn acceleration gets a random kick that is smaller for bigger birds, is then added to
        // the heading, and is damped by the inertia factor, so turns build up and fade over
        // several ticks instead of jumping.
        this.rotA += (getRandom().nextFloat() - getRandom().nextFloat()) * getRandom().nextFloat() * 12.0f / this.size;
        this.rot.setValue(this.rot.getValue() + this.rotA);
        this.rotA *= getInertia();
        // Flap is set from time before time advances and stays within [-2, 2]; since time steps by
        // 0.1/size, a size 1 bird completes one flap cycle in about 63 ticks.
        this.flapRot.setValue((float) (Math.sin(this.time) * 2.0));
        this.time += 0.1f / this.size;
        // The base class finishes the tick, and its result is returned unchanged.
        return super.gameTick();
    }

    @Override
    public void render(final Queue queue, final float frac, final Cell cell) {
        final float x = getXValue(frac);
        final float y = getYValue(frac);
        final float h = getHValue(frac);
        final float flap = this.flapRot.getValue(frac);
        // The unit quad spans [-1, 1], so with this scale a size 1 bird is 4 units across.
        final float s = 2.0f * this.size;
        Color skyDiffuse = lightManager.getDiffuseColor();
        Color skyAmbient = lightManager.getAmbientColor();
        final float directionalBrightness = lightManager.getDirectionalBrightness();
        // World x and y become render x and z relative to the render origin, and height becomes
        // render y. Rotation is given only in the second angle, as the heading minus 45 degrees.
        // The y scale s * flap moves the y = 1 corners: flap 2 at s 2 puts them 4 units up, and
        // flap 0 flattens the quad.
        this.matrix.fromTranslationRotationAndNonUniformScale(x - this.world.getRenderOriginX(), h, y - this.world.getRenderOriginY(), 0.0f,
        		(float) Math.toRadians(this.rot.getValue(frac) - 45.0f), 0.0f, s, s * flap, s);
        final Primitive p = queue.reservePrimitive();
        // The alpha-blend state is copied first so that the fields set after it take precedence.
        p.copyStateFrom(RenderState.RENDERSTATE_ALPHABLEND);
        p.type = Primitive.Type.TRIANGLEFAN;
        // Four fan vertices make two triangles, drawn without an index buffer.
        p.num = 2;
        p.texture[0] = texture;
        p.vertex = vbo;
        p.index = null;
        // Tint is the bird colour times the summed diffuse and ambient sky light, times
        // directional brightness; for example, r 1.0, diffuse 0.6, ambient 0.3 and brightness 0.8
        // give 0.72.
        p.r = this.r * (skyDiffuse.r + skyAmbient.r) * directionalBrightness;
        p.g = this.g * (skyDiffuse.g + skyAmbient.g) * directionalBrightness;
        p.b = this.b * (skyDiffuse.b + skyAmbient.b) * directionalBrightness;
        p.a = 1.0f;
        queue.queue(p, this.matrix);
    }
}
