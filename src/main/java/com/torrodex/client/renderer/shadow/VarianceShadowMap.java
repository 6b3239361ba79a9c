/*
 * Renders a variance shadow map for one directional light and blurs it for sampling by later
 * passes. The constructor reads the size option to fix the texture size and the world area
 * covered. It then looks for a render-target format the driver accepts and builds one full-size
 * target and two half-size targets. Each frame, the setters record light and camera state, and
 * renderShadowMap builds a light-space orthographic view and schedules terrain and structure jobs
 * into two queues. finalizeShadowMap waits on an atomic job counter, which onJobComplete lowers,
 * and then flushes; blurShadowMap then runs a horizontal pass and a vertical 9-tap pass, and
 * getShadowMap returns the result of the vertical pass.
 */
package com.torrodex.client.renderer.shadow;

import com.torrodex.client.job.JobCompletionCallback;
import com.torrodex.client.job.JobManager;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.WorldRender;
import com.torrodex.client.renderer.backend.FBO;
import com.torrodex.client.renderer.backend.Pipeline;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.StateUniformManager;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.BufferUtil;
import com.torrodex.math.Vector;

import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.newdawn.slick.util.Log;

public class VarianceShadowMap implements JobCompletionCallback {

    /**
     * Option values map as 0 to SMALL, 2 to LARGE and 3 to HUHE's neighbour HUGE; any other value,
     * including 1, falls through to MEDIUM.
     */
    public enum ShadowMapSize {
        SMALL,
        MEDIUM,
        LARGE,
        HUGE
    }

    /**
     * Both targets are half the main size. Index 0 receives the horizontal pass taken from fbo,
     * and index 1 receives the vertical pass taken from index 0, which is the map getShadowMap
     * hands out.
     */
    private final FBO[] fboBlurred = new FBO[2];
    private FBO fbo;
    /**
     * Holds the normalized light direction with x and z negated relative to the caller's input. It
     * starts as the zero vector, so its dot product with any input is 0 and the first
     * setDirectionalLight call always stores the direction.
     */
    private final Vector lightDir = new Vector();
    private final Vector lightDirIn = new Vector();
    private final Vector cameraPos = new Vector();
    private final Vector cameraDir = new Vector();
    private final Vector halfwayPoint = new Vector();
    private final Vector origin = new Vector();
    private final Vector viewX = new Vector();
    private final Vector viewY = new Vector();
    private final Vector viewZ = new Vector();

    /**
     * These four values are set once per size preset. View distance and width are the extents of
     * the orthographic box along the flattened camera direction and across it. originDistance is
     * how far back along the light the eye is placed.
     */
    private final float maxShadowViewDistance;
    private final float maxShadowWidth;
    private final float originDistance;
    private final float maxShadowCastingDistance;

    private final Matrix orthoProjection = new Matrix();
    private final Matrix viewMatrix = new Matrix();
    /**
     * Uses the same rotation as viewMatrix, but its translation also subtracts the world render
     * origin. It is used only to build the culling frustum, while the queues and the uniforms
     * receive viewMatrix.
     */
    private final Matrix viewMatrixWorld = new Matrix();

    private final Matrix projectionDebug = new Matrix();
    private final Matrix modelMatrixDebug = new Matrix();

    private final Matrix projectionBlur = new Matrix();
    private final Program programBlur;
    private final ProgramBindings bindingsBlur;
    private final FloatBuffer targetDimBuffer = BufferUtil.newFloatBuffer(4);
    /**
     * Holds 36 floats: for each of the 9 taps, offsetX, offsetY, weight and a 0 pad. The last
     * tap's pad slot instead holds 1/sum of the weights.
     */
    private final FloatBuffer blurOffsetBuffer = BufferUtil.newFloatBuffer(9 * 4);
    private final Matrix borderModelMatrix = new Matrix();

    private final Frustum frustum = new Frustum(false, false, false);

    private final com.torrodex.math.Matrix viewMatrixRot = new com.torrodex.math.Matrix();
    private final com.torrodex.math.Matrix viewMatrixTrn = new com.torrodex.math.Matrix();
    private final com.torrodex.math.Matrix viewMatrixRotWorld = new com.torrodex.math.Matrix();
    private final com.torrodex.math.Matrix viewMatrixTrnWorld = new com.torrodex.math.Matrix();

    private final Pipeline pipeline;
    private final Queue queueTerrain;
    private final Queue queueStructures;
    private final Queue queueDebug;
    private final Pipeline[] pipelineBlur = new Pipeline[2];
    private final Queue[] queueBlur = new Queue[2];
    private final WorldRender worldRenderer;

    private final boolean supported;
    /**
     * Counts scheduled shadow jobs that have not yet reported completion. It is raised in
     * renderShadowMap and lowered in onJobComplete, and being atomic lets those updates be counted
     * without a lock.
     */
    private final AtomicInteger numJobs = new AtomicInteger(0);


    public VarianceShadowMap(WorldRender worldRender) {
        this.worldRenderer = worldRender;
        int fboSize;
        ShadowMapSize size = ShadowMapSize.MEDIUM;
        int optionValue = Options.shadowMapSize.value();
        if (optionValue == 0) {
            size = ShadowMapSize.SMALL;
        }else if (optionValue == 2) {
            size = ShadowMapSize.LARGE;
        }else if (optionValue == 3) {
            size = ShadowMapSize.HUGE;
        }

        queueStructures = new Queue(2048, false);
        queueTerrain = new Queue(1024, false);
        queueDebug = new Queue(128, false);
        // The debug queue gets an orthographic projection matching HUD pixel size and no view
        // matrix, and it is registered on the world renderer's own pipeline, not on the shadow
        // pipeline.
        projectionDebug.orthoProjection(0, worldRenderer.getWorld().getHud().getWidth(),
                                        0, worldRenderer.getWorld().getHud().getHeight(),
                                        -1, 1);
        queueDebug.setProjectionMatrix(projectionDebug);
        queueDebug.setViewMatrix(null);
        worldRenderer.getPipeline().addQueue(81, queueDebug);
        queueBlur[0] = new Queue(8, false);
        queueBlur[1] = new Queue(8, false);
        programBlur = Program.load("program.blur");
        bindingsBlur = new ProgramBindings();
        bindingsBlur.bindUniformFloat(programBlur.getUniformByName("targetDim"), targetDimBuffer);
        bindingsBlur.bindUniformFloat(programBlur.getUniformByName("blurOffset"), blurOffsetBuffer);

        // Every final size field is assigned here, before any early return below, because Java
        // requires final fields to be assigned on every constructor path. For example, MEDIUM uses
        // a 1024-texel map covering 75 units along the camera direction by 70 across.
        if (size == ShadowMapSize.SMALL) {
            fboSize = 512;
            maxShadowViewDistance = 75;
            maxShadowWidth = 70;
            originDistance = 200;
            maxShadowCastingDistance = 240;
        }else if (size == ShadowMapSize.MEDIUM) {
            fboSize = 1024;
            maxShadowViewDistance = 75;
            maxShadowWidth = 70;
            originDistance = 200;
            maxShadowCastingDistance = 300;
        }else if (size == ShadowMapSize.LARGE){
            fboSize = 2048;
            maxShadowViewDistance = 120;
            maxShadowWidth = 120;
            originDistance = 200;
            maxShadowCastingDistance = 400;
        }else{
            fboSize = 4096;
            maxShadowViewDistance = 200;
            maxShadowWidth = 200;
            originDistance = 250;
            maxShadowCastingDistance = 500;
        }

        // An early return leaves fbo and the blur targets null and pipeline null. renderShadowMap,
        // finalizeShadowMap and blurShadowMap all use them, so callers must check isSupported
        // first.
        if (Options.useFBO.disabled()) {
            Log.warn("Shadow map disabled, FBOs are disabled");
            this.supported = false;
            this.pipeline = null;
            return;
        }

        // Try each internal format in turn, first with the two-channel base format, then with RGB
        int baseformat = GL30.GL_RG;
        int format = GL30.GL_RG16;
        int[] formats = {GL30.GL_RG16,
                GL30.GL_RG16F,
                GL30.GL_RGB16F,
                GL30.GL_RGBA16F,
                GL30.GL_RG32F,
                GL30.GL_RGB32F};
        // The loop stops at the first format that initializes, because a non-null fbo ends it. On
        // exit, baseformat and format hold the successful pair, which the blur targets reuse so
        // that all three targets share one layout.
        for (int iformat = 0; fbo == null && iformat < formats.length; iformat++) {
            format = formats[iformat];
            baseformat = GL30.GL_RG;
            fbo = new FBO(fboSize, fboSize, true, true, false, false, false, baseformat, format);
            if (!fbo.init()) {
                fbo.delete();
                baseformat = GL11.GL_RGB;
                fbo = new FBO(fboSize, fboSize, true, true, false, false, false, baseformat, format);
                if (!fbo.init()) {
                    fbo.delete();
                    fbo = null;
                }
            }
        }

        if (fbo == null) {
            Log.warn("Shadow map disabled, failed to create main buffer");
            this.supported = false;
            this.pipeline = null;
            return;
        }

        // Each blur target is half the main size on each axis; for example, 1024 gives 512.
        fboBlurred[0] = new FBO(fboSize/2, fboSize/2, false, true, false, false, false, baseformat, format);
        if (!fboBlurred[0].init()) {
            Log.warn("Shadow map disabled, failed to create blur buffer 0");
            fboBlurred[0].delete();
            fbo.delete();
            this.pipeline = null;
            this.supported = false;
            return;
        }

        fboBlurred[1] = new FBO(fboSize/2, fboSize/2, false, true, false, false, false, baseformat, format);
        // On failure, each step deletes every target created so far before returning unsupported.
        if (!fboBlurred[1].init()) {
            Log.warn("Shadow map disabled, failed to create blur buffer 1");
            fboBlurred[1].delete();
            fboBlurred[0].delete();
            fbo.delete();
            this.pipeline = null;
            this.supported = false;
            return;
        }



        // The pipelines are created only once all three targets exist, so supported is true
        // exactly when pipeline is non-null.
        this.supported = true;
        pipeline = new Pipeline(fbo);
        pipeline.addQueue(30, queueStructures);
        pipeline.addQueue(10, queueTerrain);

        pipelineBlur[0] = new Pipeline(fboBlurred[0]);
        pipelineBlur[0].addQueue(0, queueBlur[0]);

        pipelineBlur[1] = new Pipeline(fboBlurred[1]);
        pipelineBlur[1].addQueue(0, queueBlur[1]);
    }

    public boolean isSupported() {
        return supported;
    }

    /**
     * Applies hysteresis: a new direction within about 2.6 degrees of the stored one (dot > 0.999)
     * is ignored, so small light movements do not re-orient the map.
     */
    public final void setDirectionalLight(float x, float y, float z) {

        float hysteres = 0.001f;
        lightDirIn.set(-x, y, -z).normalize();
        float dot = lightDir.dot(lightDirIn);
        if (dot > 0.999f) {
            return;
        }
        lightDir.set(lightDirIn);
    }

    public final void setCameraPosition(float x, float y, float z) {
        cameraPos.set(x, y, z);
    }

    /**
     * Flattens the view direction onto the XZ plane. When the horizontal part is tiny, as when
     * looking straight up or down, the previous direction is kept, which avoids normalizing a
     * near-zero vector.
     */
    public final void setCameraViewDirection(float x, float y, float z) {
        if (Math.abs(x) + Math.abs(z) > 0.01f) {
            cameraDir.set(x, 0, z).normalize();
        }
    }

    /**
     * Sets the box centre a bit ahead of the camera: for MEDIUM, cameraPos plus cameraDir times
     * 37.5*0.65 = 24.375. The eye is placed originDistance back along the light from that centre.
     * The basis is then built with Z as the reversed light direction, Y as Z cross camera
     * direction and X re-derived as Y cross Z, so the X axis follows the flattened camera
     * direction.
     */
    private final void calculateProjection() {
        float halfMaxShadowDistance = maxShadowViewDistance * 0.5f;
        float halfMaxShadowWidth = maxShadowWidth * 0.5f;

        halfwayPoint.set(cameraDir).scale(halfMaxShadowDistance * 0.65f).add(cameraPos);
        origin.set(lightDir).scale(-originDistance).add(halfwayPoint);

        viewX.set(cameraDir);
        viewZ.set(lightDir).negate();
        viewY.set(viewZ).cross(viewX).normalize();
        viewX.set(viewY).cross(viewZ).normalize();

        // The basis vectors go in as matrix rows, so this matrix turns world vectors into
        // light-space coordinates. postMultiply then applies the translation by -origin before the
        // rotation.
        viewMatrixRot.loadIdentity()
                     .setAxisX(viewX.x(), viewY.x(), viewZ.x())
                     .setAxisY(viewX.y(), viewY.y(), viewZ.y())
                     .setAxisZ(viewX.z(), viewY.z(), viewZ.z());
        viewMatrixTrn.loadIdentity().setTranslation(-origin.x(), -origin.y(), -origin.z());
        viewMatrixRot.postMultiply(viewMatrixTrn);
        viewMatrixRot.getMatrix()[15] = 1.0f;

        viewMatrix.set(viewMatrixRot.getMatrix());

        viewMatrixRotWorld.loadIdentity()
                .setAxisX(viewX.x(), viewY.x(), viewZ.x())
                .setAxisY(viewX.y(), viewY.y(), viewZ.y())
                .setAxisZ(viewX.z(), viewY.z(), viewZ.z());
        viewMatrixTrnWorld.loadIdentity().setTranslation(-origin.x() - worldRenderer.getWorld().getRenderOriginX(),
                                                    -origin.y(),
                                                    -origin.z() - worldRenderer.getWorld().getRenderOriginY());
        viewMatrixRotWorld.postMultiply(viewMatrixTrnWorld);

        viewMatrixWorld.set(viewMatrixRotWorld.getMatrix());

        // The box spans plus and minus half the view distance along X and plus and minus half the
        // width along Y. Its depth runs to twice originDistance (400 for MEDIUM), which reaches as
        // far past the box centre as the eye sits before it.
        orthoProjection.orthoProjection(-halfMaxShadowDistance, halfMaxShadowDistance,
                                        halfMaxShadowWidth, -halfMaxShadowWidth,
                                        -1.0f, -originDistance * 2.0f);
        // Culling uses the world-offset view matrix, while the shaders below receive the unoffset
        // viewMatrix together with the eye origin and the casting distance.
        frustum.updateFrustum(orthoProjection, viewMatrixWorld);

        StateUniformManager.get().setShadowParams(origin.x(), origin.y(), origin.z(), maxShadowCastingDistance);
        StateUniformManager.get().setShadowViewMatrix(viewMatrix);
        StateUniformManager.get().setShadowProjectionMatrix(orthoProjection);


    }

    /**
     * Requires isSupported. The target is always cleared to white at depth 1. Casters are
     * scheduled only when the stored light y (which is not negated) is below -0.01; otherwise the
     * map stays cleared.
     */
    public final void renderShadowMap() {
        calculateProjection();

        queueTerrain.clear();
        queueStructures.clear();
        queueDebug.clear();
        pipeline.setViewport(0, 0, fbo.getWidth(), fbo.getHeight());
        if (lightDir.y() < -0.01f) {
            pipeline.clear(true, true, Color.WHITE, 1.0f);
            queueTerrain.setProjectionMatrix(orthoProjection);
            queueTerrain.setViewMatrix(viewMatrix);
            queueTerrain.setFrustum(frustum);
            queueTerrain.setPrimaryLightManager(null);
            queueTerrain.setNoFog();
            // Each counter is raised before its job is scheduled, so a job that completes at once
            // cannot be missed or drive the count below zero before finalizeShadowMap checks it.
            numJobs.incrementAndGet();
            JobManager.getInstance().schedule(worldRenderer.getTerrainRenderer().rendererSoftShadows, queueTerrain, this);
            queueStructures.setProjectionMatrix(orthoProjection);
            queueStructures.setViewMatrix(viewMatrix);
            queueStructures.setFrustum(frustum);
            queueStructures.setPrimaryLightManager(null);
            queueStructures.setNoFog();
            numJobs.incrementAndGet();
            JobManager.getInstance().schedule(worldRenderer.getCellRenderer().rendererSoftShadows, queueStructures, this);
        }else{
            pipeline.clear(true, true, Color.WHITE, 1.0f);
        }

    }

    /**
     * Must follow renderShadowMap in the same frame. It yields to the job manager until every
     * scheduled job has called onJobComplete, and only then appends the player's shadow to the
     * structure queue and flushes both queues into fbo.
     */
    public final void finalizeShadowMap() {
        while (numJobs.get() > 0) {
            JobManager.getInstance().yield();
        }
        worldRenderer.renderPlayerShadow(queueStructures);
        pipeline.flush();
    }

    /**
     * Requires finalizeShadowMap to have filled fbo. Both passes draw a unit quad under a 0..1
     * orthographic projection, and they share one bindings object whose offset buffer is rewritten
     * between the two flushes.
     */
    public void blurShadowMap() {
        queueBlur[0].clear();
        queueBlur[1].clear();
        projectionBlur.orthoProjection(0, 1, 1, 0, -1, 1);
        queueBlur[0].setProjectionMatrix(projectionBlur);
        queueBlur[0].setViewMatrix(null);
        queueBlur[1].setProjectionMatrix(projectionBlur);
        queueBlur[1].setViewMatrix(null);

        // targetDim holds width, height, 1/width and 1/height of blur target 0, which is the same
        // size as target 1.
        targetDimBuffer.clear();
        targetDimBuffer.put(fboBlurred[0].getWidth());
        targetDimBuffer.put(fboBlurred[0].getHeight());
        targetDimBuffer.put(1.0f / (float)fboBlurred[0].getWidth());
        targetDimBuffer.put(1.0f / (float)fboBlurred[0].getHeight());

        float sum = 0.0f;
        float sizeFactor = 1.0f / (float)fboBlurred[0].getWidth();
        blurOffsetBuffer.clear();
        // Tap i is offset by i-4 texels, so for a 512-wide target tap 0 sits at -4/512 ≈ -0.0078.
        // The weight is (4*(0.05 + (1 - x^2)/4))^10 with x = (i-4)/4. This gives about 6.19 at the
        // centre, 3.63 at one texel away, 0.60 at two, 0.011 at three and 1e-7 at the ends, for a
        // sum of about 14.66. Normalizing by 1/sum puts roughly 42% of the result on the centre
        // tap.
        for (int i=0; i < 9; i++) {
            blurOffsetBuffer.put(((i*2) - 8)/2.0f * sizeFactor);
            blurOffsetBuffer.put(0.0f);
            float x = ((float)i - 4.0f) / 4.0f;
            float weight = 0.05f + (-(x*x)+1.0f)/4.0f;
            weight = (float)Math.pow(weight * 4.0, 10);
            blurOffsetBuffer.put(weight);
            if (i != 8) {
                blurOffsetBuffer.put(0.0f);
            }
            sum += weight;
        }
        blurOffsetBuffer.put(1.0f / sum);

        // The horizontal pass samples the full-size fbo into the half-size target 0, so offsets
        // are in target-0 texels.
        Primitive p = queueBlur[0].reservePrimitive();
        p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
        p.texture[0] = fbo.getTexture();
        p.texture[1] = null;
        p.texenv[0] = Primitive.TexEnv.MODULATE;
        p.num = 2;
        p.offset = 0;
        p.type = Primitive.Type.TRIANGLESTRIP;
        p.vertex = Primitive.staticVertexSquare2D;
        p.index = null;
        p.texturematrix = null;
        p.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        p.clipRect = null;
        p.twosided = true;
        p.program = programBlur;
        p.bindings = bindingsBlur;
        queueBlur[0].queue(p, null);

        // This flush must happen before the offset buffer is rewritten below, because both passes
        // read the same bound buffer.
        pipelineBlur[0].setViewport(0, 0,fboBlurred[0].getWidth(), fboBlurred[0].getHeight());
        pipelineBlur[0].flush();

        // The vertical pass uses the same weights, with offsets moved to the y slot and scaled by
        // target height.
        sum = 0.0f;
        sizeFactor = 1.0f / (float)fboBlurred[0].getHeight();
        blurOffsetBuffer.clear();
        for (int i=0; i < 9; i++) {
            blurOffsetBuffer.put(0.0f);
            blurOffsetBuffer.put(((i*2) - 8)/2.0f * sizeFactor);
            float x = ((float)i - 4.0f) / 4.0f;
            float weight = 0.05f + (-(x*x)+1.0f)/4.0f;
            weight = (float)Math.pow(weight * 4.0, 10);
            blurOffsetBuffer.put(weight);
            if (i != 8) {
                blurOffsetBuffer.put(0.0f);
            }
            sum += weight;
        }
        blurOffsetBuffer.put(1.0f / sum);

        // This quad samples target 0, which the flush above has just written, and draws into
        // target 1.
        p = queueBlur[1].reservePrimitive();
        p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
        p.texture[0] = fboBlurred[0].getTexture();
        p.texture[1] = null;
        p.texenv[0] = Primitive.TexEnv.MODULATE;
        p.num = 2;
        p.offset = 0;
        p.type = Primitive.Type.TRIANGLESTRIP;
        p.vertex = Primitive.staticVertexSquare2D;
        p.index = null;
        p.texturematrix = null;
        p.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        p.clipRect = null;
        p.twosided = true;
        p.program = programBlur;
        p.bindings = bindingsBlur;
        queueBlur[1].queue(p, null);


        // After the full-screen quad, four strips 8 target texels thick are queued along the left,
        // right, bottom and top edges. They use the blur program but no texture in slot 0.
        float borderWidth = 8.0f;
        p = queueBlur[1].reservePrimitive();
        p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
        p.texture[0] = null;
        p.texture[1] = null;
        p.texenv[0] = Primitive.TexEnv.MODULATE;
        p.num = 2;
        p.offset = 0;
        p.type = Primitive.Type.TRIANGLESTRIP;
        p.vertex = Primitive.staticVertexSquare2D;
        p.index = null;
        p.texturematrix = null;
        p.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        p.clipRect = null;
        p.twosided = true;
        p.program = programBlur;
        p.bindings = bindingsBlur;
        // This is the left strip at x = 0, with a width of 8/512 of the quad for a 512-wide
        // target.
        borderModelMatrix.identity().scaleAndTranslate2D(0, 0, borderWidth / fboBlurred[1].getWidth(), 1);
        queueBlur[1].queue(p, borderModelMatrix);
        p = queueBlur[1].reservePrimitive();
        p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
        p.texture[0] = null;
        p.texture[1] = null;
        p.texenv[0] = Primitive.TexEnv.MODULATE;
        p.num = 2;
        p.offset = 0;
        p.type = Primitive.Type.TRIANGLESTRIP;
        p.vertex = Primitive.staticVertexSquare2D;
        p.index = null;
        p.texturematrix = null;
        p.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        p.clipRect = null;
        p.twosided = true;
        p.program = programBlur;
        p.bindings = bindingsBlur;
        // This is the right strip: it is anchored at x = 1 with a negative width, so it extends
        // inward by the same thickness.
        borderModelMatrix.identity().scaleAndTranslate2D(1, 0, -borderWidth / fboBlurred[1].getWidth(), 1);
        queueBlur[1].queue(p, borderModelMatrix);

        p = queueBlur[1].reservePrimitive();
        p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
        p.texture[0] = null;
        p.texture[1] = null;
        p.texenv[0] = Primitive.TexEnv.MODULATE;
        p.num = 2;
        p.offset = 0;
        p.type = Primitive.Type.TRIANGLESTRIP;
        p.vertex = Primitive.staticVertexSquare2D;
        p.index = null;
        p.texturematrix = null;
        p.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        p.clipRect = null;
        p.twosided = true;
        p.program = programBlur;
        p.bindings = bindingsBlur;
        // This is the bottom strip at y = 0; its thickness is also divided by the target width,
        // which equals the height here.
        borderModelMatrix.identity().scaleAndTranslate2D(0, 0, 1, borderWidth / fboBlurred[1].getWidth());
        queueBlur[1].queue(p, borderModelMatrix);

        p = queueBlur[1].reservePrimitive();
        p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
        p.texture[0] = null;
        p.texture[1] = null;
        p.texenv[0] = Primitive.TexEnv.MODULATE;
        p.num = 2;
        p.offset = 0;
        p.type = Primitive.Type.TRIANGLESTRIP;
        p.vertex = Primitive.staticVertexSquare2D;
        p.index = null;
        p.texturematrix = null;
        p.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        p.clipRect = null;
        p.twosided = true;
        p.program = programBlur;
        p.bindings = bindingsBlur;
        // This is the top strip, anchored at y = 1 with a negative height so it extends inward.
        borderModelMatrix.identity().scaleAndTranslate2D(0, 1, 1, -borderWidth / fboBlurred[1].getWidth());
        queueBlur[1].queue(p, borderModelMatrix);

        pipelineBlur[1].setViewport(0, 0,fboBlurred[1].getWidth(), fboBlurred[1].getHeight());
        pipelineBlur[1].flush();

    }

    /**
     * Returns the vertical-pass result, which holds the current frame's map only after
     * blurShadowMap has run.
     */
    public final Texture getShadowMap() {
        return fboBlurred[1].getTexture();
    }

    @Override
    public void onJobComplete(int token) {
        numJobs.decrementAndGet();
    }
}
