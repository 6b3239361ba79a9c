/*
 * Queues full-screen overlay effects laid out around the centre (0.5, 0.5) of a unit square: a
 * scrolling three-layer ring for the dead effect, a binoculars mask, and a brightness tint. The
 * dead effect advances per-layer texture scroll offsets from the world clock between calls and
 * rebuilds its three vertex buffers on every call. The binoculars primitives are built once per
 * aspect ratio and cached, and the old buffers are deleted when the ratio changes. Brightness
 * draws one flat square from a shared static vertex buffer.
 */
package com.torrodex.client.renderer;

import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.resources.textures.Texture;

import java.nio.FloatBuffer;

public class PostProcessRenderer {
    public static final int SORT_DEAD_EFFECT = 10;
    private final World world;
    private final Texture noiseTexture;
    private final Texture shapeTexture;
    private float lastTime = 0.0f;
    /**
     * Per-layer texture scroll offsets, one slot per dead-effect layer, kept within (-1, 0] by
     * renderDeadEffect.
     */
    private final float[] accTimeX = new float[]{0.0f, 0.0f, 0.0f};
    private final float[] accTimeY = new float[]{0.0f, 0.0f, 0.0f};
    /**
     * Per-layer scroll rates in texture units per second played; their differing values and signs
     * make the layers drift apart.
     */
    private final float[] xSpeed = new float[]{0.06f, 0.07f, -0.05f};
    private final float[] ySpeed = new float[]{-0.04f, -0.05f, -0.025f};
    /**
     * Cached lens, blur and outer primitives, null until the first binoculars render.
     */
    private Primitive[] binocularsPrimitive = new Primitive[3];
    private float lastBinocularsRatio = 0.0f;

    public PostProcessRenderer(World world) {
        this.world = world;
        this.noiseTexture = ResourceTextureLoader.getTexture("img.texture.plasma.noise");
        this.shapeTexture = ResourceTextureLoader.getTexture("img.texture.plasma.shape");
    }

    public void renderDeadEffect(Queue queue, float strength) {
        float curTime = this.world.getSecondsPlayed();
        // Offsets advance only when less than a second has passed since the last call, so a longer
        // gap leaves them unchanged instead of making them jump.
        if (curTime - this.lastTime < 1.0f) {
            float dt = curTime - this.lastTime;
            for (int i = 0; i < 3; ++i) {
                this.accTimeX[i] += dt * this.xSpeed[i];
                // Subtracting the ceiling wraps the offset into (-1, 0]. For example, 0.3 has
                // ceiling 1 and becomes -0.7, -1.2 has ceiling -1 and becomes -0.2, and -0.5 has
                // ceiling -0 and is left alone.
                if ((int)Math.ceil(this.accTimeX[i]) != 0) {
                    this.accTimeX[i] -= (float)Math.ceil(this.accTimeX[i]);
                }
                this.accTimeY[i] += dt * this.ySpeed[i];
                if ((int)Math.ceil(this.accTimeY[i]) == 0) continue;
                this.accTimeY[i] -= (float)Math.ceil(this.accTimeY[i]);
            }
        }
        this.lastTime = curTime;
        for (int j = 0; j < 3; ++j) {
            float xSize = 4.0f;
            float ySize = 1.3f;
            float col = 1.0f;
            Primitive p = queue.reservePrimitive();
            p.copyStateFrom(RenderState.RENDERSTATE_ALPHABLEND);
            // Layer 0 is a black alpha-blended noise ring (col 0). Layer 1 adds red-tinted noise
            // on top. Layer 2 adds the shape texture with less tiling (2 repeats around, 0.5
            // across).
            if (j == 0) {
                p.blendmode = Primitive.BlendMode.ALPHABLEND;
                p.texture[0] = this.noiseTexture;
                col = 0.0f;
            } else if (j == 1) {
                p.blendmode = Primitive.BlendMode.ALPHAADD;
                p.texture[0] = this.noiseTexture;
            } else if (j == 2) {
                xSize = 2.0f;
                ySize = 0.5f;
                p.blendmode = Primitive.BlendMode.SELFMODULATEADD;
                p.texture[0] = this.shapeTexture;
            }
            p.texture[1] = null;
            p.twosided = true;
            // Drawn over everything from both sides without writing depth.
            p.depthtest = Primitive.TestFunc.ALWAYS;
            p.depthwrite = false;
            p.type = Primitive.Type.TRIANGLESTRIP;
            // A new buffer is created for each layer on every call, and destroyBuffers is set on
            // the primitive.
            p.destroyBuffers = true;
            int SUBDIVISION = 256;
            // 257 ring steps give 514 vertices, which a triangle strip turns into 512 triangles.
            p.num = SUBDIVISION * 2;
            p.vertex = VertexBuffer.create(VertexBuffer.Usage.EFFECT, SUBDIVISION * 2 + 2, true, false, false, true, false, 2, 0, true, false);
            FloatBuffer vertex = p.vertex.lock();
            for (int i = 0; i <= SUBDIVISION; ++i) {
                // The angle is i/128 * pi, so i = 256 reaches 2*pi and the strip closes on its
                // first pair; 0.85 is the outer radius around the centre 0.5.
                float s = (float)Math.sin((double)i / (double)(SUBDIVISION / 2.0f) * Math.PI) * 0.85f;
                float c = (float)Math.cos((double)i / (double)(SUBDIVISION / 2.0f) * Math.PI) * 0.85f;
                float u = (float)i / (SUBDIVISION * 1.0f) * xSize - this.accTimeX[j];
                float v = this.accTimeY[j];
                // Outer vertex: position, then colour (0.5, 0.2, 0.2) scaled by col with alpha 1,
                // then u and v.
                vertex.put(s + 0.5f);
                vertex.put(c + 0.5f);
                vertex.put(0.0f);
                vertex.put(0.5f * col);
                vertex.put(0.2f * col);
                vertex.put(0.2f * col);
                vertex.put(1.0f);
                vertex.put(u);
                vertex.put(v);
                // The inner radius shrinks as strength grows: strength 0 gives 0.4 and strength 1
                // gives 0. Inner vertices are transparent black, so the ring fades inward.
                float midpointFactor = (1.0f - strength) * 0.4f;
                vertex.put(s * midpointFactor + 0.5f);
                vertex.put(c * midpointFactor + 0.5f);
                vertex.put(0.0f);
                vertex.put(0.0f);
                vertex.put(0.0f);
                vertex.put(0.0f);
                vertex.put(0.0f);
                vertex.put(u);
                // Inner v is ySize*strength minus the scroll value, so the texture stretches
                // across the ring as strength rises.
                vertex.put(ySize * strength - v);
            }
            p.vertex.unlock();
            p.index = null;
            queue.queue(p, null);
        }
    }

    public void renderBinocularsEffect(Queue queue, int width, int height) {
        // Aspect ratio width/height, which both shapes the primitives and keys the cache.
        float h = (float)width / (float)height;
        this.prepareBinocularsEffect(h);
        queue.queue(this.binocularsPrimitive[0], null);
        queue.queue(this.binocularsPrimitive[1], null);
        queue.queue(this.binocularsPrimitive[2], null);
    }

    public void renderBrightness(Queue queue) {
        Primitive p = queue.reservePrimitive();
        p.type = Primitive.Type.TRIANGLESTRIP;
        p.num = 2;
        p.vertex = Primitive.staticVertexSquare2D;
        p.texture[0] = null;
        p.index = null;
        // Clamped to [-1, 1]; a magnitude under 0.01 returns without queueing the reserved
        // primitive.
        float brightness = Options.screenBrightness.value();
        brightness = Math.max(-1.0f, Math.min(1.0f, brightness));
        if (Math.abs(brightness) < 0.01f) {
            return;
        }
        // Brighter adds grey at brightness/20, so 0.5 adds 0.025 per channel. Darker blends black
        // with alpha -brightness*0.8, so -0.5 gives 0.4.
        if (brightness > 0.0f) {
            p.setColor(brightness / 20.0f, brightness / 20.0f, brightness / 20.0f, 0.0f);
            p.setBlendMode(Primitive.BlendMode.ADD);
        } else if (brightness < 0.0f) {
            p.setColor(0.0f, 0.0f, 0.0f, -brightness * 0.8f);
            p.setBlendMode(Primitive.BlendMode.ALPHABLEND);
        }
        queue.queue(p, null);
    }

    private void prepareBinocularsEffect(float h) {
        // The float ratio is compared exactly, so identical width/height inputs reuse the cache.
        if (this.lastBinocularsRatio == h) {
            return;
        }
        // Only index 0 is checked, because all three slots are assigned together at the end.
        if (this.binocularsPrimitive[0] != null) {
            this.binocularsPrimitive[1].vertex.delete();
            this.binocularsPrimitive[0].vertex.delete();
            this.binocularsPrimitive[2].vertex.delete();
        }
        this.lastBinocularsRatio = h;
        Primitive lens = new Primitive();
        VertexBuffer lensVbo = VertexBuffer.create(VertexBuffer.Usage.EFFECT, 4, true, false, false, false, false, 2, 0, true, false);
        FloatBuffer fb = lensVbo.lock();
        // The lens quad covers the full square but samples the scratch texture inset by xoff
        // horizontally and xoff*h vertically, with v flipped; for example, h 1.6 gives yoff 0.16.
        float xoff = 0.1f;
        float yoff = xoff * h;
        fb.put(0.0f);
        fb.put(0.0f);
        fb.put(0.0f);
        fb.put(xoff);
        fb.put(1.0f - yoff);
        fb.put(1.0f);
        fb.put(0.0f);
        fb.put(0.0f);
        fb.put(1.0f - xoff);
        fb.put(1.0f - yoff);
        fb.put(1.0f);
        fb.put(1.0f);
        fb.put(0.0f);
        fb.put(1.0f - xoff);
        fb.put(yoff);
        fb.put(0.0f);
        fb.put(1.0f);
        fb.put(0.0f);
        fb.put(xoff);
        fb.put(yoff);
        lensVbo.unlock();
        lens.type = Primitive.Type.QUADS;
        lens.texture[0] = ResourceTextureLoader.getTexture("img.effect.scratch");
        lens.num = 1;
        lens.twosided = true;
        lens.vertex = lensVbo;
        lens.depthtest = Primitive.TestFunc.ALWAYS;
        lens.depthwrite = false;
        lens.setBlendMode(Primitive.BlendMode.ALPHABLEND);
        Primitive outer = new Primitive();
        outer.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
        VertexBuffer outerVbo = VertexBuffer.create(VertexBuffer.Usage.EFFECT, 198, true, false, false, true, false, 0, 0, true, false);
        fb = outerVbo.lock();
        // 33 steps of i/16 * pi close the circle at i = 32. y is scaled by h so the circle stays
        // round on a wide screen: h 1.6 stretches the 0.57 radius to 0.912 vertically. Each step
        // writes an opaque black vertex at radius 0.57 and another at radius 1, masking everything
        // outside the circle.
        for (int i = 0; i <= 32; ++i) {
            float s = (float)Math.sin((double)i / 16.0 * Math.PI);
            float c = (float)Math.cos((double)i / 16.0 * Math.PI) * h;
            fb.put(s * 0.57f + 0.5f);
            fb.put(c * 0.57f + 0.5f);
            fb.put(0.0f);
            fb.put(0.0f);
            fb.put(0.0f);
            fb.put(0.0f);
            fb.put(1.0f);
            fb.put(s + 0.5f);
            fb.put(c + 0.5f);
            fb.put(0.0f);
            fb.put(0.0f);
            fb.put(0.0f);
            fb.put(0.0f);
            fb.put(1.0f);
        }
        outerVbo.unlock();
        outer.type = Primitive.Type.TRIANGLESTRIP;
        // 66 strip vertices make 64 triangles; outer keeps the default state's blending, unlike
        // blur.
        outer.num = 64;
        outer.twosided = true;
        outer.vertex = outerVbo;
        outer.depthtest = Primitive.TestFunc.ALWAYS;
        outer.depthwrite = false;
        Primitive blur = new Primitive();
        blur.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
        VertexBuffer blurVbo = VertexBuffer.create(VertexBuffer.Usage.EFFECT, 198, true, false, false, true, false, 0, 0, true, false);
        fb = blurVbo.lock();
        // Same ring as outer but running from transparent at radius 0.45 to opaque black at 0.57,
        // so alpha blending softens the mask's inner edge.
        for (int i = 0; i <= 32; ++i) {
            float s = (float)Math.sin((double)i / 16.0 * Math.PI);
            float c = (float)Math.cos((double)i / 16.0 * Math.PI) * h;
            fb.put(s * 0.57f + 0.5f);
            fb.put(c * 0.57f + 0.5f);
            fb.put(0.0f);
            fb.put(0.0f);
            fb.put(0.0f);
            fb.put(0.0f);
            fb.put(1.0f);
            fb.put(s * 0.45f + 0.5f);
            fb.put(c * 0.45f + 0.5f);
            fb.put(0.0f);
            fb.put(0.0f);
            fb.put(0.0f);
            fb.put(0.0f);
            fb.put(0.0f);
        }
        blurVbo.unlock();
        blur.type = Primitive.Type.TRIANGLESTRIP;
        blur.num = 64;
        blur.twosided = true;
        blur.vertex = blurVbo;
        blur.depthtest = Primitive.TestFunc.ALWAYS;
        blur.depthwrite = false;
        blur.setBlendMode(Primitive.BlendMode.ALPHABLEND);
        // The slot order fixes the draw order in renderBinocularsEffect: lens, then blur, then
        // outer.
        this.binocularsPrimitive[0] = lens;
        this.binocularsPrimitive[1] = blur;
        this.binocularsPrimitive[2] = outer;
    }
}
