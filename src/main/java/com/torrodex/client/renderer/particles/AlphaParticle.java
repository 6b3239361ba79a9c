/*
 * Represents a camera-facing, alpha-blended particle whose colour, opacity and size are
 * interpolated values read at the current tick fraction. Each particle can run in one of two modes
 * chosen by the static batchRender switch. In the per-particle mode it owns a four-vertex buffer
 * and a matrix that gameTick rebuilds every tick, and render queues either that quad or a shared
 * round fan-and-strip shape. In batch mode it only supplies its state (texture, blend mode,
 * colour, texture coordinates, layer) for an external renderer. calcDistance must run before
 * sorting, because compareTo orders particles by the squared distance it stores.
 */
package com.torrodex.client.renderer.particles;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.cell.Cell;
import com.torrodex.client.resources.textures.ResourceTexture;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.timing.IFloat;

import java.nio.FloatBuffer;
import java.util.Random;

public abstract class AlphaParticle extends Particle implements Comparable<AlphaParticle> {

    public static final int BLEND_ALPHA = 0;
    public static final int BLEND_ADDITIVE = 1;
    public static final int BLEND_INVERT = 2;

    /**
     * Global mode switch read by the constructor, delete, render, gameTick and setTexCoord; it
     * must not change while particles exist, because whether a particle owns a vertex buffer is
     * decided at construction.
     */
    public static boolean batchRender = false;

    private static long counter = 0;
    private final long id = counter++;
    private boolean xFlip = false;
    /**
     * Squared distance to the camera, written only by calcDistance and read by compareTo.
     */
    private float distance;
    private final int blendMode;
    private ResourceTexture texture;
    private final IFloat size = new IFloat();
    private final IFloat r = new IFloat();
    private final IFloat g = new IFloat();
    private final IFloat b = new IFloat();
    private final IFloat a = new IFloat();

    protected final World world;

    private Matrix matrix;
    private VertexBuffer vbo;
    private boolean hasTexCoord = false;
    /**
     * Eight floats, u then v for each of four corners, returned by getTexCoord in batch mode.
     */
    private float[] texCoords = new float[8];
    /**
     * Cleared by the first buildBuffers call, so the shared fan and strip buffers are built once
     * for all particles.
     */
    private static boolean initBuffers = true;
    private static VertexBuffer vboFan;
    private static VertexBuffer vboStrip;
    private float rotation = 0;
    private int layer = 0;

    @Override
    public void delete() {
        // Only per-particle mode created a buffer, so only that mode deletes one.
        if (!batchRender) vbo.delete();
        matrix.delete();
    }

    public AlphaParticle(World world, float x, float y, float h, int life, Random random, int blendMode) {
        super(world, x, y, h, life, random);
        this.world = world;
        this.matrix = Matrix.createIdentity();
        this.blendMode = blendMode;

        if (!batchRender) {
            // Four vertices, filled later by setTexCoord.
            this.vbo = VertexBuffer.create(VertexBuffer.Usage.EFFECT, 4, true, false, false, false, false, 2, 0, false, true);
            if (initBuffers) buildBuffers();
        }
    }

    @Deprecated
    @Override
    public void render(Queue queue, float frac, Cell cell) {
        if (batchRender) {
            return;
        }
        // Reserves a primitive and sets it up as unlit, fogless, double-sided and
        // non-depth-writing, so overlapping translucent particles do not hide each other.
        Primitive p = queue.reservePrimitive();
        p.twosided = true;
        p.depthwrite = false;
        p.depthtest = Primitive.TestFunc.LESSEQUAL;
        p.lightManager = null;
        p.nofog = true;
        p.nolight = true;

        if (blendMode == BLEND_ADDITIVE) p.blendmode = Primitive.BlendMode.ALPHAADD;
        else if (blendMode == BLEND_INVERT) p.blendmode = Primitive.BlendMode.INVERT;
        else p.blendmode = Primitive.BlendMode.ALPHABLEND;

        p.r = this.getR().getValue(frac);
        p.g = this.getG().getValue(frac);
        p.b = this.getB().getValue(frac);
        p.a = this.getA().getValue(frac);
        p.texture[0] = this.texture;

        // With explicit texture coordinates the particle draws as one quad; otherwise it draws the
        // shared round shape as two primitives with the same state and matrix.
        if (hasTexCoord) {
            p.type = Primitive.Type.QUADS;
            p.num = 1;
            p.vertex = vbo;
            p.index = null;
            p.program = null;
            queue.queue(p, this.matrix);
        } else {
            Primitive pfan = queue.reservePrimitive();
            pfan.copyFromExceptBuffers(p);

            pfan.type = Primitive.Type.TRIANGLEFAN;
            // The fan holds a centre vertex plus eleven rim vertices, which gives ten triangles.
            pfan.num = 10;
            pfan.vertex = vboFan;
            pfan.index = null;
            pfan.program = null;
            queue.queue(pfan, this.matrix);

            p.type = Primitive.Type.TRIANGLESTRIP;
            // The strip holds eleven pairs of inner and outer vertices, which gives twenty
            // triangles.
            p.num = 20;
            p.vertex = vboStrip;
            p.index = null;
            p.program = null;
            queue.queue(p, this.matrix);
        }
    }

    @Override
    public boolean gameTick() {
        boolean ret = super.gameTick();
        float frac = world.getTickFraction();
        // The mesh spans -0.5 to 0.5 and is scaled by half the size, so a size of 2 gives a quad 1
        // unit wide.
        float cursize = getSize().getValue(frac) * .5f;

        // Translation takes height as the second axis. The negated player yaw and pitch turn the
        // shape toward the camera, and rotation (degrees) spins it in its own plane. A negative x
        // scale mirrors the particle when xFlip is set.
        if (!batchRender) matrix.fromTranslationRotationAndNonUniformScale(
                getXValue(frac),
                getHValue(frac),
                getYValue(frac),
                -(float) Math.toRadians(this.world.getPlayerRotY()),
                -(float) Math.toRadians(this.world.getPlayerRotX()),
                (float) Math.toRadians(rotation),
                xFlip ? -cursize : cursize,
                cursize,
                cursize);
        return ret;
    }

    /**
     * Linear blend: for src 2, dst 6 and frac 0.25 the result is 3.
     */
    protected final float interp(float src, float dst, float frac) {
        return (dst - src) * frac + src;
    }

    public final int getBlendMode() {
        return blendMode;
    }

    public final ResourceTexture getTexture() {
        return texture;
    }

    public final void setTexture(String texture) {
        this.texture = ResourceTextureLoader.getNowrapLinearTexture(texture);
    }

    /**
     * The square root is skipped because only the ordering of distances is needed.
     */
    protected final void calcDistance(float xCam, float yCam, float hCam, float alpha) {
        float xd1 = xCam - getXValue(alpha);
        float yd1 = yCam - getYValue(alpha);
        float hd1 = hCam - getHValue(alpha);
        distance = xd1 * xd1 + yd1 * yd1 + hd1 * hd1;
    }

    @Override
    public final int compareTo(AlphaParticle o) {
        // The arguments are reversed, so larger distances sort first and farther particles are
        // drawn before nearer ones.
        return Float.compare(o.distance, distance);
    }

    @Override
    public final boolean isVisible(Frustum frustum, float alpha) {
        // The culling sphere uses the full size as its radius, which is larger than the drawn
        // half-size extent.
        return frustum.sphereInFrustum(getXValue(alpha),
                getHValue(alpha),
                getYValue(alpha),
                size.getValue(alpha)) != 0;
    }

    public final IFloat getR() {
        return r;
    }

    public final IFloat getG() {
        return g;
    }

    public final IFloat getB() {
        return b;
    }

    public final IFloat getA() {
        return a;
    }

    public final IFloat getSize() {
        return size;
    }

    public final void setXFlip(boolean flip) {
        this.xFlip = flip;
    }

    public final boolean getXFlip() {
        return xFlip;
    }

    /**
     * Null switches back to the round shape. Otherwise the array gives u,v for the corners
     * (0.5,0.5), (-0.5,0.5), (-0.5,-0.5), (0.5,-0.5), in that order.
     */
    public void setTexCoord(float[] textureCoord) {
        if (textureCoord == null) {
            hasTexCoord = false;
            return;
        }
        hasTexCoord = true;
        // In batch mode the caller's array is kept by reference, not copied.
        if (batchRender) {
            texCoords = textureCoord;
            return;
        }

        // Writes five floats per vertex: x, y, z, u, v.
        FloatBuffer vertex = vbo.lock();
        vertex.put(0.5f);
        vertex.put(0.5f);
        vertex.put(0.0f);
        vertex.put(textureCoord[0]);
        vertex.put(textureCoord[1]);
        vertex.put(-0.5f);
        vertex.put(0.5f);
        vertex.put(0.0f);
        vertex.put(textureCoord[2]);
        vertex.put(textureCoord[3]);
        vertex.put(-0.5f);
        vertex.put(-0.5f);
        vertex.put(0.0f);
        vertex.put(textureCoord[4]);
        vertex.put(textureCoord[5]);
        vertex.put(0.5f);
        vertex.put(-0.5f);
        vertex.put(0.0f);
        vertex.put(textureCoord[6]);
        vertex.put(textureCoord[7]);
        vbo.unlock();
        hasTexCoord = true;
    }

    public float[] getTexCoord() {
        return texCoords;
    }

    public boolean hasTexCoords() {
        return hasTexCoord;
    }

    /**
     * Synchronized and rechecking the flag, so a second caller returns without rebuilding. Each
     * vertex has eight floats: position, three more values, then u,v.
     */
    private synchronized void buildBuffers() {
        if (!initBuffers) return;
        initBuffers = false;

        vboFan = VertexBuffer.create(VertexBuffer.Usage.EFFECT, 12, true, false, true, false, false, 2, 0, false, true);
        vboStrip = VertexBuffer.create(VertexBuffer.Usage.EFFECT, 22, true, false, true, false, false, 2, 0, false, true);
        float x, y, nx, ny;

        // Centre of the fan, with texture centre (0.5, 0.5).
        FloatBuffer vfan = vboFan.lock();
        vfan.put(0.0f);
        vfan.put(0.0f);
        vfan.put(0.0f);
        vfan.put(0.0f);
        vfan.put(0.0f);
        vfan.put(1.0f);
        vfan.put(0.5f);
        vfan.put(0.5f);

        // Eleven rim points around a circle of radius 0.5; dir 10 repeats dir 0 so the fan closes.
        // Example: dir 0 gives position (0, 0.5) and texture (0.5, 0.25).
        for (int dir = 0; dir <= 10; dir++) {

            x = (float) Math.sin(((float) dir / 10) * Math.PI * 2);
            y = (float) Math.cos(((float) dir / 10) * Math.PI * 2);

            vfan.put(x * .5f);
            vfan.put(y * .5f);
            vfan.put(0.0f);

            vfan.put(x * .72f);
            vfan.put(y * .72f);
            vfan.put(.72f);

            vfan.put(.5f + (x / 4));
            vfan.put(.5f - (y / 4));
        }
        vboFan.unlock();

        FloatBuffer vstrip = vboStrip.lock();
        // Each step emits an inner vertex on the same circle as the fan rim and an outer vertex
        // pushed out to the edge of the square from -1 to 1, so the strip fills the ring between
        // them.
        for (int dir = 0; dir <= 10; dir++) {

            x = (float) Math.sin(((float) dir / 10) * Math.PI * 2);
            y = (float) Math.cos(((float) dir / 10) * Math.PI * 2);

            vstrip.put(x * .5f);
            vstrip.put(y * .5f);
            vstrip.put(0.0f);

            vstrip.put(x * .72f);
            vstrip.put(y * .72f);
            vstrip.put(.72f);

            vstrip.put(.5f + (x / 4));
            vstrip.put(.5f - (y / 4));

            nx = x;
            ny = y;
            // The doubled point is scaled back onto the square edge. For dir 1, (0.588, 0.809)
            // becomes (1.176, 1.618), then (1, 1.376), then (0.727, 1), with texture (0.864, 0).
            x *= 2f;
            y *= 2f;

            if (x > 1) {
                y /= x;
                x /= x;
            }

            if (y > 1) {
                x /= y;
                y /= y;
            }

            if (x < -1) {
                y /= -x;
                x /= -x;
            }

            if (y < -1) {
                x /= -y;
                y /= -y;
            }

            vstrip.put(x);
            vstrip.put(y);
            vstrip.put(0.0f);
            vstrip.put(nx);
            vstrip.put(ny);
            vstrip.put(0.0f);
            vstrip.put(.5f + (x / 2));
            vstrip.put(.5f - (y / 2));
        }
        vboStrip.unlock();
    }

    public float getRotation() {
        return rotation;
    }

    /**
     * In degrees; it takes effect at the next gameTick.
     */
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    /**
     * In batch mode a negative layer gives alpha-blended particles a fixed dim brightness.
     */
    public void setLayer(int layer) {
        this.layer = layer;
    }

    public int getLayer() {
        return layer;
    }
}
