package com.torrodex.client.renderer;

import com.torrodex.client.GameCrashedException;
import com.torrodex.client.WurmClientBase;
import com.torrodex.client.debug.Debugs;
import com.torrodex.client.game.TerrainDataBuffer;
import com.torrodex.client.game.World;
import com.torrodex.client.job.JobCompletionCallback;
import com.torrodex.client.job.JobManager;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.backend.BackBuffer;
import com.torrodex.client.renderer.backend.IndexBuffer;
import com.torrodex.client.renderer.backend.Pipeline;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.SkyQueue;
import com.torrodex.client.renderer.backend.Target;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.cave.CaveRender;
import com.torrodex.client.renderer.cave.CaveWallPicker;
import com.torrodex.client.renderer.cell.CellRenderer;
import com.torrodex.client.renderer.effects.CustomParticleEffect;
import com.torrodex.client.renderer.effects.EffectRender;
import com.torrodex.client.renderer.light.DebugMouseLight;
import com.torrodex.client.renderer.mesh.MeshInstanceManager;
import com.torrodex.client.renderer.model.ModelResourceLoader;
import com.torrodex.client.renderer.model.collada.AbstractColladaModelData;
import com.torrodex.client.renderer.model.collada.ColladaAnimationHandler;
import com.torrodex.client.renderer.particles.AlphaParticle;
import com.torrodex.client.renderer.particles.BatchParticleRenderer;
import com.torrodex.client.renderer.particles.Bird;
import com.torrodex.client.renderer.particles.Fish;
import com.torrodex.client.renderer.particles.Particle;
import com.torrodex.client.renderer.particles.ParticleRenderer;
import com.torrodex.client.renderer.shaders.StateUniformManager;
import com.torrodex.client.renderer.shadow.VarianceShadowMap;
import com.torrodex.client.renderer.terrain.TerrainRenderer;
import com.torrodex.client.renderer.terrain.TerrainTexture;
import com.torrodex.client.renderer.terrain.WaterRenderer;
import com.torrodex.client.renderer.terrain.decorator.DecorationRenderer;
import com.torrodex.client.renderer.terrain.decorator.decorators.TileDecorator;
import com.torrodex.client.renderer.terrain.sky.SkyRenderer;
import com.torrodex.client.renderer.terrain.weather.SkyOcclusion;
import com.torrodex.client.renderer.terrain.weather.Weather;
import com.torrodex.client.renderer.terrain.weather.WeatherControls;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.timing.IFloat;
import com.torrodex.client.util.ColorPicker;
import com.torrodex.client.util.GLHelper;
import com.torrodex.math.Quaternion;
import com.torrodex.math.Transform;
import com.torrodex.math.Vector;
import com.torrodex.mesh.Tiles;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.lwjgl.opengl.GLContext;

public final class WorldRender implements JobCompletionCallback {
	
	private static final Logger logger = Logger.getLogger(WorldRender.class.getName());
	
	/** How many tile creature ticks are generated on the client around player. */
	private static final int TILE_TICKS = 8;
	/** Half the box of tile ticks, measured in tiles. */
	private static final int TILE_TICK_RADUS = 24;
	/** The distance in tiles to cast pick rays when being used without binoculars. */
	private static final int MAX_PICK_DISTANCE = 150;
	
	/** The distance in tiles to cast pick rays when being used with binoculars. */
	private static final int ZOOM_PICK_DISTANCE = 1024;

	/** The field of view used when zoomed in (using binoculars). */
	private static final int ZOOMED_FOV = 20;
	/** A constant used to convert degrees to radians. */
	private static final double DEGREES_TO_RADIANS = Math.PI / 180.0D;

	private static final int RENDER_CHUNK_SIZE = 500;
	
	float renderOriginX = 0;
	float renderOriginY = 0;

	/** The world that this renderer is responsible for. */
	private final World world;
	/** The renderer responsible for displaying the dome of the sky. */
	private final SkyRenderer skyRenderer;
	/** The renderer responsible for displaying meshes on the terrain. */
	private final DecorationRenderer grassRenderer;
	/** The VBO for terrain normals at the fine resolution near the camera. */
	private int nearNormalTextureId = -1;
	/** Flagged if the near normal texture should be updated. */
	private boolean nearNormalTextureDirty;
	/** The VBO for terrain normals at the coarse resolution far from the camera. */
	private int distantNormalTextureId = -1;
	/** Flagge if the distant normal texture should be updated. */
	private boolean distantNormalTextureDirty;
	/** Enables the use of a deferred rendering pass. */
	private final boolean useDeferredShading;
	/** The DeferredRender if used to perform deferred lighting operations. */
	private DeferredRenderer deferredRenderer;
	/** The FramePostProcessing if used to perform and manage deferred lighting operations in the world. */
	private FramePostProcessing framePostProcessor;
	
	/** Manages instances of meshes. */
	private final MeshInstanceManager meshInstanceManager;
	
	/** The renderer for water in the world. */
	private final WaterRenderer waterRenderer;

	/** The post-processing renderer for world dead effect, binoculars, screen blur. */
	private final PostProcessRenderer postprocessRenderer;

	/** Particle effect engine. This is responsible for the management and display of particles. */
	private final ParticleRenderer particleRenderer;
	/** Rendering engine for mesh effects. */
	private final EffectRender effectRenderer;
	
	/** Rendering engine for geometry. */
	private final CellRenderer cellRenderer;
	
	/** Renderer used if the player is below ground (in caves). */
	private final CaveRender caveRenderer;
	/** The terrain renderer, responsible for exterior landscape. */
	private final TerrainRenderer terrainRenderer;

	/** The renderer for the pick pass. */
	private final PickRenderer pickRenderer;
	
	private final VarianceShadowMap shadowMapRenderer;

	/** The player position. */
	private float xPlayer;
	private float yPlayer;
	private float hPlayer;
	private float hPlayerBase;
	/** True if the water is visible. */
	private boolean waterVisible;

	/**
	 * The fade for the color when selecting an object. If value is 1 then the color should be used directly. As the
	 * value decreases the color fades.
	 */
	private final IFloat pickFade = new IFloat();
	/** The Mesh picked by the PickRenderer. */
	private PickableUnit pickedItem;
	/** The Mesh picked previously by the PickRenderer. */
	private PickableUnit lastPickedItem;

	private final RenderVector cameraOffset = new RenderVector();

	/** The time this renderer was created. */
	private long createTime;

	/** True if a pick request has been scheduled. */
	private boolean hasPickPending;
	/** The job token for a pick request. */
	private volatile int pickJob = -1;
	private volatile boolean pickDone = false;
	
	Target targetRender;
	Target targetScreen;
	
	/** The Pipeline used to assemble and render the frame. */
	final Pipeline pipelineWorldDeferred;
	final Pipeline pipelineWorldForward;
	final Pipeline pipelineScreen;
	
	/** The projection matrix used for terrain and water rendering. */
	final Matrix projectionMatrixWorld;
	/** The view matrix used for terrain and water rendering. */
	final Matrix viewMatrixWorld;
	/** The view matrix used for terrain, cave and water rendering. This contains the offset translation. */
	final Matrix viewMatrixWorldRender;
	final Queue queueSkyWorld;
	final Queue queueTerrain;
	final Queue queueCave;
	final Queue queueCaveObjects;
	final Queue queueCaveObjectsTransparent;
	final Queue queueCellObjects;
	final Queue queueCellObjectsTransparent;
	final Queue queueCellStructures;
	final Queue queueCellVegetation;
	final Queue queueCellDecoration;
	final Queue queueGrass;
	final Queue queueWater;
	final Queue queueParticles;
	final Queue queueParticlesSolid;
	final Queue queueEffect;
	final Queue queueWeather;
	final Queue queuePlayer;
	final Queue queuePostProcess;
	final Queue queuePick;
	final Queue queueOcclusion;
	final Queue queueItemPlacer;
	final Queue queueDebug;
	final Queue queuePostFrame;
	
	/** The projection matrix used for reflection rendering pass. */
	final Matrix projectionMatrixReflection;
	/** The view matrix used for reflection rendering pass. */
	final Matrix viewMatrixReflection;
	/** The view matrix used for reflection rendering pass. */
	final Matrix viewMatrixReflectionRender;
	
	/** The modelview matrix used for rendering the player model. */
	final Matrix playerModelMatrix;
	
	/** The number of scheduled render jobs not yet completed. */
	final AtomicInteger numJobs = new AtomicInteger(0);
	
	/** The projection matrix used for the pick render pass. */
	final Matrix projectionMatrixPick;
	/** The view matrix used for the pick render pass. */
	final Matrix viewMatrixPick;
	/** The view matrix used for the pick render pass. This contains the offset translation. */
	final Matrix viewMatrixPickRender;
	
	/** Post-process projection matrix */
	final Matrix projectionMatrixPostProcess;
	
	/** Transform used to build the world view matrix. */
	final Transform viewTransformWorld;
	/** Transform used to build the world render view matrix. */
	final Transform viewTransformWorldRender;
	/** Transform used to build the world view matrix. */
	final Transform viewTransformReflect;
	/** Transform used to build the world render view matrix. */
	final Transform viewTransformReflectRender;
	/** Transform used to build the world view matrix. */
	final Transform viewTransformPick;
	/** Transform used to build the world render view matrix. */
	final Transform viewTransformPickRender;
	/** The transform used to pose the player mesh. */
	final Transform playerTransform;
	/** The rotation used to rotate the player mesh. */
	final Quaternion playerModelViewRotate;
	
	private final PickRenderer.CustomPickFillRender customPickFill;
	private final PickRenderer.CustomPickFillDepthRender customPickFillDepth;
	private final PickRenderer.CustomPickOutlineRender customPickOutline;
	final Color skyShadowColor;
	
   	static final boolean cullingCompatible = GLContext.getCapabilities().OpenGL20;

	/** The x position of the mouse in screen coordinates. */
	int xMouse = 0;
	/** The y position of the mouse in screen coordinates. */
	int yMouse = 0;

	/* draw item until dropped for placing (e.g. buildings) */
	private final ItemPlacer itemPlacer;
	private DebugMouseLight debugLight;
	
   	public WorldRender(World world, WurmClientBase progressListener) {
   		this.world = world;
   		waterRenderer = new WaterRenderer(this);
		this.world.setWorldRenderer(this);
		
		useDeferredShading = GLHelper.useDeferredShading();
		
		Debugs.bindAccumulator(Debugs.ACC_RENDER_WORLD_TERRAIN_TEXTURE, Debugs.RENDER_WORLD_TERRAIN_TEXTURE);
		Debugs.bindAccumulator(Debugs.ACC_RENDER_WORLD_TERRAIN_TEXTURE_QUEUE, Debugs.RENDER_WORLD_TERRAIN_TEXTURE_QUEUE);
		Debugs.bindAccumulator(Debugs.ACC_RENDER_WORLD_TERRAIN_TEXTURE_FLUSH, Debugs.RENDER_WORLD_TERRAIN_TEXTURE_FLUSH);
		Debugs.bindAccumulator(Debugs.ACC_RENDER_PICK, Debugs.PICK_WORLD);

		// Register this renderer with the terrain buffers.
		this.world.getNearTerrainBuffer().setWorldRenderer(this);
		this.world.getDistantTerrainBuffer().setWorldRenderer(this);
		
		// Link the sky and weather to the world and make default weather the same in all instances.
		Weather.getInstance().setSky(world.getSky());
		Weather.getInstance().setWeather(0.5F, 0.0F, 0.0F, 0.3F, 0.8F, 20.0F);
		
		// Create sky renderer.
		skyRenderer = new SkyRenderer(world);
		skyRenderer.init();

		ColorPicker.init();
		
		meshInstanceManager = new MeshInstanceManager();
		
		particleRenderer = new BatchParticleRenderer(world);
		
		AlphaParticle.batchRender = particleRenderer instanceof BatchParticleRenderer;
		CustomParticleEffect.batchRender = particleRenderer instanceof BatchParticleRenderer;

		effectRenderer = new EffectRender(world);
		
		caveRenderer = new CaveRender(world);
		terrainRenderer = new TerrainRenderer(world, this, progressListener);
		pickRenderer = new PickRenderer(world, ColorPicker.getPipeline(), this, caveRenderer, skyRenderer);
		grassRenderer = new DecorationRenderer(world);
		world.getNearTerrainBuffer().addListener(grassRenderer);

		cellRenderer = new CellRenderer(world);
		world.setCellRenderer(cellRenderer);
		
		postprocessRenderer = new PostProcessRenderer(world);
		
		targetScreen = new BackBuffer();
		
		if (useDeferredShading) {
			deferredRenderer = new DeferredRenderer(world);
			targetRender = deferredRenderer.createRenderTarget();
			framePostProcessor = new FramePostProcessing(world, deferredRenderer);
		} else {
			targetRender = targetScreen;
		}
		
		// Must have some default pipeline
		pipelineWorldForward = new Pipeline(targetRender);
		if (useDeferredShading) {
			pipelineWorldDeferred = new Pipeline(targetRender);
			pipelineWorldDeferred.setUseModern(true);
		} else {
			pipelineWorldDeferred = pipelineWorldForward;
		}
		pipelineScreen = new Pipeline(targetScreen);
		
		projectionMatrixWorld = new Matrix();
		viewMatrixWorld = new Matrix();
		viewMatrixWorldRender = new Matrix();

		projectionMatrixReflection = new Matrix();
		viewMatrixReflection = new Matrix();
		viewMatrixReflectionRender = new Matrix();
		
		projectionMatrixPick = new Matrix();
		viewMatrixPick = new Matrix();
		viewMatrixPickRender = new Matrix();

		projectionMatrixPostProcess = new Matrix();
		
		viewTransformWorld = new Transform();
		viewTransformWorldRender = new Transform();
		viewTransformReflect = new Transform();
		viewTransformReflectRender = new Transform();
		viewTransformPick = new Transform();
		viewTransformPickRender = new Transform();
		playerTransform = new Transform();
		
		playerModelViewRotate = new Quaternion();
		playerModelViewRotate.fromAngles((float) Math.toRadians(-4.0), 0.0F, 0.0F);
		
		// Create the sky object queue.		
		queueSkyWorld = new SkyQueue(2048);
		pipelineWorldForward.addQueue(20, queueSkyWorld);
		
		// Create the terrain queue.
		queueTerrain = new Queue(512, false);
		pipelineWorldDeferred.addQueue(10, queueTerrain);
		
		// Create the caves queue.
		queueCave = new Queue(2048, false);
		pipelineWorldDeferred.addQueue(15, queueCave);
		queueCaveObjects = new Queue(256, false);
		pipelineWorldDeferred.addQueue(25, queueCaveObjects);

		queueCaveObjectsTransparent = new Queue(256, false);
		pipelineWorldForward.addQueue(44, queueCaveObjectsTransparent);
		
		// Create the cell object, structure, vegetation and decoration queues.
		queueCellObjects = new Queue(2048, true);
		pipelineWorldDeferred.addQueue(31, queueCellObjects);
		queueCellObjectsTransparent = new Queue(2048, true);
		pipelineWorldForward.addQueue(45, queueCellObjectsTransparent);
		
		queueCellStructures = new Queue(8192, true);
		pipelineWorldDeferred.addQueue(30, queueCellStructures);
		queueCellVegetation = new Queue(2048, true);
		pipelineWorldDeferred.addQueue(32, queueCellVegetation);
		queueCellDecoration = new Queue(2048, true);
		pipelineWorldDeferred.addQueue(33, queueCellDecoration);
		
		queueGrass = new Queue(1024, true);
		pipelineWorldDeferred.addQueue(35, queueGrass);
		
		// Create the water queue.
		queueWater = new Queue(32, false);
		pipelineWorldForward.addQueue(40, queueWater);
		
		// Create the particle queues.
		queueParticles = new Queue(8192, false);
		pipelineWorldForward.addQueue(65, queueParticles);
		queueParticlesSolid = new Queue(8192, false);
		pipelineWorldForward.addQueue(37, queueParticlesSolid);
		
		// Create the weather queue.
		queueWeather = new Queue(16, false);
		pipelineWorldForward.addQueue(55, queueWeather);
		
		// Create the effect queue.
		queueEffect = new Queue(2048, false);
		pipelineWorldForward.addQueue(60, queueEffect);

		
		// Create the player queue.
		queuePlayer = new Queue(32, false);
		pipelineWorldDeferred.addQueue(5, queuePlayer);
		
		// Create the debug queue.
		queueDebug = new Queue(1024, true);
		pipelineWorldForward.addQueue(36, queueDebug);

		// Create the pick queue.
		queuePick = new Queue(16, false);
		pipelineWorldForward.addQueue(70, queuePick);

		// Create the occlusion query queue.
		queueOcclusion = new Queue(256, false);
		pipelineWorldForward.addQueue(50, queueOcclusion);
				
		// Create the postprocess queue.
		queuePostProcess = new Queue(32, false);
		pipelineWorldForward.addQueue(75, queuePostProcess);
		
		// Create itemPlacer queue.
		queueItemPlacer = new Queue(32, false);
		pipelineWorldForward.addQueue(45, queueItemPlacer);
		
		pipelineWorldForward.timeDebugMergeAndSort = Debugs.RENDER_WORLD_MERGEANDSORT;
		pipelineWorldForward.timeDebugFlush = Debugs.RENDER_WORLD_FLUSH;
		pipelineWorldDeferred.timeDebugMergeAndSort = Debugs.RENDER_WORLD_MERGEANDSORT;
		pipelineWorldDeferred.timeDebugFlush = Debugs.RENDER_WORLD_FLUSH;

		// Create the queueScreen
		queuePostFrame = new Queue(8, false);
		pipelineScreen.addQueue(75, queuePostFrame);

		createTime = System.currentTimeMillis();

		playerModelMatrix = new Matrix();
		skyShadowColor = new Color();
		
		hasPickPending = false;
		pickJob = -1;

		customPickFill = pickRenderer.new CustomPickFillRender();
		customPickFillDepth = pickRenderer.new CustomPickFillDepthRender();
		customPickOutline = pickRenderer.new CustomPickOutlineRender();
		
		VarianceShadowMap shadowRenderer =
			!Options.useGLSL.disabled() && !Options.useVBO.disabled() && Options.shadowLevel.value() > 0  ?
			new VarianceShadowMap(this) :
			null;
		if (shadowRenderer == null || !shadowRenderer.isSupported()) {
			shadowMapRenderer = null;
			Options.shadowLevel.set(0);
		} else {
			shadowMapRenderer = shadowRenderer;
		}
		
		if (GLHelper.useDeferredShading() || (SkyOcclusion.isAvailable() && Options.prettyWeather.value())) {
			SkyOcclusion.initialize(world);
		}
		
		itemPlacer = new ItemPlacer(world);
		
		preloadAssets(false);
		
		if (Options.USE_DEV_DEBUG) {
			world.getWeather().setIgnoreWeather(true);
			WeatherControls wc = new WeatherControls(world);
			wc.start();
		}
	}

	public void clear() {
		effectRenderer.clear();
	}
	
	/**
	 * Called to progress the clock on this renderer.
	 */
	public void tick() {
		int x = world.getPlayerCurrentTileX();
		int y = world.getPlayerCurrentTileY();

		Debugs.startAccumulator(Debugs.ACC_TICK_RENDERER_GRASS);
		grassRenderer.gameTick();
		Debugs.stopAccumulator(Debugs.ACC_TICK_RENDERER_GRASS);

		Debugs.startAccumulator(Debugs.ACC_TICK_RENDERER_DECORATOR);
		// Perform tile ticking.
		for (int i = 0; i < TILE_TICKS; ++i) {
			// Get a random tile to tick around the player and tick it.
			int xTile = x + (int) (Math.random() * TILE_TICK_RADUS * 2 - TILE_TICK_RADUS);
			int yTile = y + (int) (Math.random() * TILE_TICK_RADUS * 2 - TILE_TICK_RADUS);
			TileDecorator decorator = TileDecorator.getTileDecorators(world, xTile, yTile);
			if (decorator != null) {
				decorator.gameTick();
			}
		}
		Debugs.stopAccumulator(Debugs.ACC_TICK_RENDERER_DECORATOR);

		// See if a bird should appear.
		if (Math.random() < Weather.getInstance().sky.getDayFactor() * 0.005f * world.getSeasonManager().getSeasonProperties().getBirdRate()) {
			// Calculate the size of the bird box and position the bird.
			int birdDistanceRange = 1024;
			int birdHeightRange = 200;
			float xB = x * 4 + (float) (Math.random() - 0.5) * birdDistanceRange;
			float yB = y * 4 + (float) (Math.random() - 0.5) * birdDistanceRange;
			float hB = world.getNearTerrainBuffer().getInterpolatedHeight(xB, yB) + (float) (Math.random() + Math.random() + 0.25) * birdHeightRange;

			// Add the bird.
			addParticle(new Bird(world, world.getLightManager(0), xB, yB, hB));
		}

		// Random, 6% chance to make fish.
		if (Math.random() < 0.06f) {
			// Calculate the size of the fish box and position the fish.
			int fishDistanceRange = 64;
			int fishHeightRange = 4;
			float xB = x * 4 + (float) (Math.random() - 0.5) * fishDistanceRange;
			float yB = y * 4 + (float) (Math.random() - 0.5) * fishDistanceRange;
			float hB = (float) -(Math.random() + Math.random()) * fishHeightRange;

			// Add the fish.
			addParticle(new Fish(world, world.getLightManager(0), xB, yB, hB));
		}

		// Advance the clock on the water renderer.
		waterRenderer.tick();
		skyRenderer.tick();

		// Progress particle effects.
		particleRenderer.tick();
		effectRenderer.tick();
		
		world.getWeather().tick();
		
		if (debugLight != null) {
			debugLight.gameTick();
		}
		
		// Fade the pick color.
		pickFade.setValue(pickFade.getValue() * 0.8f);

		// Update the shader time, wind and player position uniforms.
		long currentMs = System.currentTimeMillis();
		float normCurrentTime = currentMs % 1000 / 1000.0f;
		float bounceTime = Math.abs(currentMs % 2000 / 1000.0f - 1.0f);
		float timeSinceStartup = (currentMs - createTime) / 1000.0f;
		float sinBounceTime = (float) Math.sin(timeSinceStartup);
		StateUniformManager.get().setTime(normCurrentTime, bounceTime, timeSinceStartup, sinBounceTime);
		StateUniformManager.get().setWind(world.getWeather().xWind, 0.0F, world.getWeather().yWind, world.getWeather().windForce);
		StateUniformManager.get().setPlayerPos(getCameraX() - world.getRenderOriginX(), getCameraY(), getCameraZ() - world.getRenderOriginY(), 1.0f);
		
		tickRenderOrigin(x * 4, y * 4);
	}

	/** Updates the dynamic near normal texture. */
	private void updateNearNormalTexture() {
		nearNormalTextureDirty = false;
	}

	/** Updates the dynamic distant normal texture. */
	private void updateDistantNormalTexture() {
		distantNormalTextureDirty = false;
	}

	private void calculateCameraOffset() {
		if ((world.getPlayer().getPlayerBody().getModelWrapper() != null) && (world.getPlayer().getPlayerBody().getModelWrapper().getModelData() != null)
				&& (world.getPlayer().getPlayerBody().getModelWrapper().getModelData() instanceof AbstractColladaModelData)) {
			Vector nullOffset = world.getPlayer().getPlayerBody().getModelWrapper().getModelData().getNullOffset("NullCamera0", new Vector());
			if ((nullOffset.vector[0] != 0.0f) || (nullOffset.vector[1] != 0.0f) || (nullOffset.vector[2] != 0.0f)) {
				cameraOffset.set(nullOffset.vector[0], nullOffset.vector[1], nullOffset.vector[2]);
				cameraOffset.rotateY(-(float) Math.toRadians(world.getPlayer().getPlayerBody().getRot()));
				float cameraHeightOffSet = Math.max(cameraOffset.getY() - world.getPlayer().getCameraHeightOffSet(),
						(0.15f - world.getPlayer().getPos().getH()) - world.getPlayer().getCameraHeightOffSet());
				cameraOffset.setY(cameraHeightOffSet);
			}
		}
	}

	private void getReflectionViewTransform(Transform tform) {
		tform.rotation.fromAngles((float) Math.toRadians(world.getPlayerRotY()), -(float) Math.toRadians(world.getPlayerRotX()), 0.0F);
		tform.rotation.conjugate();
		tform.translation.x = -getCameraX();
		tform.translation.y = getCameraY();
		tform.translation.z = -getCameraZ();
		
		world.getPlayer().getPlayerBody().getMountOffset().addRotatedMountOffset(tform, world.getPlayer().getCarrierCreature(), true, true);
		
		tform.rotation.rotate(tform.translation, tform.translation);
	}

	private void getReflectionViewTransformRender(Transform tform) {
		tform.rotation.fromAngles((float) Math.toRadians(world.getPlayerRotY()), -(float) Math.toRadians(world.getPlayerRotX()), 0.0F);
		tform.rotation.conjugate();
		tform.translation.x = (-getCameraX() + getRenderOriginX());
		tform.translation.y = getCameraY();
		tform.translation.z = (-getCameraZ() + getRenderOriginY());
		
		world.getPlayer().getPlayerBody().getMountOffset().addRotatedMountOffset(tform, world.getPlayer().getCarrierCreature(), true, true);
		
		tform.rotation.rotate(tform.translation, tform.translation);
	}

	private void getWorldViewTransform(Transform tform) {
		tform.rotation.fromAngles(-(float) Math.toRadians(world.getPlayerRotY()), -(float) Math.toRadians(world.getPlayerRotX()), 0.0F);
		tform.rotation.conjugate();
		tform.translation.x = -getCameraX();
		tform.translation.y = -getCameraY();
		tform.translation.z = -getCameraZ();
		
		world.getPlayer().getPlayerBody().getMountOffset().addRotatedMountOffset(tform, world.getPlayer().getCarrierCreature(), true, false);
		
		tform.rotation.rotate(tform.translation, tform.translation);
	}

	private void getWorldViewTransformRender(Transform tform) {
		tform.rotation.fromAngles(-(float) Math.toRadians(world.getPlayerRotY()), -(float) Math.toRadians(world.getPlayerRotX()), 0.0F);
		tform.rotation.conjugate();
		tform.translation.x = (-getCameraX() + getRenderOriginX());
		tform.translation.y = -getCameraY();
		tform.translation.z = (-getCameraZ() + getRenderOriginY());
		
		world.getPlayer().getPlayerBody().getMountOffset().addRotatedMountOffset(tform, world.getPlayer().getCarrierCreature(), true, false);
		
		tform.rotation.rotate(tform.translation, tform.translation);
	}

	/**
	 * Gets the horizontal field of view in degrees.
	 *
	 * @return the horizontal field of view in degrees
	 */
	private float getHorizontalFov() {
		if (world.getPlayer().isUsingBinoculars()) {
			return ZOOMED_FOV;
		}

		float fov = Options.fovHorizontal.value();

		return fov;
	}

	/**
	 * Gets the vertical field of view in degrees.
	 *
	 * @param width
	 *            the width of the screen
	 * @param height
	 *            the height of the screen
	 * @return the vertical field of view in degrees
	 */
	private float getVerticalFov(float width, float height) {
		float fov = getHorizontalFov();
		double vFovRad = 2d * Math.atan(Math.tan(Math.toRadians(fov) / 2d) * (height / width));
		float vFov = (float) Math.ceil(Math.toDegrees(vFovRad));

		return vFov;
	}

	private float getPickDistance(int xMouse, int yMouse, int width, int height) {
		int wantedDistance;
		if (world.getPlayer().isUsingBinoculars()) {
			wantedDistance = ZOOM_PICK_DISTANCE;
		} else {
			wantedDistance = MAX_PICK_DISTANCE;
		}

		int dxNear = Math.abs(width / 2 - xMouse);
		int dyNear = Math.abs(height / 2 - yMouse);
		float xFov = getHorizontalFov();
		float yFov = getVerticalFov(width, height);

		float dxDegrees = xFov * dxNear / width;
		float dyDegrees = yFov * dyNear / height;

		int dxFar = (int) (Math.sin(dxDegrees * DEGREES_TO_RADIANS) * wantedDistance);
		int dyFar = (int) (Math.sin(dyDegrees * DEGREES_TO_RADIANS) * wantedDistance);

		int squareFar = dxFar * dxFar + dyFar * dyFar;
		int squareWantedDist = wantedDistance * wantedDistance;

		int squareNeededDist = squareWantedDist - squareFar;
		float neededDist = (float) Math.sqrt(squareNeededDist);

		return neededDist;
	}

	public boolean useReflections() {
		return GLHelper.useDeferredShading() || (
				Options.useFBO.inCore() &&
					Options.reflections.value() > 0 &&
					!Options.useGLSL.disabled() && Options.waterDetail.value() != 0);
	}
	
	/**
	 * Prepares the renderer for a frame.
	 *
	 * @param width
	 *            the width of the screen in pixels
	 * @param height
	 *            the height of the screen in pixels
	 */
	public void prepareRender(int width, int height) {
		if (world.isRefreshWanted()) {
			refresh();
			world.setWantsRefresh(false);
		}

		xPlayer = world.getPlayerPosX();
		yPlayer = world.getPlayerPosY();
		hPlayerBase = world.getPlayerPosH();
		if (world.getPlayer().getCarrierCreature() != null) {
			
			// Reset player position with world, rather than carrier, position.
			float tickFraction = world.getTickFraction();
			xPlayer += world.getPlayer().getCarrierXPosOffset(tickFraction);
			yPlayer += world.getPlayer().getCarrierYPosOffset(tickFraction);
			if(hPlayerBase < world.getPlayer().getCarrierCreature().getSwimHeightModified()) {
				hPlayerBase = world.getPlayer().getCarrierCreature().getSwimHeightModified();
			}
			hPlayerBase += world.getPlayer().getCarrierHPosOffset(tickFraction);
		
		}
		hPlayer = hPlayerBase + world.getPlayer().getCameraHeightOffSet();
		
		ModelResourceLoader.unload();
		ResourceTextureLoader.unload();

		// Store camera pos offset set by the current model pose.
		calculateCameraOffset();
		
		// Compute the angle at which the player may be seeing water.
		// This is used so the renderer knows ahead of time whether to
		// prepare the reflection rendering before the rendering pass.
		float h = world.getPlayerPosH() + world.getPlayer().getCameraHeightOffSet();
		float maxAngle = (float) Math.toDegrees(Math.atan2(-h, 8000));
		float downFov = getVerticalFov(width, height) / 2.0f;
		float upAngle = -world.getPlayerRotY();
		boolean vis = upAngle - downFov < maxAngle;
		
		if (Options.USE_DEV_DEBUG && vis != waterVisible) {}
		
		waterVisible = vis;
		
		world.getSky().setTime();
		
		// Prepare modelview and projection matrices.
		Debugs.beginDebugTimer(Debugs.RENDER_WORLD_PREPARE);

		float aspect = (float) width / (float) height;
		projectionMatrixWorld.perspectiveProjection(aspect, getVerticalFov(width, height), 0.09f, 8000.0f);
		getWorldViewTransform(viewTransformWorld);
		viewMatrixWorld.fromTransform(viewTransformWorld);
		
		getWorldViewTransformRender(viewTransformWorldRender);
		viewMatrixWorldRender.fromTransform(viewTransformWorldRender);
		
		// Update all frustums for each camera
		Frustum.mainFrustum.updateFrustum(projectionMatrixWorld, viewMatrixWorld);
		computeLayerVisibility(Frustum.mainFrustum);
		
		// Calculate the projection matrix for reflections.
		projectionMatrixReflection.perspectiveProjection(1.0f, 90.0f, 0.2f, 8000.0f);
		getReflectionViewTransform(viewTransformReflect);
		viewMatrixReflection.fromTransform(viewTransformReflect);
		
		getReflectionViewTransformRender(viewTransformReflectRender);
		viewMatrixReflectionRender.fromTransform(viewTransformReflectRender);
		
		Frustum.reflectionFrustum.updateFrustum(projectionMatrixReflection, viewMatrixReflection);
		computeLayerVisibility(Frustum.reflectionFrustum);

		// Create an ortho projection to cover the whole screen and
		// only draw post-processing effects.
		projectionMatrixPostProcess.orthoProjection(0, 1, 0, 1, -1, 1);
		
		queuePostProcess.setProjectionMatrix(projectionMatrixPostProcess);
		queuePostProcess.setViewMatrix(null);
		queuePostFrame.setProjectionMatrix(projectionMatrixPostProcess);
		queuePostFrame.setViewMatrix(null);

		// Obtain the cell object, structure, vegetation, and decoration for the visible region.
		world.prepareLightCaches(Frustum.mainFrustum, Frustum.mainFrustum);
		cellRenderer.prepareRender();
		
		caveRenderer.prepareRender();

		// Prepares the player model for rendering.
		world.getPlayer().getPlayerBody().prepareRender();
		
		if (shadowMapRenderer != null) {
			Vector lightDir = new Vector().set(world.getLightManager(0).getLightDirection());
			Quaternion playerRot = new Quaternion().fromAngles(-(float) Math.toRadians(world.getPlayerRotY()),
					-(float) Math.toRadians(world.getPlayerRotX()), 0.0F);
			Vector viewDir = new Vector(0.0f, 0.0f, -1f);
			playerRot.rotate(viewDir);
			shadowMapRenderer.setDirectionalLight(lightDir.x(), lightDir.y(), lightDir.z());
			shadowMapRenderer.setCameraPosition(getCameraX() - getRenderOriginX(), getCameraY(), getCameraZ() - getRenderOriginY());
			shadowMapRenderer.setCameraViewDirection(viewDir.x(), viewDir.y(), viewDir.z());
			
			StateUniformManager.get().setShadowMap(shadowMapRenderer.getShadowMap());
		}
		
		// Update the terrain textures.
		TerrainTexture.swapBuffers();
		Debugs.endDebugTimer(Debugs.RENDER_WORLD_PREPARE);
	}

	private void computeLayerVisibility(Frustum frustum) {
		frustum.cavesVisible = false;
		frustum.surfaceVisible = false;
		// If the player is below ground then render caves, else render the top of the world.
		if (world.getPlayerLayer() < 0) {
			frustum.cavesVisible = true;
			
			// If on cave entrance, will probably be facing out of a hole so render world.
			frustum.surfaceVisible = false;
			if (playerOnCaveEntrance() || caveRenderer.isTerrainVisible(frustum)) {
				frustum.surfaceVisible = true;
			}
			
			if (frustum.surfaceVisible) {
				frustum.surfaceVisible = (playerOnCaveEntrance() || caveRenderer.isTerrainReallyVisible(frustum));
			}
		} else {
			frustum.surfaceVisible = true;
			
			frustum.cavesVisible = false;
			if (playerOnCaveEntrance() || terrainRenderer.isCavesVisible()) {
				frustum.cavesVisible = true;
			}
			
			if (frustum.cavesVisible) {
				frustum.cavesVisible = caveRenderer.isCaveReallyVisible(frustum);
			}
		}
	}
	
	public boolean playerOnCaveEntrance() {
		// If the player is directly above or on a cave tile then render the top of the world.
		// This handles the case where the player looks out of an entrance from underground.
		int xTile = (int) (xPlayer / 4.0f);
		int yTile = (int) (yPlayer / 4.0f);
		return world.getCaveBuffer().getTileType(xTile, yTile) == Tiles.Tile.TILE_CAVE_EXIT;
	}
	
	private void refresh() {
		terrainRenderer.refresh();

		cellRenderer.setAllDirty();

		caveRenderer.setAllDirty();
	}

	/**
	 * Perform a pick at the given screen coordinates.
	 *
	 * @param xMouse
	 *            the x coordinate of the mouse
	 * @param yMouse
	 *            the y coordinate of the mouse
	 * @param width
	 *            the screen width
	 * @param height
	 *            the screen height
	 */
	public void pick(int xMouse, int yMouse, int width, int height) {
		if (world.getPlayer().isDead()) {
			return;
		}

		// Check if a HUD component was selected first.
		if (world.getHud().pick(xMouse, yMouse, null)) {
			return;
		}
		
		// Select a 4x4 region around the mouse coordinates.
		
		this.xMouse = xMouse;
		this.yMouse = yMouse;

		ColorPicker.getPipeline().setViewport(0, 0, 4, 4);
		
		projectionMatrixPick.perspectiveProjectionPick(xMouse, height - yMouse, 4, 4, 0, 0, width, height,
				getVerticalFov(width, height), 0.1F, getPickDistance(xMouse, yMouse, width, height));
		ColorPicker.getPipeline().clear(true, true, new Color(0.0f, 0.0f, 0.0f, 1.0f), 1.0f);
		
		// Set up the modelview matrix.
		getWorldViewTransform(viewTransformPick);
		getWorldViewTransformRender(viewTransformPickRender);
		viewMatrixPick.fromTransform(viewTransformPick);
		viewMatrixPickRender.fromTransform(viewTransformPickRender);
		
		Frustum.pickFrustum.updateFrustum(projectionMatrixPick, viewMatrixPick);
		computeLayerVisibility(Frustum.pickFrustum);

		Queue queue = ColorPicker.getQueue();
		queue.setFrustum(Frustum.pickFrustum);
		queue.setProjectionMatrix(projectionMatrixPick);
		queue.setViewMatrix(viewMatrixPickRender);
		queue.clear();

		pickDone = false;
		pickJob = JobManager.getInstance().nextToken();
		JobManager.getInstance().schedule(pickJob, pickRenderer, queue, this);
	}
	
	public void finalizePick() {
		if (pickJob < 0) {
			return;
		}
		
		Object debugstoken = Debugs.startAccumulatorThread(Debugs.ACC_RENDER_PICK);
		Debugs.beginDebugTimer(Debugs.PICK_WORLD_SYNC);
		while (!pickDone) {
			JobManager.getInstance().yield();
		}
		pickJob = -1;
		Debugs.endDebugTimer(Debugs.PICK_WORLD_SYNC);
		
		Pipeline pipeline = ColorPicker.getPipeline();
		Queue queue = ColorPicker.getQueue();
		if (queue.getQueueCount() > 0 || pickRenderer.getSkyQueue().getQueueCount() > 0) {
			pipeline.flush();
			hasPickPending = true;
		}
		Debugs.stopAccumulatorThread(Debugs.ACC_RENDER_PICK, debugstoken);
	}
	
	public void analyzePick() {
		lastPickedItem = pickedItem;
		pickedItem = null;
		world.clearCurrentHoveredObject();
		
		if (!hasPickPending) {
			return;
		}
		hasPickPending = false;
				
		// Analyze the pick.
		int hits = ColorPicker.colorAnalyze();
		if (hits > 0) {
			HitNamesData hitNames = new HitNamesData(ColorPicker.getSelectBuffer(), hits);
			List<PickableUnit> potentialPicks = new ArrayList<>();
			while (hitNames.hasNextChunk()) {
				hitNames.nextChunk();

				PickableUnit possiblePick = null;
				int type = hitNames.next();
				if (type == 4) {
					// ignore
				} else if (type == 0) {
					possiblePick = cellRenderer.getPickedObject(hitNames);
				} else if (type == 1) {
					// Create a new tile picker.
					int x = hitNames.next();
					int y = hitNames.next();
					int dir = hitNames.next();
					possiblePick = new TilePicker(world, x, y, dir);
					// Reuse the last picker if its the same tile.
					if (lastPickedItem instanceof TilePicker && ((TilePicker) lastPickedItem).isSame((TilePicker) possiblePick)) {
						possiblePick = lastPickedItem;
					}
				} else if (type == 2) {
					possiblePick = caveRenderer.getPickedWall(hitNames);
					// Reuse the last picker if its the same tile.
					if (lastPickedItem instanceof CaveWallPicker && ((CaveWallPicker) lastPickedItem).isSame((CaveWallPicker) possiblePick)) {
						possiblePick = lastPickedItem;
					}
				} else if (type == 3) {
					int id = hitNames.next();
					possiblePick = skyRenderer.getPickedItem(id);
				} else if (type == 5) {
					int id = hitNames.next();
					if (id == 0) {
						// Take item for, e.g., ItemMeshModifier.PickableUnitMerging
						possiblePick = lastPickedItem;
					} else {
						possiblePick = (PickableUnit) lastPickedItem.getSubPickableUnitList().get(id - 1);
					}
				}

				// If an item was picked.
				if (possiblePick != null) {
					potentialPicks.add(possiblePick);
				}
			}

			// There is a picked object, ignore all other hits.
			if (potentialPicks.size() > 0) {
				int id = 0;
				pickedItem = potentialPicks.get(id);
			}
			
			world.setCurrentHoveredObject(pickedItem);
		}
		itemPlacer.setPickedItem(pickedItem);
		
		// Reset the pick fade effect.
		if (pickedItem != lastPickedItem) {
			pickFade.setValue(1.0f);
		}
	}
	
	/**
	 * Render the world. This is called by the World Renderer pass.
	 *
	 * @param width
	 *            the screen width
	 * @param height
	 *            the screen height
	 */
	public final void render(int width, int height) {
		terrainRenderer.tesselate();
		
		if (shadowMapRenderer != null) {
			shadowMapRenderer.renderShadowMap();
			terrainRenderer.setShadowMap(shadowMapRenderer.getShadowMap());
		}
		
		terrainRenderer.finalizeTesselation();
		
		renderTerrainTextures(width, height);
		renderReflection(width, height);
		renderWorld(width, height);
		
		postRender();
	}
	
	private final void renderWorld(int width, int height) {
		boolean doClear = (world.getPlayer().isDead() || (world.getPlayerLayer() < 0) || Queue.doLines);
		
		pipelineWorldForward.setViewport(0, 0, targetRender.getWidth(), targetRender.getHeight());
		pipelineWorldDeferred.setViewport(0, 0, targetRender.getWidth(), targetRender.getHeight());
		pipelineScreen.setViewport(0, 0, width, height);
		
		pipelineWorldForward.clear(false, false, Color.BLACK, 1.0f);
		pipelineWorldDeferred.clear(false, true, Color.BLACK, 1.0f);
		
		if (world.getPlayer().isDead()) {
			postprocessRenderer.renderDeadEffect(queuePostFrame, 1.0f);
			pipelineWorldForward.flush();
			pipelineScreen.flush();
			return;
		}
		
		queueSkyWorld.setProjectionMatrix(projectionMatrixWorld);
		queueSkyWorld.setPrimaryLightManager(null);
		queueSkyWorld.setViewMatrix(viewMatrixWorldRender).clearTranslation();
		queueSkyWorld.setFrustum(Frustum.mainFrustum);
		queueSkyWorld.setDefaultFog(Weather.getInstance().getFoginess(), Weather.getInstance().getFogColor());
		queueSkyWorld.timeDebug = Debugs.RENDER_WORLD_SKY;
		
		numJobs.incrementAndGet();
		JobManager.getInstance().schedule(skyRenderer, queueSkyWorld, this);
			
		// Do the caves for the terrain being rendered..
		if (Frustum.mainFrustum.cavesVisible) {
			queueCave.setProjectionMatrix(projectionMatrixWorld);
			queueCave.setViewMatrix(viewMatrixWorldRender);
			queueCave.setFrustum(Frustum.mainFrustum);
			queueCave.setPrimaryLightManager(world.getLightManager(-1));
			queueCave.setNoFog();
			queueCave.timeDebug = Debugs.RENDER_WORLD_CAVE;
			numJobs.incrementAndGet();
			JobManager.getInstance().schedule(caveRenderer, queueCave, this);
		}

		// Render the terrain textures near the players feet.
		finalizeTerrainTextures(false);
		finalizeReflectionTexture(false);
		
		// Render grass if the surface is visible.
		if (Frustum.mainFrustum.surfaceVisible) {
			queueGrass.setProjectionMatrix(projectionMatrixWorld);
			queueGrass.setViewMatrix(viewMatrixWorldRender);
			queueGrass.setFrustum(Frustum.mainFrustum);
			queueGrass.setPrimaryLightManager(world.getLightManager(0));
			queueGrass.setDefaultFog(Weather.getInstance().getFoginess(), Weather.getInstance().getFogColor());
			queueGrass.timeDebug = Debugs.RENDER_WORLD_GRASS;
			numJobs.incrementAndGet();
			JobManager.getInstance().schedule(grassRenderer, queueGrass, this);
		}
		
		// Render particles and weather effects.
		queueParticles.setProjectionMatrix(projectionMatrixWorld);
		queueParticles.setViewMatrix(viewMatrixWorldRender);
		queueParticles.setFrustum(Frustum.mainFrustum);
		queueParticles.setDefaultFog(Weather.getInstance().getFoginess(), Weather.getInstance().getFogColor());
		queueParticles.timeDebug = Debugs.RENDER_WORLD_PARTICLES;
				
		queueParticlesSolid.setProjectionMatrix(projectionMatrixWorld);
		queueParticlesSolid.setViewMatrix(viewMatrixWorldRender);
		queueParticlesSolid.setFrustum(Frustum.mainFrustum);
		queueParticlesSolid.setDefaultFog(Weather.getInstance().getFoginess(), Weather.getInstance().getFogColor());
		queueParticlesSolid.timeDebug = Debugs.RENDER_WORLD_PARTICLES;
		
		numJobs.incrementAndGet();
		JobManager.getInstance().schedule(particleRenderer, new Queue[] { queueParticlesSolid, queueParticles }, this);

		// Do this before rendering objects or animations
		ColladaAnimationHandler.getInstance().finalizeAnimations();

		if (Frustum.mainFrustum.surfaceVisible) {
			if (cullingCompatible) {
				queueOcclusion.setProjectionMatrix(projectionMatrixWorld);
				queueOcclusion.setViewMatrix(viewMatrixWorldRender);
				queueOcclusion.setFrustum(Frustum.mainFrustum);
				numJobs.incrementAndGet();
				JobManager.getInstance().schedule(cellRenderer.rendererOcclusion, queueOcclusion, this);

				
			}
			
			// Render objects, structures, vegetation, and decoration
			queueCellObjects.setProjectionMatrix(projectionMatrixWorld);
			queueCellObjects.setViewMatrix(viewMatrixWorldRender);
			queueCellObjects.setFrustum(Frustum.mainFrustum);
			queueCellObjects.setPrimaryLightManager(world.getLightManager(0));
			queueCellObjects.setDefaultFog(Weather.getInstance().getFoginess(), Weather.getInstance().getFogColor());
			queueCellObjects.timeDebug = Debugs.RENDER_WORLD_OBJECTS;
			numJobs.incrementAndGet();
			JobManager.getInstance().schedule(cellRenderer.rendererObjects, queueCellObjects, this);


			queueCellObjectsTransparent.setProjectionMatrix(projectionMatrixWorld);
			queueCellObjectsTransparent.setViewMatrix(viewMatrixWorldRender);
			queueCellObjectsTransparent.setFrustum(Frustum.mainFrustum);
			queueCellObjectsTransparent.setPrimaryLightManager(world.getLightManager(0));
			queueCellObjectsTransparent.setDefaultFog(Weather.getInstance().getFoginess(), Weather.getInstance().getFogColor());
			queueCellObjectsTransparent.timeDebug = Debugs.RENDER_WORLD_OBJECTS_TRANSPARENT;
			numJobs.incrementAndGet();
			JobManager.getInstance().schedule(cellRenderer.rendererObjectsTransparent, queueCellObjectsTransparent, this);

			queueCellStructures.setProjectionMatrix(projectionMatrixWorld);
			queueCellStructures.setViewMatrix(viewMatrixWorldRender);
			queueCellStructures.setFrustum(Frustum.mainFrustum);
			queueCellStructures.setPrimaryLightManager(world.getLightManager(0));
			queueCellStructures.setDefaultFog(Weather.getInstance().getFoginess(), Weather.getInstance().getFogColor());
			queueCellStructures.timeDebug = Debugs.RENDER_WORLD_STRUCTURES;
			numJobs.incrementAndGet();
			JobManager.getInstance().schedule(cellRenderer.rendererStructures, queueCellStructures, this);

			queueCellVegetation.setProjectionMatrix(projectionMatrixWorld);
			queueCellVegetation.setViewMatrix(viewMatrixWorldRender);
			queueCellVegetation.setFrustum(Frustum.mainFrustum);
			queueCellVegetation.setPrimaryLightManager(world.getLightManager(0));
			queueCellVegetation.setDefaultFog(Weather.getInstance().getFoginess(), Weather.getInstance().getFogColor());
			queueCellVegetation.timeDebug = Debugs.RENDER_WORLD_VEGETATION;
			numJobs.incrementAndGet();
			JobManager.getInstance().schedule(cellRenderer.rendererVegetation, queueCellVegetation, this);

			queueCellDecoration.setProjectionMatrix(projectionMatrixWorld);
			queueCellDecoration.setViewMatrix(viewMatrixWorldRender);
			queueCellDecoration.setFrustum(Frustum.mainFrustum);
			queueCellDecoration.setPrimaryLightManager(world.getLightManager(0));
			queueCellDecoration.setDefaultFog(Weather.getInstance().getFoginess(), Weather.getInstance().getFogColor());
			queueCellDecoration.timeDebug = Debugs.RENDER_WORLD_DECORATION;
			numJobs.incrementAndGet();
			JobManager.getInstance().schedule(cellRenderer.rendererDecoration, queueCellDecoration, this);
		}

		if (Frustum.mainFrustum.cavesVisible) {
			// Render caves.
			queueCaveObjects.setProjectionMatrix(projectionMatrixWorld);
			queueCaveObjects.setViewMatrix(viewMatrixWorldRender);
			queueCaveObjects.setFrustum(Frustum.mainFrustum);
			queueCaveObjects.setNoFog();
			queueCaveObjects.setPrimaryLightManager(world.getLightManager(-1));
			queueCaveObjects.timeDebug = Debugs.RENDER_WORLD_CAVE_OBJECTS;
			numJobs.incrementAndGet();
			JobManager.getInstance().schedule(cellRenderer.rendererCave, queueCaveObjects, this);
			

			queueCaveObjectsTransparent.setProjectionMatrix(projectionMatrixWorld);
			queueCaveObjectsTransparent.setViewMatrix(viewMatrixWorldRender);
			queueCaveObjectsTransparent.setFrustum(Frustum.mainFrustum);
			queueCaveObjectsTransparent.setNoFog();
			queueCaveObjectsTransparent.setPrimaryLightManager(world.getLightManager(-1));
			queueCaveObjectsTransparent.timeDebug = Debugs.RENDER_WORLD_CAVE_OBJECTS_TRANSPARENT;
			numJobs.incrementAndGet();
			JobManager.getInstance().schedule(cellRenderer.rendererCaveTransparent, queueCaveObjectsTransparent, this);
		}

		// Render the terrain textures near the players feet.
		finalizeTerrainTextures(false);
		finalizeReflectionTexture(false);
		
		// Render effects used on and off world objects.
		queueEffect.setProjectionMatrix(projectionMatrixWorld);
		queueEffect.setViewMatrix(viewMatrixWorldRender);
		queueEffect.setFrustum(Frustum.mainFrustum);
		queueEffect.setPrimaryLightManager(world.getLightManager(0));
		queueEffect.setDefaultFog(Weather.getInstance().getFoginess(), Weather.getInstance().getFogColor());
		queueEffect.timeDebug = Debugs.RENDER_WORLD_EFFECTS;
		numJobs.incrementAndGet();
		JobManager.getInstance().schedule(effectRenderer, queueEffect, this);
		
		queueWeather.setProjectionMatrix(projectionMatrixWorld);
		queueWeather.setViewMatrix(viewMatrixWorldRender);
		queueWeather.setFrustum(Frustum.mainFrustum);
		queueWeather.setPrimaryLightManager(world.getLightManager(0));
		queueWeather.setDefaultFog(Weather.getInstance().getFoginess(), Weather.getInstance().getFogColor());
		queueWeather.timeDebug = Debugs.RENDER_WORLD_EFFECTS;
		numJobs.incrementAndGet();
		JobManager.getInstance().schedule(getWorld().getWeather(), queueWeather, this);
		
		// Do debug rendering on top of rest of the world
		queueDebug.clear();
		queueDebug.setProjectionMatrix(projectionMatrixWorld);
		queueDebug.setViewMatrix(viewMatrixWorldRender);
		queueDebug.setFrustum(Frustum.mainFrustum);
		if (Options.SHOW_COLLISION_DATA) {
			world.getCollisionManager().renderDebug(queueDebug, width, height);
		}
		
		if (Frustum.mainFrustum.surfaceVisible) {
			// Render the terrain.
			queueTerrain.clear();
			queueTerrain.setProjectionMatrix(projectionMatrixWorld);
			queueTerrain.setViewMatrix(viewMatrixWorldRender);
			queueTerrain.setFrustum(Frustum.mainFrustum);
			queueTerrain.setPrimaryLightManager(world.getLightManager(0));
			queueTerrain.setDefaultFog(Weather.getInstance().getFoginess(), Weather.getInstance().getFogColor());
			queueTerrain.timeDebug = Debugs.RENDER_WORLD_TERRAIN;
			numJobs.incrementAndGet();
			JobManager.getInstance().schedule(terrainRenderer, queueTerrain, this);
		}

		// Get the water renderer ready for rendering.
		waterRenderer.preRender();
		
		queueWater.setProjectionMatrix(projectionMatrixWorld);
		queueWater.setViewMatrix(viewMatrixWorldRender);
		queueWater.setFrustum(Frustum.mainFrustum);
		queueWater.setDefaultFog(Weather.getInstance().getFoginess(), Weather.getInstance().getFogColor());
		queueWater.timeDebug = Debugs.RENDER_WORLD_WATER;
		numJobs.incrementAndGet();
		JobManager.getInstance().schedule(waterRenderer, queueWater, this);

		skyRenderer.generateSkydome();
		
		// Render the player.
		queuePlayer.setProjectionMatrix(projectionMatrixWorld);
		queuePlayer.setViewMatrix(viewMatrixWorldRender);
		queuePlayer.setFrustum(Frustum.mainFrustum);
		queuePlayer.setDefaultFog(Weather.getInstance().getFoginess(), Weather.getInstance().getFogColor());
		renderPlayer(queuePlayer, true);
		
		// Render picked item
		queuePick.setProjectionMatrix(projectionMatrixWorld);
		queuePick.setViewMatrix(viewMatrixWorldRender);
		queuePick.setFrustum(Frustum.mainFrustum);
		queuePick.setNoFog();
		
		queueItemPlacer.setProjectionMatrix(projectionMatrixWorld);
		queueItemPlacer.setViewMatrix(viewMatrixWorldRender);
		queueItemPlacer.setFrustum(Frustum.mainFrustum);
		queueItemPlacer.setNoFog();
		
		renderPickedItem(queuePick);
		
		// Unbind shadow FBO (flip framebuffer)
		if (shadowMapRenderer != null) {
			shadowMapRenderer.finalizeShadowMap();
		}
		if (SkyOcclusion.getInstance() != null) {
			SkyOcclusion.getInstance().render();
		}
		
		if (itemPlacer.isActive()) {
			itemPlacer.renderOffscreen(targetRender.getWidth(), targetRender.getHeight());
		}
		
		VertexBuffer.deleteDeferred();
		IndexBuffer.deleteDeferred();
		
		// Wait for threaded render stage to complete.
		Debugs.beginDebugTimer(Debugs.RENDER_WORLD_WAIT);
		while (numJobs.get() > 0) {
			JobManager.getInstance().yield();
		}
		Debugs.endDebugTimer(Debugs.RENDER_WORLD_WAIT);
		
		// Make any modifications to the terrain textures.
		if (Frustum.mainFrustum.surfaceVisible) {
			finalizeTerrainTextures(true);
			finalizeReflectionTexture(true);
			
			terrainRenderer.patchTerrainPrimitiveTextures(queueTerrain);
		}
		
		if (shadowMapRenderer != null) {
			shadowMapRenderer.blurShadowMap();
		}
		
		preparePostProcess(width, height);
		
		if (useDeferredShading) {
			pipelineWorldDeferred.setTarget(targetRender);
			pipelineWorldDeferred.clear(true, true, Color.BLACK, 1.0f);
			pipelineWorldDeferred.flush();
			deferredRenderer.performLightingPass();
			
			pipelineWorldForward.setTarget(deferredRenderer.getPostLightTarget());
			pipelineWorldForward.clear(false, false, null, 0.0f);
			pipelineWorldForward.flush();
			
			pipelineScreen.setTarget(targetScreen);
			renderPostProcess(width, height);
			pipelineScreen.flush();
		} else {
			pipelineWorldDeferred.setTarget(targetRender);
			pipelineWorldDeferred.flush();
			
			pipelineScreen.setTarget(targetScreen);
			renderPostProcess(width, height);
			pipelineScreen.flush();
		}
	}
	
	public void postRender() {
		// Finalize the terrain and reflection textures.
		finalizeTerrainTextures(true);
		finalizeReflectionTexture(true);

		// Clear the render queues.
		Debugs.beginDebugTimer(Debugs.RENDER_WORLD_CLEANUP);

		queueSkyWorld.clear();
		queueCave.clear();
		queueCaveObjects.clear();
		queueCaveObjectsTransparent.clear();
		queueTerrain.clear();
		queueWater.clear();

		queueCellObjects.clear();
		queueCellObjectsTransparent.clear();
		queueCellStructures.clear();
		queueCellVegetation.clear();
		queueCellDecoration.clear();
		queueGrass.clear();
		queueParticles.clear();
		queueParticlesSolid.clear();
		queueWeather.clear();
		queueEffect.clear();
		queuePlayer.clear();
		queuePick.clear();
		queueItemPlacer.clear();
		queueOcclusion.clear();
		queuePostProcess.clear();
		queuePostFrame.clear();

		Debugs.endDebugTimer(Debugs.RENDER_WORLD_CLEANUP);
	}
	
	public void clearBackBuffer(int width, int height) {
		pipelineWorldForward.setViewport(0, 0, width, height);
		pipelineWorldForward.clear(true, true, Color.BLACK, 1.0f);
		pipelineWorldForward.flush();
		
		if (useDeferredShading) {
			pipelineWorldDeferred.setViewport(0, 0, width, height);
			pipelineWorldDeferred.clear(true, true, Color.BLACK, 1.0f);
			pipelineWorldDeferred.flush();
		}
		
		pipelineScreen.setViewport(0, 0, width, height);
		pipelineScreen.clear(true, true, Color.BLACK, 1.0f);
		pipelineScreen.flush();
	}
			
	/**
	 * Renders the terrain textures. This is called before the main render pass.
	 *
	 * @param width
	 *            the screen width
	 * @param height
	 *            the screen height
	 */
	private final void renderTerrainTextures(int width, int height) {
		// Don't update dynamic terrain textures if terrain isn't going to be rendered
		if (!Frustum.mainFrustum.surfaceVisible && !Frustum.reflectionFrustum.surfaceVisible) {
			return;
		}
		
		int offscreenSize = Options.getTextureSize(Options.offscreenTextureSize);
		if (Options.useFBO.disabled()) {
			int size = offscreenSize;
			while (size > width || size > height) {
				size /= 2;
			}

			if (size == 0) {
				throw GameCrashedException.forFailure("Invalid texture size for " + width + " x " + height);
			}

			offscreenSize = size;
		}
		
		terrainRenderer.renderTerrainTextures(offscreenSize);
	}

	private final void finalizeTerrainTextures(boolean force) {
		terrainRenderer.finalizeTerrainTextures(force);
	}
	
	/**
	 * Renders the reflection based on the current state of the client. This is called before the main render pass.
	 *
	 * @param width
	 *            the screen width
	 * @param height
	 *            the screen height
	 */
	public void renderReflection(int width, int height) {
		if (!useReflections()) {
			return;
		}
		
		if (world.getPlayer().isDead() || !waterVisible) {
			return;
		}
		
		if (waterRenderer.isReflectionOccluded()) {
			return;
		}
		
		int offscreenSize = Options.getTextureSize(Options.offscreenTextureSize);
		if (Options.useFBO.disabled()) {
			int size = offscreenSize;
			while (size > width || size > height) {
				size /= 2;
			}

			if (size == 0) {
				throw GameCrashedException.forFailure("Invalid texture size for " + width + " x " + height);
			}
			offscreenSize = size;
		}
		
		waterRenderer.renderReflectionTexture(offscreenSize, Frustum.mainFrustum, Frustum.reflectionFrustum,
				projectionMatrixReflection, viewMatrixReflectionRender);
	}
	
	private final void finalizeReflectionTexture(boolean force) {
		waterRenderer.finalizeReflectionTexture(force);
	}

	private void preparePostProcess(int width, int height) {
		if (itemPlacer.isActive()) {
			itemPlacer.analyzeOffscreen(xMouse, yMouse);
		}
		
		if (!useDeferredShading) {
			targetRender = targetScreen;
			return;
		}
		
		if (framePostProcessor.setSize(width, height)) {
			deferredRenderer.setSize(width, height);
			targetRender = deferredRenderer.getRenderTarget();
			pipelineScreen.setTarget(targetRender);
		}
	}
	
	/**
	 * Show postprocess effects
	 *
	 * @param width
	 * 			the frame width
	 * 
	 * @param height
	 *            the frame height
	 */
	private void renderPostProcess(int width, int height) {
		if (world.getPlayer().isUsingBinoculars()) {
			targetRender.activate();
			updatePickDistance(width, height);
			targetRender.deactivate();
		}
		
		if (debugLight != null) {
			targetRender.activate();
			debugLight.setPosFromMouse(width, height, xMouse, yMouse);
			targetRender.deactivate();
		}
		
		if (itemPlacer.isActive()) {
			targetRender.activate();
			updatePlacePosition(width, height);
			targetRender.deactivate();
		}
		
		if (useDeferredShading) {
			// Finish the deferred post-processing.
			framePostProcessor.finishPostprocess(queuePostFrame);
		}
		
		// Render the damage effect, up to full strength.
		float damage = (world.getPlayer().getDamage() - 0.5f) * 2.0f;
		if (damage > 0.0f) {
			if (damage > 1.0f) {
				damage = 1.0f;
			}

			float time = world.getSecondsPlayed();
			postprocessRenderer.renderDeadEffect(queuePostFrame, (float) (Math.sin(time / 4.0f) * 0.25 + 0.75) * (damage * damage));
		}
		
		// Render the drumroll effect.
		DrumrollEffectUtils drumrollEffectUtils = DrumrollEffectUtils.getInstance();
		drumrollEffectUtils.renderDrumrollEffect(queuePostFrame, world, width, height);

		// Render the binocular effect if the player zoomed in.
		if (world.getPlayer().isUsingBinoculars()) {
			postprocessRenderer.renderBinocularsEffect(queuePostFrame, width, height);
		}
		
		// Set frame brightness.
		postprocessRenderer.renderBrightness(queuePostFrame);
	}
	
	/**
	 * Sets the distance that the HUD should use to interpolate a pick ray.
	 *
	 * @param screenWidth
	 *            the screen width
	 * @param screenHeight
	 *            the screen height
	 */
	private void updatePickDistance(int screenWidth, int screenHeight) {
		float[] pickPos = GLHelper.screenPosToWorld(screenWidth, screenHeight, screenWidth / 2, screenHeight / 2);
		float xd = pickPos[0] - xPlayer;
		float yd = pickPos[1] - hPlayer;
		float zd = pickPos[2] - yPlayer;

		world.getHud().setPickDistance((float) Math.sqrt(xd * xd + yd * yd + zd * zd));
	}
	
	private void updatePlacePosition(int screenWidth, int screenHeight) {		
		float[] pos = GLHelper.screenPosToWorld(screenWidth, screenHeight, xMouse, yMouse);
		itemPlacer.setPosition(pos[0], pos[1], pos[2]);
	}

	private void renderPickedItem(Queue queue) {
		// Render currently placing Item
		if (itemPlacer.isActive()) {
			renderPlacingItem(queueItemPlacer);
			return;
		}

		if (pickedItem != null && Options.renderPicked.value()) {
			// The color will fade between 3.5 and 8 based on the pick fade..
			float br = pickFade.getValue(world.getTickFraction()) * 4.5f + 3.5f;

			// ..against a maximum alpha of the color's alpha.
			br = br * pickedItem.getOutlineColor().a;

			br = Math.max(br, 3.5f); // Just in case the version's setting for the opacity is too low.
			
			// Render the Mesh again to draw the picked outline.
			RenderState renderStateFill = new RenderState();
			RenderState renderStateFillDepth = new RenderState();
			RenderState renderStateOutline = new RenderState();
			
			Color color = new Color(pickedItem.getOutlineColor());
			color.a = br;
			renderStateFill.alphaval = color.a;
			color.a *= pickedItem.getOutlineColor().a;
			renderStateFill.twosided = false;
			renderStateFill.depthtest = Primitive.TestFunc.ALWAYS;
			renderStateFill.depthwrite = true;
			renderStateFill.customstate = this.customPickFill;
			pickedItem.renderPicked(queue, renderStateFill, color);
			
			color.a = br * 0.25f;
			renderStateOutline.alphaval = color.a;
			color.a *= pickedItem.getOutlineColor().a;
			renderStateOutline.twosided = false;
			renderStateOutline.depthtest = Primitive.TestFunc.LESS;
			renderStateOutline.depthwrite = false;
			renderStateOutline.blendmode = Primitive.BlendMode.ALPHABLEND;
			renderStateOutline.customstate = this.customPickOutline;
			pickedItem.renderPicked(queue, renderStateOutline, color);
			
			// Render for the depth buffer again so things aren't sorted by queue ordering.
			renderStateFillDepth.customstate = this.customPickFillDepth;
			renderStateFillDepth.depthtest = Primitive.TestFunc.ALWAYS;
			pickedItem.renderPicked(queue, renderStateFillDepth, color);
		}
	}
	
	private void renderPlacingItem(Queue queue) {
		itemPlacer.render(queue);
	}

	/**
	 * Render the player at the given height with the given color and render mode. This is used for the main
	 * render call as well as for the shadow.
	 *
	 * @param queue
	 *            the queue to add render objects to
	 * @param h
	 *            the height of the player model
	 * @param color
	 *            the color of the player
	 * @param mode
	 *            the model render mode
	 */
	private void renderPlayerModel(Queue queue, float h, Color color, ModelRenderMode mode) {
		Transform tform = new Transform();
		tform.translation.set(xPlayer - world.getRenderOriginX(), h, yPlayer - world.getRenderOriginY());
		tform.rotation.fromAngles((float) Math.toRadians(-4.0), (float) Math.toRadians(-world.getPlayerRotX() + 180.0f), 0.0F);
		tform.rotation.mult(playerModelViewRotate);

		world.getPlayer().getPlayerBody().getMountOffset().addRotatedMountOffset(tform, world.getPlayer().getCarrierCreature(), false, false);
		
		Matrix modelMatrix = Matrix.createIdentity();
		modelMatrix.fromTransform(tform);
		
		world.getPlayer().getPlayerBody().renderEquipment(queue, modelMatrix, color, mode);
	}

	/**
	 * Render the player on the surface.
	 *
	 * @param queue
	 *            the queue to add render objects to
	 * @param secondaryLights
	 *            true if secondary lights should be queried
	 */
	private void renderPlayer(Queue queue, boolean secondaryLights) {
		// Get the light manager for the players layer.
		int playerLayer = world.getPlayerLayer();
		queue.setPrimaryLightManager(world.getLightManager(playerLayer));
		
		if (secondaryLights) {
			cellRenderer.findCell(xPlayer, yPlayer, playerLayer);
		}

		// Rotate the player as determined by the player.
		renderPlayerModel(queue, hPlayerBase, null, ModelRenderMode.RENDER_NORMAL);

		if (secondaryLights) {
			queue.setSecondaryLightManager(null);
		}
	}
	
	public void renderPlayerShadow(Queue queueObjects) {
		world.getSky().getShadowColor(skyShadowColor);
		renderPlayerModel(queueObjects, hPlayerBase, skyShadowColor, ModelRenderMode.RENDER_SHADOW);
	}

	/**
	 * Called by the TerrainImageBuffer when a tile is updated on the normal map.
	 */
	public void terrainNormalsUpdated(TerrainDataBuffer terrainBuffer) {
		if (terrainBuffer == world.getNearTerrainBuffer()) {
			nearNormalTextureDirty = true;
		} else {
			distantNormalTextureDirty = true;
		}
	}

	/**
	 * Adds particle to the particle renderer.
	 *
	 * @param particle
	 *            the particle
	 */
	public final void addParticle(Particle particle) {
		particleRenderer.addParticle(particle);
	}

	/**
	 * Gets the VBO used for dynamic updates to the near normal map.
	 *
	 * @return the VBO used for dynamic updates to the near normal map
	 */
	public final int getNearNormalTexture() {
		if (nearNormalTextureDirty) {
			updateNearNormalTexture();
		}

		return nearNormalTextureId;
	}

	/**
	 * Gets the VBO used for dynamic updates to the distant normal map.
	 *
	 * @return the VBO used for dynamic updates to the distant normal map
	 */
	public final int getDistantNormalTexture() {
		if (distantNormalTextureDirty) {
			updateDistantNormalTexture();
		}

		return distantNormalTextureId;
	}
	
	public final void preloadAssets(boolean serverTimeReceived) {
		if (serverTimeReceived) {
			for (Tiles.Tile tile : Tiles.Tile.getTiles()) {
				if (tile != null) {
					TerrainTexture.getTileTexture(world, tile);
					if (GLHelper.useNormalMaps()) {
						TerrainTexture.getTileNormalMap(tile);
					}
				}
			}
		}
	}
	
	/**
	 * Gets the world for this renderer.
	 *
	 * @return the world for this renderer
	 */
	public final World getWorld() {
		return world;
	}

	/**
	 * Gets the sky renderer for this renderer.
	 *
	 * @return the sky renderer
	 */
	public final SkyRenderer getSkyRenderer() {
		return skyRenderer;
	}
	
	/**
	 * Gets the terrain renderer used by this instance.
	 *
	 * @return the terrain renderer used by this instance
	 */
	public final TerrainRenderer getTerrainRenderer() {
		return terrainRenderer;
	}

	/**
	 * Gets the cave renderer used by this instance.
	 *
	 * @return the cave renderer used by this instance
	 */
	public final CaveRender getCaveRenderer() {
		return caveRenderer;
	}

	/**
	 * Gets the water renderer used by this instance. This is used by the rendering pass for reflection.
	 *
	 * @return the water renderer used by this instance
	 */
	public final WaterRenderer getWaterRenderer() {
		return waterRenderer;
	}
	
	public final CellRenderer getCellRenderer() {
		return cellRenderer;
	}
	
	public final EffectRender getEffectRenderer() {
		return effectRenderer;
	}
	
	/**
	 * Gets the particle renderer used by this instance.
	 *
	 * @return the particle renderer used by this instance
	 */
	public final ParticleRenderer getParticleRenderer() {
		return particleRenderer;
	}

	/**
	 * Gets the X position of the player used in this renderer.
	 *
	 * @return the X position of the player used in this renderer
	 */
	public final float getPlayerX() {
		return xPlayer;
	}

	/**
	 * Gets the Y position of the player used in this renderer.
	 *
	 * @return the Y position of the player used in this renderer
	 */
	public final float getPlayerY() {
		return yPlayer;
	}

	/**
	 * Gets the height of the player used in this renderer.
	 *
	 * @return the height of the player used in this renderer
	 */
	public final float getPlayerH() {
		return hPlayer;
	}

	/**
	 * Gets the X position of the camera which may be different to the player position because the player can look
	 * around.
	 *
	 * @return the X position of the camera
	 */
	public final float getCameraX() {
		return xPlayer + cameraOffset.getX();
	}

	/**
	 * Gets the Y position of the camera which may be different to the player position because the player can look
	 * around.
	 *
	 * @return the Y position of the camera
	 */
	public final float getCameraY() {
		return hPlayer + cameraOffset.getY();
	}

	/**
	 * Gets the Z position of the camera which may be different to the player position because the player can look
	 * around.
	 *
	 * @return the Z position of the camera
	 */
	public final float getCameraZ() {
		return yPlayer + cameraOffset.getZ();
	}

	/**
	 * Determines whether the water is visible. It may not be visible if the player is inside a cave.
	 *
	 * @return true if the water is visible; otherwise false
	 */
	public final boolean isWaterVisible() {
		return waterVisible;
	}

	/**
	 * Gets the mesh instance manager.
	 *
	 * @return the mesh instance manager
	 */
	public final MeshInstanceManager getMeshInstanceManager() {
		return meshInstanceManager;
	}

	/**
	 * Gets the picked item.
	 *
	 * @return the picked item
	 */
	public final PickableUnit getPickedItem() {
		return pickedItem;
	}
	
	public final Pipeline getPipeline() {
		return pipelineWorldForward;
	}
	
	public final Texture getWorldShadowMap() {
		return shadowMapRenderer != null ? shadowMapRenderer.getShadowMap() : null;
	}
	
	/**
	 * Refreshes all render queues to go after an update to render origin
	 */
	public final void updateRenderOrigin() {
		terrainRenderer.refresh();
		caveRenderer.setAllDirty();
		cellRenderer.refresh();
		grassRenderer.setAllDirty();
		grassRenderer.gameTick();
	}
	
	/**
	 * Sets the render origin and refreshes all render queues if it changed.
	 */
	public final void setRenderOrigin(float x, float y) {
		if (x != renderOriginX || y != renderOriginY) {
			renderOriginX = x;
			renderOriginY = y;
			updateRenderOrigin();
		}
	}
	
	private final void tickRenderOrigin(float x, float y) {
		if (Math.abs(x - renderOriginX) > RENDER_CHUNK_SIZE || Math.abs(y - renderOriginY) > RENDER_CHUNK_SIZE) {
			setRenderOrigin(x, y);
		}
	}
	
	public final float getRenderOriginX() {
		return renderOriginX;
	}
	
	public final float getRenderOriginY() {
		return renderOriginY;
	}

	@Override
	public void onJobComplete(int token) {
		if (token == pickJob) {
			pickDone = true;
		} else {
			numJobs.decrementAndGet();
		}
	}
	
	public void startPlacingItem(long id, String name, String model, byte material, float scale, byte rarity) {
		itemPlacer.startPlacingItem(id, name, model, material, scale, rarity);
	}
	
	public void cancelPlacingItem() {
		itemPlacer.cancelPlacing(false);
	}
	
	public ItemPlacer getItemPlacer() {
		return itemPlacer;
	}
	
	public DebugMouseLight getDebugLight() {
		return debugLight;
	}
	
	public DeferredRenderer getDeferredRenderer() {
		return deferredRenderer;
	}
	
	public void toggleDebugLight() {
		if (debugLight == null) {
			debugLight = new DebugMouseLight(world);
		} else {
			debugLight.setAlive(false);
			debugLight = null;
		}
	}
}
