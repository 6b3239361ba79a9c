/*
 * Implements a deferred lighting pass over a G-buffer, then a fog pass over the lit result.
 * createRenderTarget (run through setSize or sizeChanged) builds the G-buffer, two FBOs and the
 * pipelines with their queues, and it must run before performLightingPass. Each frame,
 * performLightingPass computes the shared matrices and camera buffer in prepareLightingPass, then
 * queues a fullscreen sun-light quad and one primitive per visible point light, and flushes them
 * into resolveFbo. performFog then reads resolveFbo's colour and the G-buffer depth and writes
 * into fogFbo, which getPostLightTarget returns. Point-light uniform bindings and data buffers are
 * pooled and reused from frame to frame.
 */
package com.torrodex.client.renderer;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.FBO;
import com.torrodex.client.renderer.backend.GBuffer;
import com.torrodex.client.renderer.backend.Pipeline;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.light.LightManager;
import com.torrodex.client.renderer.light.LightReference;
import com.torrodex.client.renderer.light.LightSource;
import com.torrodex.client.renderer.light.SurfaceLightManager;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.StateUniformManager;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.renderer.terrain.weather.SkyOcclusion;
import com.torrodex.client.resources.textures.BuiltinTexture;
import com.torrodex.client.util.BufferUtil;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Vector4f;

public class DeferredRenderer {
	public static final double DEGS_TO_RADS = Math.PI / 180f;

	/**
	 * Geometry buffer whose diffuse, normal, depth and SSE textures are the inputs of every
	 * lighting primitive; it is recreated on each size change.
	 */
	private GBuffer renderTarget;
	/**
	 * Receives the sun light and all point lights, and shares the G-buffer's depth texture.
	 */
	private FBO resolveFbo;
	/**
	 * Receives the fog pass output and is what getPostLightTarget returns.
	 */
	private FBO fogFbo;
    private Pipeline fogPipeline;
    private Pipeline resolvePipeline;
	private Queue fogQueue;
	/**
	 * resolveQueue holds the fullscreen quads drawn with a unit orthographic projection, and
	 * resolveQueuePerspective holds light spheres drawn with the world camera; they are added to
	 * resolvePipeline at slots 0 and 1.
	 */
	private Queue resolveQueue, resolveQueuePerspective;

	private Program dirLightProgram;
	private ProgramBindings dirLightBindings;
	/**
	 * Sixteen floats that SurfaceLightManager.addSunLight fills each frame and that are bound as
	 * the "sunLight" uniform.
	 */
	private FloatBuffer dirLightInfo = BufferUtil.newFloatBuffer(4 * 4);

	private Program pointLightProgram;
	/**
	 * Free pool of point-light bindings, refilled from pointLightBindingUsed at the start of
	 * renderPointLights; it is kept index-aligned with pointLightInfoList because both are popped
	 * at index 0 together.
	 */
	private List<ProgramBindings> pointLightBindingList = new ArrayList<>();
	/**
	 * Bindings handed out this frame; they return to the free pool only when renderPointLights
	 * runs again.
	 */
	private List<ProgramBindings> pointLightBindingUsed = new ArrayList<>();
	/**
	 * Free pool of 8-float per-light data buffers, paired one-to-one with pointLightBindingList.
	 */
	private List<FloatBuffer> pointLightInfoList = new ArrayList<>();
	private List<FloatBuffer> pointLightInfoUsed = new ArrayList<>();

    private Program fogProgram;
    private ProgramBindings fogBindings;
    private FloatBuffer fogBuffer = BufferUtil.newFloatBuffer(4);

    /**
     * Screen width and height, bound to the point-light "resolution" uniform and rewritten by
     * sizeChanged.
     */
    private FloatBuffer resolutionBuffer = BufferUtil.newFloatBuffer(2);
    /**
     * Camera position relative to the render origin; prepareLightingPass writes the first three of
     * its four floats, and it is shared as "playerpos" by the sun, point-light and fog programs.
     */
    private FloatBuffer posBuffer = BufferUtil.newFloatBuffer(4);

	private World world;
	private int width, height;

	/**
	 * Unit sphere centred at the origin; light volumes are copies of it scaled by the light
	 * radius.
	 */
	private Primitive primitiveSphere;

    /** cached matrices */
    private Matrix projection = new Matrix();
	/**
	 * Inverse of projection times view for the world camera, bound to every lighting and fog
	 * program as "invProjView".
	 */
	private Matrix invProjView = new Matrix();
	private Matrix skyProjView = new Matrix();
	/**
	 * One translation-and-scale matrix reused for every point light that is queued.
	 */
	private Matrix lightMatrix = new Matrix();

	/**
	 * Loads the three programs and binds their sampler uniforms to texture units, which must match
	 * the texture slot order that the render methods fill. The size is taken from the game window,
	 * but GPU targets are not created here.
	 */
	public DeferredRenderer(World world) {
		dirLightProgram = Program.load("program.dirlight");
		dirLightBindings = new ProgramBindings();
		dirLightBindings.bindUniformSampler(dirLightProgram.getUniformByName("tex0").getLocation(), 0);
		dirLightBindings.bindUniformSampler(dirLightProgram.getUniformByName("tex1").getLocation(), 1);
		dirLightBindings.bindUniformSampler(dirLightProgram.getUniformByName("tex2").getLocation(), 2);
		dirLightBindings.bindUniformSampler(dirLightProgram.getUniformByName("tex3").getLocation(), 3);
		dirLightBindings.bindUniformSampler(dirLightProgram.getUniformByName("tex4").getLocation(), 4);
		dirLightBindings.bindUniformSampler(dirLightProgram.getUniformByName("tex5").getLocation(), 5);
		dirLightBindings.bindUniformSampler(dirLightProgram.getUniformByName("tex6").getLocation(), 6);

		pointLightProgram = Program.load("program.pointlight");

        fogProgram = Program.load("program.fog");
        fogBindings = new ProgramBindings();
        fogBindings.bindUniformSampler(fogProgram.getUniformByName("tex0").getLocation(), 0);
        fogBindings.bindUniformSampler(fogProgram.getUniformByName("tex1").getLocation(), 1);

		// The size is stored here, but nothing is built; createRenderTarget still has to run
		// before any pass.
		width = WurmClientBase.getGameWindow().getWidth();
		height = WurmClientBase.getGameWindow().getHeight();

		this.world = world;

        resolutionBuffer = BufferUtil.newFloatBuffer(2);
        resolutionBuffer.put(width);
        resolutionBuffer.put(height);

		// Twelve latitude bands by twelve longitude steps; each band writes 13 columns of two
		// vertices, so 12 * 26 = 312 vertices.
		int xdivs = 12;
		int ydivs = 12;

		primitiveSphere = new Primitive();
		primitiveSphere.blendmode = Primitive.BlendMode.ADD;
		primitiveSphere.statesort = 1;
		primitiveSphere.type = Primitive.Type.TRIANGLESTRIP;
		// A triangle strip of n vertices yields n - 2 triangles, so 312 - 2 = 310.
		primitiveSphere.num = ydivs * ((xdivs + 1) * 2) - 2;
		primitiveSphere.vertex = VertexBuffer.create(VertexBuffer.Usage.SKY, ydivs * ((xdivs + 1) * 2), true, false, false, false, false, 0, 0, true, false);
		primitiveSphere.twosided = false;

		// Vertex data is written straight into the locked buffer, three floats per vertex, and
		// must be unlocked afterwards.
		FloatBuffer vdata = primitiveSphere.vertex.lock();

        float x1;
		float y1;
        float z1;

		float x2;
		float y2;
        float z2;
		// Band y spans polar angle theta2 = y/12 * 180° down to theta1 = (y+1)/12 * 180°, so the
		// sphere runs from y = cos 0 = 1 at the top to cos 180° = -1 at the bottom.
		for (int y = 0; y < ydivs; ++y) {
			float a1 = (float) (y + 1) / ydivs;
			float a2 = (float) y / ydivs;
			float theta1 = (float) (a1 * 180f * DEGS_TO_RADS);
			float theta2 = (float) (a2 * 180f * DEGS_TO_RADS);

			float stheta1 = (float) Math.sin(theta1);
			float ctheta1 = (float) Math.cos(theta1);
			float stheta2 = (float) Math.sin(theta2);
			float ctheta2 = (float) Math.cos(theta2);

			float distance = 1.0f;

			for (int x = 0; x <= xdivs; ++x) {
				// Azimuth runs from 0 to 360° inclusive with x = xdivs, so each band's last column
				// repeats its first and closes the ring.
				float phi1 = (float) ((x + 0) * 360f / xdivs * DEGS_TO_RADS);

                x1 = (float) (Math.sin(phi1) * stheta1);
                y1 = ctheta1;
                z1 = (float) (Math.cos(phi1) * stheta1);

				x2 = (float) (Math.sin(phi1) * stheta2);
                y2 = ctheta2;
                z2 = (float) (Math.cos(phi1) * stheta2);

                //noinspection ConstantConditions
                vdata.put(x2 * distance);
                vdata.put(y2 * distance);
                vdata.put(z2 * distance);

				vdata.put(x1 * distance);
				vdata.put(y1 * distance);
				vdata.put(z1 * distance);
			}
		}

		primitiveSphere.vertex.unlock();

        // The template is marked unlit; copies made from it keep this flag.
        primitiveSphere.nolight = true;
	}

	/**
	 * Queues a dim grey additive copy of the unit sphere, scaled to range and centred at (px, py,
	 * pz), with x and z made relative to the render origin.
	 */
	public void renderSphere(Queue queue, float px, float py, float pz, float range) {
		Primitive p = queue.reservePrimitive();
		p.copyFrom(primitiveSphere);
		p.nolight = true;
		p.blendmode = Primitive.BlendMode.ADD;
		p.depthwrite = false;
		p.setColor(0.1f, 0.1f, 0.1f, 1f);

		Matrix model = new Matrix();
        model.fromTranslationAndNonUniformScale(
                px - world.getRenderOriginX(), py, pz - world.getRenderOriginY(),
                range, range, range);
		queue.queue(p, model);
	}

	/**
	 * Draws the volume of each light of light manager 0 that passes the frustum test of the given
	 * queue. The light's z is passed as the vertical coordinate and its y as the depth coordinate,
	 * matching how the rest of this class places lights.
	 */
	public void renderSpheres(Queue queue) {
        for (LightReference ref : world.getLightManager(0).getLightSources()) {
            if (ref == null) continue;

            LightSource source = ref.source;

            Vector4f pos = source.getLightPosition(1f);
            int modifier = source.getLightModifier(1f);
            Vector4f lightPos = source.getLightPosition(1f);
            float size = LightManager.getDeferredSphereRadius(modifier);

            if (queue.getFrustum().sphereInFrustum(
                    lightPos.x, lightPos.z, lightPos.y, size) != 0) {
                renderSphere(queue, pos.x, pos.z, pos.y, size);
            }
        }
	}

	/**
	 * Moves last frame's bindings and buffers back into the free pools, then offers every light
	 * from light managers 0 and -1. Spheres go to queue; lights that surround the camera go to
	 * queueFlat as fullscreen quads.
	 */
	public void renderPointLights(Queue queue, Queue queueFlat) {
		pointLightBindingList.addAll(pointLightBindingUsed);
		pointLightBindingUsed.clear();
		pointLightInfoList.addAll(pointLightInfoUsed);
		pointLightInfoUsed.clear();

        for (LightReference ref : world.getLightManager(0).getLightSources()) {
			tryRenderPointLight(queue, queueFlat, ref);
		}

        for (LightReference ref : world.getLightManager(-1).getLightSources()) {
			tryRenderPointLight(queue, queueFlat, ref);
		}
	}

	/**
	 * Culls lights outside the main frustum, then picks the draw method by the camera's distance
	 * to the light. With size 10 the limit is 11; a camera 10.5 units away gives 110.25 < 121 and
	 * the light is drawn fullscreen, while one 12 units away gives 144 and gets a sphere.
	 */
	public void tryRenderPointLight(Queue queue, Queue queueFlat, LightReference ref) {
		if (ref == null) return;

        Vector4f pos = ref.source.getLightPosition(1f);
        int modifier = ref.source.getLightModifier(1f);
        float size = LightManager.getDeferredSphereRadius(modifier);

		if (Frustum.mainFrustum.sphereInFrustum(pos.x, pos.z, pos.y, size) == 0)
			return;

		// The extra unit switches to the fullscreen quad slightly before the camera reaches the
		// sphere surface, where the one-sided sphere would no longer cover the lit pixels.
		float fullDistance = size + 1.0f;
        float dx = world.getWorldRenderer().getCameraX() - pos.x;
        float dy = world.getWorldRenderer().getCameraY() - pos.z;
        float dz = world.getWorldRenderer().getCameraZ() - pos.y;
		if (dx * dx + dy * dy + dz * dz < fullDistance * fullDistance)
			renderPointLightFullscreen(queueFlat, ref.source);
		else
			renderPointLight(queue, ref.source);
	}

	/**
	 * Queues one additive sphere scaled to the light's deferred radius. The shader gets the light
	 * data through a pooled binding set, so allocation happens only when the pool is empty.
	 */
	public void renderPointLight(Queue queue, LightSource light) {
        Vector4f pos = light.getLightPosition(1f);
        int modifier = light.getLightModifier(1f);
        Color color = light.getLightColor(1f);
        float size = LightManager.getDeferredSphereRadius(modifier);

		if (Frustum.mainFrustum.sphereInFrustum(pos.x, pos.z, pos.y, size) == 0)
			return;

		Primitive p = queue.reservePrimitive();
		p.copyFrom(primitiveSphere);
		p.nolight = true;
		p.program = pointLightProgram;

		FloatBuffer lightBuffer;

		// Popping index 0 from both lists keeps each binding paired with the buffer it was first
		// bound to; a new pair binds tex0-tex3 to units 0-3 plus the shared resolution and camera
		// buffers.
		if (pointLightBindingList.size() > 0) {
			p.bindings = pointLightBindingList.remove(0);
			lightBuffer = pointLightInfoList.remove(0);
		} else {
			p.bindings = new ProgramBindings();
			p.bindings.bindUniformSampler(p.program.getUniformByName("tex0").getLocation(), 0);
			p.bindings.bindUniformSampler(p.program.getUniformByName("tex1").getLocation(), 1);
			p.bindings.bindUniformSampler(p.program.getUniformByName("tex2").getLocation(), 2);
			p.bindings.bindUniformSampler(p.program.getUniformByName("tex3").getLocation(), 3);
			p.bindings.bindUniformFloat(p.program.getUniformByName("resolution"), resolutionBuffer);
			p.bindings.bindUniformFloat(p.program.getUniformByName("playerpos"), posBuffer);

			lightBuffer = BufferUtil.newFloatBuffer(8);
		}

		// Recording the pair as used lets the next renderPointLights call return it to the pool.
		pointLightBindingUsed.add(p.bindings);
		pointLightInfoUsed.add(lightBuffer);

		p.blendmode = Primitive.BlendMode.ADD;
		p.depthwrite = false;
		p.depthtest = Primitive.TestFunc.LESSEQUAL;
		p.alphatest = Primitive.TestFunc.ALWAYS;

		// Layout of the 8 floats: position relative to the render origin (x, vertical, depth),
		// pos.w, colour r, g, b, then radius. For example, a light at x = 1050 with render origin
		// x = 1000 stores 50.
		lightBuffer.rewind();
        lightBuffer.put(pos.x - world.getRenderOriginX());
        lightBuffer.put(pos.z);
        lightBuffer.put(pos.y - world.getRenderOriginY());
        lightBuffer.put(pos.w);
        lightBuffer.put(color.r);
        lightBuffer.put(color.g);
        lightBuffer.put(color.b);
        lightBuffer.put(size);

		// Slot order matches the tex0-tex3 sampler units bound when the binding set was made.
		p.texture[0] = renderTarget.getDiffuseTexture();
		p.texture[1] = renderTarget.getNormalTexture();
		p.texture[2] = renderTarget.getDepthTexture();
		p.texture[3] = renderTarget.getSSETexture();

		p.bindings.bindUniformFloat(p.program.getUniformByName("lightInfo"), lightBuffer);
		Uniform puni = p.program.getUniformByName("invProjView");
		ProgramBindings.UniformBindingFloat ubf = p.bindings.bindUniformMatrix(puni.getLocation(), puni.getDimension(), puni.getType());
		ubf.values = invProjView.getBuffer();

        // Centres the unit sphere on the light and scales it uniformly to the radius, so radius 10
        // yields a sphere 20 units across.
        lightMatrix.fromTranslationAndNonUniformScale(
                pos.x - world.getRenderOriginX(), pos.z, pos.y - world.getRenderOriginY(),
                size, size, size);
		queue.queue(p, lightMatrix);
	}

	/**
	 * Same light data and bindings as renderPointLight, but draws a two-triangle screen quad with
	 * depth test ALWAYS and no model matrix, so every pixel is shaded when the camera sits inside
	 * the light volume.
	 */
	public void renderPointLightFullscreen(Queue queue, LightSource light) {
		Primitive p = queue.reservePrimitive();
		p.copyFrom(primitiveSphere);

        Vector4f pos = light.getLightPosition(1f);
        int modifier = light.getLightModifier(1f);
        Color color = light.getLightColor(1f);
        float size = LightManager.getDeferredSphereRadius(modifier);

		p.nolight = true;

		p.program = pointLightProgram;

		FloatBuffer lightBuffer;

		if (pointLightBindingList.size() > 0) {
			p.bindings = pointLightBindingList.remove(0);
			lightBuffer = pointLightInfoList.remove(0);
		} else {
			p.bindings = new ProgramBindings();
			p.bindings.bindUniformSampler(p.program.getUniformByName("tex0").getLocation(), 0);
			p.bindings.bindUniformSampler(p.program.getUniformByName("tex1").getLocation(), 1);
			p.bindings.bindUniformSampler(p.program.getUniformByName("tex2").getLocation(), 2);
			p.bindings.bindUniformSampler(p.program.getUniformByName("tex3").getLocation(), 3);
			p.bindings.bindUniformFloat(p.program.getUniformByName("resolution"), resolutionBuffer);
			p.bindings.bindUniformFloat(p.program.getUniformByName("playerpos"), posBuffer);

			lightBuffer = BufferUtil.newFloatBuffer(8);
		}

		pointLightBindingUsed.add(p.bindings);
		pointLightInfoUsed.add(lightBuffer);

		p.blendmode = Primitive.BlendMode.ADD;
		p.twosided = false;
		// Replaces the copied sphere geometry with the shared fullscreen square; the index buffer
		// is cleared because the square is drawn unindexed as a two-triangle strip.
		p.vertex = Primitive.staticVertexSquareVerticalFlip2D;
		p.index = null;
		p.type = Primitive.Type.TRIANGLESTRIP;
		p.num = 2;
		p.setColor(1f, 1f, 1f, 1f);
		p.statesort = 0;
		p.depthwrite = false;
		p.depthwrite = false;
		p.depthtest = Primitive.TestFunc.ALWAYS;
		p.alphatest = Primitive.TestFunc.ALWAYS;

		lightBuffer.rewind();
        lightBuffer.put(pos.x - world.getRenderOriginX());
        lightBuffer.put(pos.z);
        lightBuffer.put(pos.y - world.getRenderOriginY());
        lightBuffer.put(pos.w);
        lightBuffer.put(color.r);
        lightBuffer.put(color.g);
        lightBuffer.put(color.b);
        lightBuffer.put(size);

		p.texture[0] = renderTarget.getDiffuseTexture();
		p.texture[1] = renderTarget.getNormalTexture();
		p.texture[2] = renderTarget.getDepthTexture();
		p.texture[3] = renderTarget.getSSETexture();

		p.bindings.bindUniformFloat(p.program.getUniformByName("lightInfo"), lightBuffer);
		Uniform puni = p.program.getUniformByName("invProjView");
		ProgramBindings.UniformBindingFloat ubf = p.bindings.bindUniformMatrix(puni.getLocation(), puni.getDimension(), puni.getType());
		ubf.values = invProjView.getBuffer();

		queue.queue(p, null);
	}

	/**
	 * Runs the sun and point lights into resolveFbo, then runs fog. Queues are filled first and
	 * drawn on flush, so all matrix and buffer values must be current before flush.
	 */
	public void performLightingPass() {
		// This must come first, because the bindings below take invProjView, skyProjView and
		// posBuffer as they are.
		prepareLightingPass();

		resolvePipeline.setViewport(0, 0, width, height);
		resolvePipeline.setTarget(resolveFbo);

		// A 0..1 orthographic projection with no view matrix makes the unit square cover the whole
		// target.
		projection.orthoProjection(0, 1, 0, 1, -1, 1);

		resolveQueue.setProjectionMatrix(projection);
		resolveQueue.setViewMatrix(null);

		fogPipeline.setViewport(0, 0, width, height);

		fogQueue.setProjectionMatrix(projection);
		fogQueue.setViewMatrix(null);

		resolveQueuePerspective.setProjectionMatrix(world.getWorldRenderer().projectionMatrixWorld);
		resolveQueuePerspective.setViewMatrix(world.getWorldRenderer().viewMatrixWorldRender);
		resolveQueuePerspective.setFrustum(Frustum.mainFrustum);

		// The sun light is a single opaque fullscreen quad, so it writes a base value to every
		// pixel before the additive point lights are blended on top.
		Primitive p = resolveQueue.reservePrimitive();

		p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);

		p.vertex = Primitive.staticVertexSquareVerticalFlip2D;
		p.type = Primitive.Type.TRIANGLESTRIP;
		p.num = 2;

		p.texture[0] = renderTarget.getDiffuseTexture();
		p.texture[1] = renderTarget.getNormalTexture();
		p.texture[2] = renderTarget.getDepthTexture();
		p.texture[3] = renderTarget.getSSETexture();
        // Texture slots 0-6 match the tex0-tex6 sampler units bound in the constructor.
        p.texture[4] = world.getWorldRenderer().getWorldShadowMap();
        p.texture[5] = BuiltinTexture.getWhite();
        p.texture[6] = SkyOcclusion.getInstance().getTexture();

		p.depthtest = Primitive.TestFunc.ALWAYS;
		p.depthwrite = false;
		p.blendmode = Primitive.BlendMode.OPAQUE;

		p.program = dirLightProgram;
		p.bindings = dirLightBindings;

		((SurfaceLightManager) world.getLightManager(0)).addSunLight(dirLightInfo);

		// The cast assumes light manager 0 is a SurfaceLightManager and fills dirLightInfo before
		// it is bound here.
		dirLightBindings.bindUniformFloat(dirLightProgram.getUniformByName("sunLight"), dirLightInfo);

		Uniform puni = null;
		ProgramBindings.UniformBindingFloat ubf = null;

		puni = dirLightProgram.getUniformByName("invProjView");
		ubf = dirLightBindings.bindUniformMatrix(puni.getLocation(), puni.getDimension(), puni.getType());
		ubf.values = invProjView.getBuffer();

		puni = dirLightProgram.getUniformByName("shadowproj");
		ubf = dirLightBindings.bindUniformMatrix(puni.getLocation(), puni.getDimension(), puni.getType());
		ubf.values = StateUniformManager.get().getShadowProjectionMatrix();

		puni = dirLightProgram.getUniformByName("shadowview");
		ubf = dirLightBindings.bindUniformMatrix(puni.getLocation(), puni.getDimension(), puni.getType());
		ubf.values = StateUniformManager.get().getShadowViewMatrix();

        puni = dirLightProgram.getUniformByName("skyProjView");
        ubf = dirLightBindings.bindUniformMatrix(puni.getLocation(), puni.getDimension(), puni.getType());
        ubf.values = skyProjView.getBuffer();

        dirLightBindings.bindUniformFloat(dirLightProgram.getUniformByName("shadowparams"), StateUniformManager.get().getShadowParams());
        dirLightBindings.bindUniformFloat(p.program.getUniformByName("playerpos"), posBuffer);

		resolveQueue.queue(p, null);
		// Spheres go to the perspective queue and fullscreen point lights to resolveQueue, behind
		// the sun quad already queued there.
		renderPointLights(resolveQueuePerspective, resolveQueue);

        // clear the queues before reuse!
        resolvePipeline.clear(true, false, Color.BLACK, 0f);
        // Clears colour to black and then draws both queues; the queues are cleared afterwards so
        // that the next frame's reserved primitives start empty.
        resolvePipeline.flush();
        resolveQueue.clear();
        resolveQueuePerspective.clear();

        // Fog has to run after the flush, because it samples resolveFbo's finished colour texture.
        performFog();
	}

    /**
     * Composites fog by drawing one opaque fullscreen quad into fogFbo. It samples the lit colour
     * from resolveFbo and the G-buffer depth, with fog parameters from light manager 0 and the
     * same camera data as the lighting pass.
     */
    public void performFog() {
        Primitive p = fogQueue.reservePrimitive();

        p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);

        p.vertex = Primitive.staticVertexSquareVerticalFlip2D;
        p.type = Primitive.Type.TRIANGLESTRIP;
        p.num = 2;
        p.nolight = true;
        p.depthwrite = false;
        p.depthtest = Primitive.TestFunc.ALWAYS;
        p.blendmode = Primitive.BlendMode.OPAQUE;

        p.texture[0] = resolveFbo.getTexture();
        p.texture[1] = renderTarget.getDepthTexture();

        p.program = fogProgram;
        p.bindings = fogBindings;

        world.getLightManager(0).fillFogBuffer(fogBuffer);
        fogBindings.bindUniformFloat(fogProgram.getUniformByName("fog"), fogBuffer);
        fogBindings.bindUniformFloat(fogProgram.getUniformByName("playerpos"), posBuffer);

        Uniform puni = fogProgram.getUniformByName("invProjView");
        ProgramBindings.UniformBindingFloat ubf = fogBindings.bindUniformMatrix(puni.getLocation(), puni.getDimension(), puni.getType());
        ubf.values = invProjView.getBuffer();

        fogQueue.queue(p, null);

        fogPipeline.clear(true, false, Color.BLACK, 0f);
        fogPipeline.flush();
        fogQueue.clear();
    }

    /**
     * Derives the per-frame camera data used by all passes: the sky occlusion projection-view
     * product, the inverse world projection-view, and the camera position relative to the render
     * origin.
     */
    public void prepareLightingPass() {
        Matrix.mult(SkyOcclusion.getInstance().getProjection(), SkyOcclusion.getInstance().getView(), skyProjView);
        Matrix.mult(world.getWorldRenderer().projectionMatrixWorld, world.getWorldRenderer().viewMatrixWorldRender, invProjView);
        // Inverting in place turns the combined matrix into one that maps screen position and
        // depth back to world space for the shaders.
        invProjView.invert(invProjView);
        posBuffer.rewind();
        posBuffer.put(world.getWorldRenderer().getCameraX() - world.getRenderOriginX());
        posBuffer.put(world.getWorldRenderer().getCameraY());
        posBuffer.put(world.getWorldRenderer().getCameraZ() - world.getRenderOriginY());
    }

	/**
	 * Returns true and rebuilds all targets only when the size actually differs; an unchanged size
	 * returns false and keeps the existing buffers.
	 */
	public boolean setSize(int width, int height) {
		if (this.width == width && this.height == height) {
			this.width = width;
			this.height = height;
			return false;
		}

		this.width = width;
		this.height = height;
		sizeChanged();
		return true;
	}

	/**
	 * Rebuilds every target and queue at the current size, then rewrites the resolution uniform
	 * data.
	 */
	public void sizeChanged() {
		createRenderTarget();
        resolutionBuffer.rewind();
        resolutionBuffer.put(width);
        resolutionBuffer.put(height);
	}

	/**
	 * The old G-buffer and both FBOs are deleted only when a previous target exists, so the first
	 * call just allocates. Both FBOs attach the G-buffer's depth texture, so they have to be
	 * created after renderTarget.init().
	 */
	public GBuffer createRenderTarget() {
		if (renderTarget != null) {
			renderTarget.delete();
			resolveFbo.delete();
            fogFbo.delete();
		}

		renderTarget = new GBuffer(width, height, 0);
		renderTarget.init();

		resolveFbo = new FBO(width, height, true, true, false, false, false, GL11.GL_RGBA, GL11.GL_RGBA8);
		resolveFbo.setDepthTexture(renderTarget.getDepthTexture());
		resolveFbo.init();

        fogFbo = new FBO(width, height, true, true, false, false, false, GL11.GL_RGB, GL11.GL_RGB8);
        fogFbo.setDepthTexture(renderTarget.getDepthTexture());
        fogFbo.init();

        // New pipelines and queues replace the old ones, so any primitives still queued are
        // dropped along with them.
        resolvePipeline = new Pipeline(resolveFbo);
		resolveQueue = new Queue(32, true);
		resolvePipeline.addQueue(0, resolveQueue);

		resolveQueuePerspective = new Queue(32, true);
		resolvePipeline.addQueue(1, resolveQueuePerspective);

        fogPipeline = new Pipeline(fogFbo);
        fogQueue = new Queue(32, true);
        fogPipeline.addQueue(0, fogQueue);

		return renderTarget;
	}

	public GBuffer getRenderTarget() {
		return renderTarget;
	}

	/**
	 * The final image of this renderer is the fog output, not resolveFbo.
	 */
	public FBO getPostLightTarget() {
		return fogFbo;
	}
}
