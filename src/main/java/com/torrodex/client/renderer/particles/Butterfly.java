/*
 * Simulates and draws a butterfly particle: a small textured quad that drifts gently along a
 * randomly wandering heading and flaps through its vertical scale. gameTick jitters velocity,
 * pushes it along the heading and advances a sine flap, and render turns the state for a frame
 * fraction into a transform and queues one two-sided, unlit, alpha-blended triangle fan. Every
 * instance shares the static texture and four-vertex buffer, while each owns its rotation, flap
 * state and matrix. Package-private accessors at the end read or overwrite the heading, flap value
 * and size, or return the shared Random.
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
import com.torrodex.client.resources.textures.ResourceTexture;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.timing.IFloat;
import com.torrodex.client.timing.IRotFloat;

import java.nio.FloatBuffer;
import java.util.Random;

public class Butterfly extends Particle
{
    private static final ResourceTexture texture;
    /**
     * Passed on by the public constructor, so those butterflies draw from one shared stream.
     */
    private static final Random DEFAULT_BUTTERFLY_RANDOM = new Random();
    private final IFloat rot;
    private final IFloat flapRot;
    /**
     * Turn acceleration in degrees per tick, damped by the inertia factor each tick.
     */
    float rotA;
    /**
     * Phase fed to sin for the flap; it advances by 1/size per tick.
     */
    float time;
    private float r;
    private float g;
    private float b;
    /**
     * Between 0.75 and 1.25; it scales the quad, the turn kicks and the flap rate.
     */
    private final float size;
    /**
     * Reused transform that render rewrites on every call.
     */
    private final Matrix matrix;
    private final MasterLightManager lightManager;
    private static final VertexBuffer vbo;

    static {
        // Each vertex here holds three position floats, then a (0, 1, 0) triple, then two floats
        // in 0..1, and the buffer is created with its third flag set to match that extra triple.
        vbo = VertexBuffer.create(VertexBuffer.Usage.EFFECT, 4, true, false, true, false, false, 2, 0, false, true);
        FloatBuffer vertex = vbo.lock();
        vertex.put(new float[] { -1.0f, 0.0f, -1.0f });
        vertex.put(new float[] { 0.0f, 1.0f, 0.0f });
        vertex.put(new float[] { 0.0f, 0.0f });
        vertex.put(new float[] { 1.0f, 1.0f, -1.0f });
        vertex.put(new float[] { 0.0f, 1.0f, 0.0f });
        vertex.put(new float[] { 1.0f, 0.0f });
        vertex.put(new float[] { 1.0f, 0.0f, 1.0f });
        vertex.put(new float[] { 0.0f, 1.0f, 0.0f });
        vertex.put(new float[] { 1.0f, 1.0f });
        vertex.put(new float[] { -1.0f, 1.0f, 1.0f });
        vertex.put(new float[] { 0.0f, 1.0f, 0.0f });
        vertex.put(new float[] { 0.0f, 1.0f });
        vbo.unlock();
        // Loaded once and shared by every instance, like the buffer.
        texture = ResourceTextureLoader.getTexture("img.texture.butterfly");
    }
    
    public Butterfly(final World world, final MasterLightManager lightManager, final float x, final float y, final float z) {
        this(world, lightManager, x, y, z, Butterfly.DEFAULT_BUTTERFLY_RANDOM);
    }
    
    Butterfly(final World world, final MasterLightManager lightManager, final float x, final float y, final float z, final Random random) {
        super(world, x, y, z, 400, random, 0.92f);
        this.rot = new IRotFloat(this.getRandom().nextFloat() * 360.0f);
        this.flapRot = new IFloat(0.0f);
        // col is always 0..3 because nextFloat is below 1, and the else branch takes 3, so exactly
        // one of four tints is picked; for example, a draw of 0.6 gives col 2.
        final int col = (int)(this.getRandom().nextFloat() * 4.0f);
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
        else {
            this.r = 0.21960784f;
            this.g = 0.22352941f;
            this.b = 0.28627452f;
        }
        this.size = 1.0f + (this.getRandom().nextFloat() - this.getRandom().nextFloat()) * 0.25f;
        // Each channel is then nudged by less than ±0.02, so butterflies with the same tint still
        // differ slightly.
        this.r += (this.getRandom().nextFloat() - this.getRandom().nextFloat()) * 0.02f;
        this.g += (this.getRandom().nextFloat() - this.getRandom().nextFloat()) * 0.02f;
        this.b += (this.getRandom().nextFloat() - this.getRandom().nextFloat()) * 0.02f;
        this.lightManager = lightManager;
        this.matrix = Matrix.createIdentity();
    }
    
    @Override
    public boolean gameTick() {
        // Jitter is ±0.001 on the ground axes and ±0.004 on height, and the heading push below is
        // 0.003 along (-sin, -cos), so drift stays very slow.
        this.xa += (this.getRandom().nextFloat() - this.getRandom().nextFloat()) * 0.001f;
        this.ya += (this.getRandom().nextFloat() - this.getRandom().nextFloat()) * 0.001f;
        this.ha += (this.getRandom().nextFloat() - this.getRandom().nextFloat()) * 0.004f;
        this.xa = (float)(this.xa - Math.sin(this.rot.getValue() * 0.017453292f) * 0.003);
        this.ya = (float)(this.ya - Math.cos(this.rot.getValue() * 0.017453292f) * 0.003);
        // Turn kick of up to ±8/size degrees, damped by the inertia factor after the heading is
        // updated.
        this.rotA += (this.getRandom().nextFloat() - this.getRandom().nextFloat()) * 8.0f / this.size;
        this.rot.setValue(this.rot.getValue() + this.rotA);
        this.rotA *= this.getInertia();
        // Flap stays within [-2, 2]; since time steps by 1/size, a size 1 butterfly completes one
        // flap cycle about every 6.3 ticks.
        this.flapRot.setValue((float)(Math.sin(this.time) * 2.0));
        this.time += 1.0f / this.size;
        return super.gameTick();
    }
    
    @Override
    public final void render(final Queue queue, final float frac, final Cell cell) {
        final float x = this.getXValue(frac);
        final float y = this.getYValue(frac);
        final float h = this.getHValue(frac);
        final float flap = this.flapRot.getValue(frac);
        // The unit quad spans [-1, 1], so a size 1 butterfly is 0.1 units across.
        final float s = 0.05f * this.size;
        final Color skyDiffuse = this.lightManager.getDiffuseColor();
        final Color skyAmbient = this.lightManager.getAmbientColor();
        final float directionalBrightness = this.lightManager.getDirectionalBrightness();
        // Same mapping as the heading-driven transform: the world ground axes go to render x and z
        // relative to the render origin, height goes to render y, and flap scales only the
        // vertical extent of the raised corners.
        this.matrix.fromTranslationRotationAndNonUniformScale(x - this.world.getRenderOriginX(), h, y - this.world.getRenderOriginY(), 0.0f, (float)Math.toRadians(this.rot.getValue(frac) - 45.0f), 0.0f, s, s * flap, s);
        final Primitive p = queue.reservePrimitive();
        // The copied alpha-blend state comes first, so the flags set after it override it.
        p.copyStateFrom(RenderState.RENDERSTATE_ALPHABLEND);
        p.type = Primitive.Type.TRIANGLEFAN;
        p.num = 2;
        p.texture[0] = Butterfly.texture;
        p.vertex = Butterfly.vbo;
        // Disables depth writes and lighting and draws both faces; the sky colours still reach the
        // butterfly through the r, g and b product below.
        p.depthwrite = false;
        p.nolight = true;
        p.index = null;
        p.twosided = true;
        // For example, a tint r of 0.85 with diffuse 0.5, ambient 0.5 and brightness 1.0 gives
        // 0.85.
        p.r = this.r * (skyDiffuse.r + skyAmbient.r) * directionalBrightness;
        p.g = this.g * (skyDiffuse.g + skyAmbient.g) * directionalBrightness;
        p.b = this.b * (skyDiffuse.b + skyAmbient.b) * directionalBrightness;
        p.a = 1.0f;
        queue.queue(p, this.matrix);
    }

    /**
     * Returns the same Random that the public constructor passes on.
     */
    static final Random getDefaultRandom() {
        return DEFAULT_BUTTERFLY_RANDOM;
    }
    
    /**
     * gameTick overwrites this value from the flap phase on the next tick.
     */
    final void setFlapRotationValue(float newValue) {
        flapRot.setValue(newValue);
    }

    /**
     * Reads the heading in degrees for the given frame fraction, the same value that render
     * converts to radians.
     */
    final float getRotationValue(float renderInterpolation) {
        return rot.getValue(renderInterpolation);
    }

    /**
     * Sets the heading in degrees; gameTick keeps adding rotA to it from here on.
     */
    final void setRotationValue(float newValue) {
        rot.setValue(newValue);
    }

    final float getSize() {
        return size;
    }
}
