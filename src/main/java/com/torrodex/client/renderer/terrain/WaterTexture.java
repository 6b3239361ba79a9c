package com.torrodex.client.renderer.terrain;

import com.torrodex.client.GameCrashedException;
import com.torrodex.client.debug.Debugs;
import com.torrodex.client.job.Job;
import com.torrodex.client.job.JobCompletionCallback;
import com.torrodex.client.job.JobManager;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.WorldRender;
import com.torrodex.client.renderer.backend.Offscreen;
import com.torrodex.client.renderer.backend.Pipeline;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.WaterTextureQueue;
import com.torrodex.client.renderer.cell.CellRenderer;
import com.torrodex.client.renderer.model.collada.ColladaAnimationHandler;
import com.torrodex.client.renderer.terrain.weather.Weather;
import com.torrodex.client.resources.textures.Texture;

/**
 * Renders the water reflection texture in two halves. render() schedules this object as a job,
 * execute() fills the queues on the job thread, onJobComplete() marks it done, and finalize()
 * flushes the queues into the offscreen. Every render() that schedules a job must be followed by a
 * finalize() before the next render(), or render() throws.
 */
public class WaterTexture implements Job, JobCompletionCallback {

	/** Offscreen object where the waters reflection texture is rendered. */
	private Offscreen offscreen;

	/** Pipeline where the waters reflection texture is rendered. */
	private Pipeline pipelineTexture;

	// Render queues for the textured reflection.
	private final Queue queueTextureSky;
	private final Queue queueTextureTerrain;
	private final Queue queueTextureStructures;
	private final Queue queueTextureVegetation;
	private final Queue queueTextureCaves;

	private final WorldRender worldRenderer;

	/**
	 * Job token received when scheduled. If set to -1 then there is no job scheduled so if a new render call is
	 * received texture flush can be skipped.
	 */
	private volatile int jobToken;
	/**
	 * No job is scheduled or the currently scheduled job is complete. This could be true because it never has been
	 * rendered if no reflection is done when jobToken is -1.
	 */
	private volatile boolean jobDone;

	/**
	 * Initialize and setup offscreen and pipeline objects.
	 */
	public WaterTexture(WorldRender worldRenderer) {
		this.worldRenderer = worldRenderer;

		// Initialize the offscreen which will contain the waters reflection texture.
		offscreen = new Offscreen();

		// Initialize the pipeline used to render the waters reflection texture.
		pipelineTexture = new Pipeline(null);

		queueTextureSky = new WaterTextureQueue(2048, true, false);
		queueTextureTerrain = new WaterTextureQueue(512, false, false);
		queueTextureStructures = new WaterTextureQueue(8192, false, true);
		queueTextureVegetation = new WaterTextureQueue(2048, false, true);
		queueTextureCaves = new WaterTextureQueue(2048, false, true);

		jobToken = -1;
		jobDone = false;

		// Add the queue objects to the pipeline.
		pipelineTexture.addQueue(20, queueTextureSky);
		pipelineTexture.addQueue(25, queueTextureTerrain);
		pipelineTexture.addQueue(31, queueTextureStructures);
		pipelineTexture.addQueue(32, queueTextureVegetation);
		pipelineTexture.addQueue(15, queueTextureCaves);

		Debugs.bindAccumulator(Debugs.ACC_RENDER_WORLD_REFLECTION_TEXTURE, Debugs.RENDER_WORLD_REFLECTION_TEXTURE);
	}

	/**
	 * Some parts of the render may be done in another thread, after render finalize must be called.
	 */
	public final void render(int newTextureSize, Frustum mainFrustum, Frustum reflectionFrustum,
			Matrix projectionMatrix, Matrix viewMatrix) {
		// If the surface and caves are not visible in either frustum then just skip.
		if (!mainFrustum.surfaceVisible && !reflectionFrustum.surfaceVisible && !mainFrustum.cavesVisible
				&& !reflectionFrustum.cavesVisible) {
			// Leaves jobToken at -1, so the matching finalize() returns at once without flushing
			// or clearing anything.
			return;
		}

		// A token still set means the previous frame's job was never finalized. Scheduling a
		// second job would reuse the same queues while they are still being filled or flushed.
		if (jobToken != -1) {
			throw GameCrashedException.forCrash(
					"Water reflection texture job mixup, already running job when render called");
		}

		// Make sure offscreen sizes are up to date with the water textures quality settings.
		if (offscreen.getWidth() != newTextureSize) {
			// Initialize offscreen with a texture and a texture depth buffer.
			offscreen.init(newTextureSize, newTextureSize, true, true, true, false, true);
			System.out.println("Water reflection offscreen size " + offscreen.getWidth() + "x" + offscreen.getHeight());
		}

		// Set the projection, view and frustum matricies for all queues. 
		// Sky queue has no view translation so the sky is always centered around the camera opposed to the world.
		queueTextureSky.setProjectionMatrix(projectionMatrix);
		queueTextureSky.setViewMatrix(viewMatrix).clearTranslation();
		queueTextureSky.setFrustum(reflectionFrustum);

		queueTextureTerrain.setProjectionMatrix(projectionMatrix);
		queueTextureTerrain.setViewMatrix(viewMatrix);
		queueTextureTerrain.setFrustum(reflectionFrustum);

		queueTextureVegetation.setProjectionMatrix(projectionMatrix);
		queueTextureVegetation.setViewMatrix(viewMatrix);
		queueTextureVegetation.setFrustum(reflectionFrustum);

		queueTextureStructures.setProjectionMatrix(projectionMatrix);
		queueTextureStructures.setViewMatrix(viewMatrix);
		queueTextureStructures.setFrustum(reflectionFrustum);

		queueTextureCaves.setProjectionMatrix(projectionMatrix);
		queueTextureCaves.setViewMatrix(viewMatrix);
		queueTextureCaves.setFrustum(reflectionFrustum);

		// jobDone is reset before the token is taken and the job scheduled. If the job finished
		// quickly and this reset came afterwards, it would wipe out the completion flag, and a
		// forced finalize would then spin forever.
		jobDone = false;
		jobToken = JobManager.getInstance().nextToken();
		JobManager.getInstance().schedule(jobToken, this, null, this);
	}

	/**
	 * Depending if the job is running then this method may block, after calling this method the reflection texture can
	 * safely be accessed.
	 */
	public final void finalize(boolean force) {
		// Return early if render never scheduled a job; the caller can still get here.
		if (jobToken < 0) {
			return;
		}

		// A non-forced call on an unfinished job returns with jobToken still set. A later
		// finalize, forced or not, must still be made before the next render().
		if (!force && !jobDone) {
			return;
		}

		// Wait for job processing to complete.
		while (!jobDone) {
			// Yielding lets the job manager make progress, possibly running this job, instead of
			// busy-waiting on a thread that needs the work done.
			JobManager.getInstance().yield();
		}

		// Cleared before flushing, so a render() after this point is allowed even while the flush
		// below runs.
		jobToken = -1;
		Debugs.startAccumulator(Debugs.ACC_RENDER_WORLD_REFLECTION_TEXTURE);
		Debugs.beginDebugTimer(Debugs.RENDER_WORLD_REFLECTION_TEXTURE_FLUSH);

		// If there is anything to render then draw it to the water reflection texture offscreen.
		if (queueTextureSky.getQueueCount() > 0 || queueTextureTerrain.getQueueCount() > 0) {
			// Render the queued samples to the water reflection texture offscreen.
			pipelineTexture.clear(false, true, Color.BLACK, 1f);
			pipelineTexture.setTarget(offscreen);
			pipelineTexture.setViewport(0, 0, offscreen.getWidth(), offscreen.getHeight());
			// Terrain primitives get their textures patched here on the flushing thread, just
			// before the pipeline draws the queue.
			worldRenderer.getTerrainRenderer().patchTerrainPrimitiveTextures(queueTextureTerrain);
			pipelineTexture.flush();
		}

		// Every queue is emptied whether or not anything was flushed, so the next job starts from
		// empty queues.
		queueTextureSky.clear();
		queueTextureTerrain.clear();
		queueTextureStructures.clear();
		queueTextureVegetation.clear();
		queueTextureCaves.clear();

		Debugs.endDebugTimer(Debugs.RENDER_WORLD_REFLECTION_TEXTURE_FLUSH);
		Debugs.stopAccumulator(Debugs.ACC_RENDER_WORLD_REFLECTION_TEXTURE);
	}

	/**
	 * Queue all the sky, terrain, caves, vegetation and structures in the given frustum ready for rendering into a
	 * reflection texture. <br>
	 * Called by the job manager.
	 */
	@Override
	public void execute(Object arg) {
		Debugs.startAccumulator(Debugs.ACC_RENDER_WORLD_REFLECTION_TEXTURE);

		// Always render the sky so theres always something in the texture if there is no terrain.
		Debugs.beginDebugTimer(Debugs.RENDER_WORLD_REFLECTION_TEXTURE_QUEUE_SKY);
		queueTextureSky.setDefaultFog(Weather.getInstance().getFoginess(), Weather.getInstance().getFogColor());
		worldRenderer.getSkyRenderer().execute(queueTextureSky);
		Debugs.endDebugTimer(Debugs.RENDER_WORLD_REFLECTION_TEXTURE_QUEUE_SKY);

		// The reflections option is tiered: above 1 adds terrain and caves, above 2 vegetation,
		// above 3 structures and objects. For example, a value of 3 reflects sky, terrain, caves
		// and vegetation, but not structures. At 1 or below, only the sky is queued.
		if (Options.reflections.value() > 1) {
			boolean cellsOccluded = false;

			boolean renderTrees = Options.reflections.value() > 2;
			boolean renderObjects = Options.reflections.value() > 3;

			CellRenderer cellRenderer = worldRenderer.getCellRenderer();

			// Render the terrain which shows the horizon in the reflection.
			queueTextureTerrain.setPrimaryLightManager(worldRenderer.getWorld().getLightManager(0));
			queueTextureTerrain.setDefaultFog(Weather.getInstance().getFoginess(), Weather.getInstance().getFogColor());
			Debugs.beginDebugTimer(Debugs.RENDER_WORLD_REFLECTION_TEXTURE_QUEUE_TERRAIN);
			worldRenderer.getTerrainRenderer().execute(queueTextureTerrain);
			Debugs.endDebugTimer(Debugs.RENDER_WORLD_REFLECTION_TEXTURE_QUEUE_TERRAIN);

			// Caves and tunnels.
			queueTextureCaves.setPrimaryLightManager(worldRenderer.getWorld().getLightManager(0));
			queueTextureCaves.setDefaultFog(Weather.getInstance().getFoginess(), Weather.getInstance().getFogColor());
			Debugs.beginDebugTimer(Debugs.RENDER_WORLD_REFLECTION_TEXTURE_QUEUE_CAVES);
			worldRenderer.getCaveRenderer().execute(queueTextureCaves); // caves and rivers
			cellRenderer.rendererCave.execute(queueTextureCaves); // tunnels (all)
			cellRenderer.rendererCaveTransparent.execute(queueTextureCaves); // tunnel tiles (all)
			Debugs.endDebugTimer(Debugs.RENDER_WORLD_REFLECTION_TEXTURE_QUEUE_CAVES);

			// Render the vegetation and structures from the reflection frustum.
			if (renderTrees || renderObjects) {
				// Called once, and only when vegetation or structures are about to be queued.
				ColladaAnimationHandler.getInstance().finalizeAnimations();
			}

			if (renderTrees) {
				queueTextureVegetation.setPrimaryLightManager(worldRenderer.getWorld().getLightManager(0));
				queueTextureVegetation.setDefaultFog(Weather.getInstance().getFoginess(),
						Weather.getInstance().getFogColor());
				Debugs.beginDebugTimer(Debugs.RENDER_WORLD_REFLECTION_TEXTURE_QUEUE_VEGETATION);
				cellRenderer.rendererVegetation.execute(queueTextureVegetation);
				Debugs.endDebugTimer(Debugs.RENDER_WORLD_REFLECTION_TEXTURE_QUEUE_VEGETATION);
			}

			if (renderObjects) {
				queueTextureStructures.setPrimaryLightManager(worldRenderer.getWorld().getLightManager(0));
				queueTextureStructures.setDefaultFog(Weather.getInstance().getFoginess(),
						Weather.getInstance().getFogColor());
				Debugs.beginDebugTimer(Debugs.RENDER_WORLD_REFLECTION_TEXTURE_QUEUE_STRUCTURES);
				cellRenderer.rendererStructures.execute(queueTextureStructures);
				Debugs.endDebugTimer(Debugs.RENDER_WORLD_REFLECTION_TEXTURE_QUEUE_STRUCTURES);
				Debugs.beginDebugTimer(Debugs.RENDER_WORLD_REFLECTION_TEXTURE_QUEUE_OBJECTS);
				// Objects share the structures queue rather than having one of their own.
				cellRenderer.rendererObjects.execute(queueTextureStructures);
				Debugs.endDebugTimer(Debugs.RENDER_WORLD_REFLECTION_TEXTURE_QUEUE_OBJECTS);
			}
		}

		Debugs.stopAccumulator(Debugs.ACC_RENDER_WORLD_REFLECTION_TEXTURE);
	}

	/**
	 * Offscreen texture containing the reflection. Calling finalize ensures the texture is ready for use.
	 */
	public final Texture getTexture() {
		return offscreen.getTexture();
	}

	@Override
	public void onJobComplete(int token) {
		// Only the token stored by render() is accepted; a completion for any other token is
		// treated as a fatal failure.
		if (token == jobToken) {
			jobDone = true;
		}
		else {
			throw GameCrashedException.forFailure("Unknown job in water callback");
		}
	}
}
