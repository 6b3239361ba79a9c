/*
 * Draws every alpha particle and custom particle of a frame as a few large quad batches instead of
 * one draw per particle. renderAlphaParticles culls alpha particles against the frustum, sorts
 * them farthest first, and writes four camera-facing vertices per particle into pooled vertex
 * buffers. A batch is closed and queued whenever the texture or blend mode changes or a buffer
 * holds 1000 quads. Custom particles then follow in list order, with their corners transformed by
 * each particle's own matrix. Buffers are recycled every frame: resetVbos returns all used ones to
 * the free list before filling starts. The shared fields particleCount, currentVbo, texCoords and
 * vert tie these steps together.
 */
package com.torrodex.client.renderer.particles;

import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.terrain.weather.Weather;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class BatchParticleRenderer extends ParticleRenderer {

    /**
     * Drawn after the sorted alpha particles, in insertion order, and never culled by the frustum.
     */
    protected final List<CustomParticle> customParticles = new ArrayList<>(256);
    /**
     * Each buffer holds 1000 quads, which is 4000 vertices.
     */
    static final int MAX_VBO_PARTICLES = 1000;//num of particles per vbo
    /**
     * Default u,v for the four corners, used when a particle has no texture coordinates of its
     * own.
     */
    private final float[] singleTextureCoords = new float[]{1, 0,
            0, 0,
            0, 1,
            1, 1};
    /**
     * Buffers still on this list were filled in an earlier frame and can be overwritten now.
     */
    private ArrayList<VertexBuffer> freeVbos;
    private ArrayList<VertexBuffer> usedVbos;
    private VertexBuffer currentVbo;
    private int particleCount = 0;
    //scratch arrays reused while building particle vertices
    private float[] texCoords = new float[8];
    private float[] vert = new float[3];

    public BatchParticleRenderer(World world) {
        super(world);
        freeVbos = new ArrayList<>();
        usedVbos = new ArrayList<>();
    }

    @Override
    public void execute(Object arg) {
        // The argument must be a Queue array with the solid queue at index 0 and the transparent
        // queue at index 1.
        Queue[] queue = (Queue[]) arg;
        Queue solidQueue = queue[0];
        Queue transparentQueue = queue[1];

        // Solid particles are skipped when the player layer is -1.
        if (world.getPlayerLayer() != -1 && Options.useNonAlphaParticles.value()) renderSolidParticles(solidQueue);

        if (Options.useAlphaParticles.value())
            renderAlphaParticles(transparentQueue);
    }

    /**
     * Takes the oldest free buffer if there is one, or else creates a new one. Either way it
     * becomes currentVbo, which flushBatch unlocks and queues.
     */
    private VertexBuffer getNextVbo() {
        if (freeVbos.size() > 0) {
            currentVbo = freeVbos.remove(0);
            usedVbos.add(currentVbo);
            return currentVbo;
        }
        // Each vertex holds nine floats: position, RGBA colour, u,v.
        currentVbo = VertexBuffer.create(VertexBuffer.Usage.EFFECT, MAX_VBO_PARTICLES * 4, true, false, false, true, false, 2, 0, true, false);
        usedVbos.add(currentVbo);
        return currentVbo;
    }

    /**
     * Called once per pass, so buffers queued last frame are refilled this frame and the pool only
     * grows to the peak batch count.
     */
    private void resetVbos() {
        freeVbos.addAll(usedVbos);
        usedVbos.clear();
        currentVbo = null;
    }

    /**
     * Unlocks the buffer being filled and queues its particleCount quads with the state of the
     * last particle written. particleCount is reset on both paths so the next batch starts from
     * zero.
     */
    private void flushBatch(Queue queue, AlphaParticle particle) {
        currentVbo.unlock();
        // With no particle or no texture the written quads are dropped and nothing is queued.
        if (currentVbo == null || particle == null || particle.getTexture() == null) {
            particleCount = 0;
            return;
        }

        Primitive p = queue.reservePrimitive();
        p.vertex = currentVbo;
        p.twosided = true;
        p.texture[0] = particle.getTexture();
        // Colour comes from the per-vertex values, so the primitive tint stays white.
        p.setColor(Color.WHITE);
        p.nolight = true;
        p.program = null;
        p.index = null;
        p.depthwrite = false;

        // Additive and plain alpha blending disable fog; the additive case also drops the light
        // manager.
        if (particle.getBlendMode() == AlphaParticle.BLEND_ADDITIVE) {
            p.blendmode = Primitive.BlendMode.ALPHAADD;
            p.lightManager = null;
            p.nofog = true;
        } else if (particle.getBlendMode() == AlphaParticle.BLEND_INVERT) {
            p.blendmode = Primitive.BlendMode.INVERT;
        } else {
            p.blendmode = Primitive.BlendMode.ALPHABLEND;
            p.nofog = true;
        }
        p.type = Primitive.Type.QUADS;
        p.num = particleCount;  //number of quads
        // Vertices are already relative to the render origin, so no further transform is applied.
        queue.queue(p, Matrix.identityMatrix);
        particleCount = 0;
    }

    private void flushCustomBatch(Queue queue, CustomParticle particle) {
        currentVbo.unlock();
        if (currentVbo == null || particle == null || particle.getTexture() == null) {
            particleCount = 0;
            return;
        }

        Primitive p = queue.reservePrimitive();
        p.vertex = currentVbo;
        p.twosided = true;
        p.texture[0] = particle.getTexture();
        p.setColor(Color.WHITE);
        p.nolight = true;
        p.program = null;
        p.index = null;
        p.depthwrite = false;
        // Unlike flushBatch, the custom batch also sets the depth test to less-or-equal.
        p.depthtest = Primitive.TestFunc.LESSEQUAL;

        if (particle.getBlendMode() == AlphaParticle.BLEND_ADDITIVE) {
            p.blendmode = Primitive.BlendMode.ALPHAADD;
            p.lightManager = null;
            p.nofog = true;
        } else if (particle.getBlendMode() == AlphaParticle.BLEND_INVERT) {
            p.blendmode = Primitive.BlendMode.INVERT;
        } else {
            p.blendmode = Primitive.BlendMode.ALPHABLEND;
            p.nofog = true;
        }
        p.type = Primitive.Type.QUADS;
        p.num = particleCount;  //number of quads
        queue.queue(p, Matrix.identityMatrix);
        particleCount = 0;
    }

    long matrixTime = 0;

    @Override
    public void renderAlphaParticles(Queue queue) {
        float alpha = world.getTickFraction();
        // Grows to twice the particle count, so the array is not reallocated every time the count
        // goes up by a few.
        if (sortedParticles.length < alphaParticles.size()) {
            sortedParticles = new AlphaParticle[alphaParticles.size() * 2];
        }
        float xCam = world.getPlayerPosX();
        float yCam = world.getPlayerPosY();
        float hCam = world.getPlayerPosH();
        //cull invisible ones


        int visibleAlphaParticles = 0;
        for (int i = 0; i < alphaParticles.size(); i++) {
            AlphaParticle keyframeAlphaParticle = alphaParticles.get(i);
            // Only particles that pass frustum culling get a fresh distance and a slot in the
            // sorted range.
            if (keyframeAlphaParticle.isVisible(queue.getFrustum(), alpha)) {
                keyframeAlphaParticle.calcDistance(xCam, yCam, hCam, alpha);
                sortedParticles[visibleAlphaParticles++] = keyframeAlphaParticle;
            }
        }
        // compareTo sorts by descending squared distance, so farther particles are written and
        // drawn first.
        Arrays.sort(sortedParticles, 0, visibleAlphaParticles);
        particleCount = 0;
        resetVbos();
        VertexBuffer vb = getNextVbo();
        FloatBuffer v = vb.lock();
        AlphaParticle lastParticle = null;
        for (int i = 0; i < visibleAlphaParticles; i++) {
            AlphaParticle particle = sortedParticles[i];

            // A batch break happens on a texture change (compared by reference), a blend mode
            // change, or a full buffer. For example, textures A, A, B give one batch of 2 quads
            // and one of 1.
            if (((lastParticle != null) && ((lastParticle.getTexture() != particle.getTexture()) || (lastParticle.getBlendMode() != particle.getBlendMode())))
                    || (particleCount >= MAX_VBO_PARTICLES)) {
                flushBatch(queue, lastParticle);
                vb = getNextVbo();
                v = vb.lock();
            }
            lastParticle = particle;
            particleCount++;
            batchAlphaParticle(v, particle);
        }

        // Closes the last alpha batch; custom particles always start in a new buffer.
        flushBatch(queue, lastParticle);
        vb = getNextVbo();
        v = vb.lock();
        CustomParticle lastCParticle = null;
        for (int i = 0; i < customParticles.size(); i++) {
            CustomParticle particle = customParticles.get(i);

            // Only alive and visible custom particles are written; the others do not count toward
            // the batch size.
            if (particle.isAlive() && particle.isVisible()) {
                if (((lastCParticle != null) && ((lastCParticle.getTexture() != particle.getTexture()) || (lastCParticle.getBlendMode() != particle.getBlendMode())))
                        || (particleCount >= MAX_VBO_PARTICLES)) {
                    flushCustomBatch(queue, lastCParticle);
                    vb = getNextVbo();
                    v = vb.lock();
                }

                lastCParticle = particle;
                particleCount++;
                batchCustomParticle(v, customParticles.get(i));
            }
        }


        flushCustomBatch(queue, lastCParticle);
    }

    /**
     * Appends four vertices in the corner order of the texture arrays: (0.5,0.5), (-0.5,0.5),
     * (-0.5,-0.5), (0.5,-0.5).
     */
    private void batchAlphaParticle(FloatBuffer v, AlphaParticle particle) {
        float alpha = world.getTickFraction();
        // World x and y become render x and z relative to the render origin; height becomes render
        // y unchanged.
        float x = particle.getXValue(alpha) - world.getRenderOriginX();
        float y = particle.getHValue(alpha);
        float z = particle.getYValue(alpha) - world.getRenderOriginY();
        boolean xFlip = particle.getXFlip();

        float brightness = 1;
        // Only alpha-blended particles are dimmed. Daylight is floored at 0.2, the cloud factor at
        // 0.4, and the product at 0.2. For example, day 0.5 and cloudiness 0.8 give 0.5 × 0.4 =
        // 0.2. Alpha itself is never scaled.
        if (particle.getBlendMode() == AlphaParticle.BLEND_ALPHA) {
            //calculate some brightness based on daylight
            if (particle.getLayer() >= 0) {
                float dayBr = Math.max(0.2f, 1 * world.getSky().getDayFactor());
                float cloudBr = Math.max(0.4f, 1 - Weather.getInstance().getCloudiness());
                brightness = Math.max(0.2f, dayBr * cloudBr);
            } else {
                //probably underground
                brightness = 0.2f;
            }
        }


        float sMod = 1;
        if (particle.hasTexCoords()) {
            texCoords = particle.getTexCoord();
            // Particles with their own texture coordinates are drawn smaller: a size of 3 becomes
            // 2.
            sMod = 1.5f;
        } else texCoords = singleTextureCoords;

        vert[0] = 0.5f;
        vert[1] = 0.5f;
        billboardParticle(particle.getSize().getValue(alpha) / sMod, Frustum.mainFrustum.modelviewMatrix, x, y, z, vert);
        v.put(vert[0]);
        v.put(vert[1]);
        v.put(vert[2]);

        v.put(particle.getR().getValue(alpha) * brightness);
        v.put(particle.getG().getValue(alpha) * brightness);
        v.put(particle.getB().getValue(alpha) * brightness);
        v.put(particle.getA().getValue(alpha));

        // A flipped particle mirrors u as 1 - u; v is unchanged.
        v.put(xFlip ? 1 - texCoords[0] : texCoords[0]);
        v.put(texCoords[1]);

        vert[0] = -0.5f;
        vert[1] = 0.5f;
        billboardParticle(particle.getSize().getValue(alpha) / sMod, Frustum.mainFrustum.modelviewMatrix, x, y, z, vert);
        v.put(vert[0]);
        v.put(vert[1]);
        v.put(vert[2]);

        v.put(particle.getR().getValue(alpha) * brightness);
        v.put(particle.getG().getValue(alpha) * brightness);
        v.put(particle.getB().getValue(alpha) * brightness);
        v.put(particle.getA().getValue(alpha));

        v.put(xFlip ? 1 - texCoords[2] : texCoords[2]);
        v.put(texCoords[3]);

        vert[0] = -0.5f;
        vert[1] = -0.5f;
        billboardParticle(particle.getSize().getValue(alpha) / sMod, Frustum.mainFrustum.modelviewMatrix, x, y, z, vert);
        v.put(vert[0]);
        v.put(vert[1]);
        v.put(vert[2]);

        v.put(particle.getR().getValue(alpha) * brightness);
        v.put(particle.getG().getValue(alpha) * brightness);
        v.put(particle.getB().getValue(alpha) * brightness);
        v.put(particle.getA().getValue(alpha));

        v.put(xFlip ? 1 - texCoords[4] : texCoords[4]);
        v.put(texCoords[5]);

        vert[0] = 0.5f;
        vert[1] = -0.5f;
        billboardParticle(particle.getSize().getValue(alpha) / sMod, Frustum.mainFrustum.modelviewMatrix, x, y, z, vert);
        v.put(vert[0]);
        v.put(vert[1]);
        v.put(vert[2]);

        v.put(particle.getR().getValue(alpha) * brightness);
        v.put(particle.getG().getValue(alpha) * brightness);
        v.put(particle.getB().getValue(alpha) * brightness);
        v.put(particle.getA().getValue(alpha));

        v.put(xFlip ? 1 - texCoords[6] : texCoords[6]);
        v.put(texCoords[7]);
    }

    /**
     * Custom corners come from the particle's matrix rather than the view. Colour is scaled by
     * brightness and alpha is not, and the same colour is used at all four corners.
     */
    private void batchCustomParticle(FloatBuffer v, CustomParticle particle) {
        float br = particle.getBrightness();
        float r = particle.getR() * br;
        float g = particle.getG() * br;
        float b = particle.getB() * br;
        texCoords = particle.getTexCoords();
        Matrix pMat = particle.getMatrix();

        vert[0] = 0.5f;
        vert[1] = 0.5f;
        vert[2] = 0;
        transformVert(vert, pMat);

        v.put(vert[0]);
        v.put(vert[1]);
        v.put(vert[2]);

        v.put(r);
        v.put(g);
        v.put(b);
        v.put(particle.getA());

        v.put(texCoords[0]);
        v.put(texCoords[1]);

        vert[0] = -0.5f;
        vert[1] = 0.5f;
        vert[2] = 0;
        transformVert(vert, pMat);

        v.put(vert[0]);
        v.put(vert[1]);
        v.put(vert[2]);

        v.put(r);
        v.put(g);
        v.put(b);
        v.put(particle.getA());

        v.put(texCoords[2]);
        v.put(texCoords[3]);

        vert[0] = -0.5f;
        vert[1] = -0.5f;
        vert[2] = 0;
        transformVert(vert, pMat);

        v.put(vert[0]);
        v.put(vert[1]);
        v.put(vert[2]);

        v.put(r);
        v.put(g);
        v.put(b);
        v.put(particle.getA());

        v.put(texCoords[4]);
        v.put(texCoords[5]);

        vert[0] = 0.5f;
        vert[1] = -0.5f;
        vert[2] = 0;
        transformVert(vert, pMat);

        v.put(vert[0]);
        v.put(vert[1]);
        v.put(vert[2]);

        v.put(r);
        v.put(g);
        v.put(b);
        v.put(particle.getA());

        v.put(texCoords[6]);
        v.put(texCoords[7]);
    }

    /**
     * Offsets the corner along the camera's right and up directions, taken from view elements
     * 0,4,8 and 1,5,9. With an identity view and size 2, corner (0.5, 0.5) lands at part + (1, 1,
     * 0).
     */
    private void billboardParticle(float size, float[] view, float partX, float partY, float partZ, final float[] vert) {
        float tx = vert[0];
        float ty = vert[1];
        vert[0] = partX + (view[(0)] * tx * size) + (view[(1)] * ty * size);
        vert[1] = partY + (view[(4)] * tx * size) + (view[(5)] * ty * size);
        vert[2] = partZ + (view[(8)] * tx * size) + (view[(9)] * ty * size);
    }

    /**
     * Multiplies the corner by the column-major matrix with w = 1 (translation in elements 12 to
     * 14), then subtracts the render origin from x and z only.
     */
    private void transformVert(float[] vert, Matrix matrix) {
        float tx = vert[0];
        float ty = vert[1];
        float tz = vert[2];
        FloatBuffer fb = matrix.getBuffer();
        vert[0] = fb.get(0) * tx + fb.get(4) * ty + fb.get(8) * tz + fb.get(12) * 1 - world.getRenderOriginX();
        vert[1] = fb.get(1) * tx + fb.get(5) * ty + fb.get(9) * tz + fb.get(13) * 1;
        vert[2] = fb.get(2) * tx + fb.get(6) * ty + fb.get(10) * tz + fb.get(14) * 1 - world.getRenderOriginY();
    }

    /**
     * Added particles take part in every later pass until they are removed.
     */
    public void addCustomParticle(CustomParticle customParticle) {
        customParticles.add(customParticle);
    }

    public void removeCustomParticle(CustomParticle customParticle) {
        customParticles.remove(customParticle);
    }
}
