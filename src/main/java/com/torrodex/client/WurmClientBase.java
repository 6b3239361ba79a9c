/*
 * Starts the game client on a thread of its own, sets up the OpenGL window and checks what the
 * graphics card supports, then shows a startup screen while it loads assets and logs in, and
 * finally runs the per-frame loop until the user quits or the client crashes. runGame performs
 * startup in a fixed order and hands off to runConnectionLoop, which repeats runGameLoop; an
 * IOException from the loop makes it reconnect through performConnection. Static fields hold the
 * single client instance, the profile, resources, sound engine, login strings and the set of GL
 * extensions, and static accessors share these with other classes. launch must run before anything
 * that reaches the client instance, and performShutdown ends the process.
 */
package com.torrodex.client;

import com.torrodex.client.comm.ServerConnectionListenerClass;
import com.torrodex.client.comm.SimpleServerConnectionClass;
import com.torrodex.client.console.WurmConsole;
import com.torrodex.client.debug.Debugs;
import com.torrodex.client.game.World;
import com.torrodex.client.job.JobManager;
import com.torrodex.client.launcherfx.WurmMain;
import com.torrodex.client.options.GLOption;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Material;
import com.torrodex.client.renderer.WorldRender;
import com.torrodex.client.renderer.backend.Backend;
import com.torrodex.client.renderer.backend.IndexBuffer;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.cell.CreatureCellRenderable;
import com.torrodex.client.renderer.gui.HeadsUpDisplay;
import com.torrodex.client.renderer.model.collada.ColladaAnimationHandler;
import com.torrodex.client.renderer.model.collada.ColladaDataLoader;
import com.torrodex.client.renderer.model.wom.WOMDataLoader;
import com.torrodex.client.renderer.shaders.Shader;
import com.torrodex.client.resources.Resources;
import com.torrodex.client.resources.textures.ComputedTextureLoader;
import com.torrodex.client.resources.textures.TextureLoader;
import com.torrodex.client.settings.GlobalData;
import com.torrodex.client.settings.Profile;
import com.torrodex.client.sound.FixedSoundSource;
import com.torrodex.client.sound.SoundEngine;
import com.torrodex.client.startup.splash.StartupRenderer;
import com.torrodex.client.stats.Stats;
import com.torrodex.client.steam.SteamHandler;
import com.torrodex.client.timing.TickManager;
import com.torrodex.client.util.BufferUtil;
import com.torrodex.client.util.Computer;
import com.torrodex.client.util.GLHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.FileImageOutputStream;

import org.lwjgl.LWJGLException;
import org.lwjgl.Sys;
import org.lwjgl.openal.OpenALException;
import org.lwjgl.opengl.ATIMeminfo;
import org.lwjgl.opengl.ContextCapabilities;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GLContext;
import org.lwjgl.opengl.NVXGpuMemoryInfo;
import org.lwjgl.opengl.Pbuffer;

/**
 * The actual game client, started on its own thread by {@link #launch}.
 *
 * The game loop, each iteration:
 *
 *   steam and server updates, loader synchronization
 *   event handling
 *   tick world and renderer for the number of ticks to process
 *   tick animations
 *   sound update
 *   render world and HUD, take a screenshot if requested
 *   remove dead creatures the server no longer wants shown
 *   debug statistics
 */
public final class WurmClientBase implements Runnable {
	/**
	 * Set once by launch and never cleared, so a second launch in the same process always fails.
	 */
	private static Thread gameThread;
	/**
	 * The single client instance created by launch; the static accessors getGameWindow and
	 * performShutdown reach instance state through it.
	 */
	private static WurmClientBase clientObject;
	private final static Logger logger = Logger.getLogger(WurmClientBase.class.getName());

	/**
	 * Passed to TickManager, which uses it as the fixed simulation rate that world and renderer
	 * ticks are counted against.
	 */
	public static final int TICKS_PER_SECOND = 24;

	/**
	 * Player speed above this counts as a moving vehicle when the vehicle sound is chosen in
	 * handleSoundUpdate.
	 */
	private static final float vehicleMovementLimit = 0.1f;
	private static Profile.PlayerProfile profileManager;
	private static Resources resourceManager;
	private static ComputedTextureLoader textureLoader = new ComputedTextureLoader();
	private static String passwrd = "frefre";
	private static String serverpasswrd = "frefre";
	private static String uname = "frefre";
	/**
	 * Passed with the other login strings to the server connection in performFirstConnection.
	 */
	private static boolean isExtraTileData;
	/**
	 * Filled with every token of the GL extension string in firstRender and read by
	 * isExtensionAvailable, so lookups made before firstRender find nothing.
	 */
	private static final Set<String> extensions = new HashSet<>();

	private final LwjglClient gameWindow;

	private TickManager tickManager;
	private static SoundEngine<?> soundEngine;
	private StartupRenderer startupRenderer;
	private WorldRender renderer;
	private WurmEventHandler eventHandler;
	private final World world;
	private final HeadsUpDisplay hud;
	private final WurmConsole console;

	private SimpleServerConnectionClass serverConnection;
	private ServerConnectionListenerClass connectionListener;
	/**
	 * Counts entries into the game loop, including the first, and is printed with iterationCount
	 * when run catches a crash.
	 */
	private int connectionCount;
	/**
	 * Reset to zero for each connection and increased after every frame, so a crash report shows
	 * how far into the current connection the client got.
	 */
	private int iterationCount;
	/**
	 * Focus state seen by the previous tick call; tick compares it with the current state to catch
	 * the moment focus is lost.
	 */
	private boolean hasFocus;

	private static Thread fastClockWorkaround;
	/**
	 * Cleared by performShutdown so the workaround thread's sleep loop ends once that thread is
	 * interrupted.
	 */
	private static boolean runFastClockWorkaroundThread = true;
	private static JobManager jobManager = null;

	/**
	 * Atomic so any thread can mark the window dirty; handleEvents reads it on the game thread,
	 * rebuilds the window and clears it.
	 */
	private static AtomicBoolean windowDirty = new AtomicBoolean(false);

	public static SteamHandler steamHandler;

	/**
	 * Runs on the caller of launch, not on the game thread, so it creates only objects that need
	 * no GL context; the world and HUD are linked both ways here before any rendering happens.
	 */
	WurmClientBase() {
		gameWindow = new LwjglClient();
		world = new World(this);
		console = new WurmConsole(world);
		hud = new HeadsUpDisplay(world, console);
		jobManager = JobManager.getInstance();
		world.setHud(hud);

		// the hud subscribes to the console output stream supplied by WurmMain
		WurmMain.getConsoleOutputStream().addCopy(hud);

		// The Steam handler is static and shared, so later constructions reuse the instance
		// created first.
		if (steamHandler == null){
			steamHandler = new SteamHandler();
		}
	}

	/**
	 * Each startup update also ticks and pumps events through renderStartup, so a dialog or a quit
	 * request is handled even during long blocking startup steps.
	 */
	private final void startupMessage(final String message) {
		startupRenderer.setMessage(message);
		renderStartup();
	}

	private final void nextStartupPhase(final String message) {
		System.out.println("Startup Phase - " + message);
		startupRenderer.nextPhase(message);
		renderStartup();
	}

	/**
	 * Expects a fraction from 0 to 1; performConnection passes i times 0.1 for attempt i and 1
	 * once login succeeds.
	 */
	public final void updateStartupProgress(final float progress) {
		startupRenderer.setProgress(progress);
		renderStartup();
	}

	/**
	 * Returns true straight away when music is off; otherwise the sound engine's fade result
	 * decides.
	 */
	public final boolean fadeOutStartMusic() {
		return !Options.playMusic.value() || soundEngine.fadeOutMusic();
	}

	/**
	 * Ticks without a connection first so the tick manager keeps time and focus loss is noticed
	 * while the startup screen is up.
	 */
	private final void renderStartup() {
		tick(false);
		checkStartupEvents();
		int width = gameWindow.getWidth();
		int height = gameWindow.getHeight();
		startupRenderer.render(width, height);
		gameWindow.update();
		startupRenderer.render(width, height); // rendered twice per startup update
		gameWindow.update();
	}

	/**
	 * This function is used when we are logging in, so that dialogs can show up properly.
	 */
	public final void checkStartupEvents() {
		getEventHandler().handleEvents();

		if (gameWindow.wantsQuit()) {
			performShutdown();
		}
	}

	public final void runGame() {

		// Copied before startup as well as in each frame, so debug calls made during loading see a
		// fixed value.
		Options.debugsEnabledThisFrame = Options.debugsEnabled.value();

		Debugs.bindAccumulator(Debugs.ACC_TICK_WORLD, Debugs.WORLD_TICK);
		Debugs.bindAccumulator(Debugs.ACC_TICK_RENDERER, Debugs.RENDERER_TICK);
		Debugs.bindAccumulator(Debugs.ACC_TICK_RENDERER_GRASS, Debugs.RENDERER_TICK_GRASS);
		Debugs.bindAccumulator(Debugs.ACC_TICK_RENDERER_DECORATOR, Debugs.RENDERER_TICK_DECORATOR);

		// The sound engine is created and set up before anything else so playLoadingMusic further
		// down can play right away.
		soundEngine = SoundEngine.createSoundEngine();
		initSoundEngine();
		world.setSoundEngine(soundEngine);

		Stats.gameLaunches.add(1);
        // The GL context must be current on this thread before firstRender, because every GL query
        // there runs against it.
        gameWindow.makeContextCurrent();
		firstRender();
		GLHelper.initialize();
		if (Options.useFastClockWorkAround.value()) {
			fastClockWorkAround();
		}

		// The tick manager and event handler have to exist before the first nextStartupPhase,
		// since renderStartup calls tick and checkStartupEvents, and both use them.
		tickManager = new TickManager(TICKS_PER_SECOND);
		eventHandler = gameWindow.createEventHandler(world);

		playLoadingMusic(); //play music very early

		startupRenderer = new StartupRenderer(gameWindow.getWidth(), gameWindow.getHeight());
		nextStartupPhase("Initializing..");
		Material.preload();
		// Both model loaders start here and are synced once per frame from preUpdate.
		ColladaDataLoader.getInstance().start();
		WOMDataLoader.getInstance().start();

		nextStartupPhase("Setting up..");
		updateStartupProgress(0.0f);
		hud.init(gameWindow.getWidth(), gameWindow.getHeight());

		nextStartupPhase("Preparing terrain...");
		renderer = new WorldRender(world, this);

		eventHandler.addListener(renderer.getItemPlacer());
		// Blocks until login succeeds; when every attempt fails it throws a GameCrashedException,
		// which run passes to processError.
		performFirstConnection();
		console.executeAutorun();
		// The sound listener can only follow the player once login has filled in the world's
		// player.
		soundEngine.setListener(world.getPlayer().getSoundListener());

		updateStartupProgress(1.0f);
		startupRenderer.freeResources();
		// Cleared so startup-only code such as the performConnection listener is not used during
		// play; a new renderer is made when the client reconnects.
		startupRenderer = null;
		soundEngine.startBuzz();
		// Returns only by throwing something other than IOException, so lastRender runs only if
		// that exception is caught somewhere between here and it.
		runConnectionLoop();
		lastRender();
	}

	/**
	 * Cycles through client connections, attempting to reconnect when the game loop is broken by an IOException.
	 */
	private void runConnectionLoop() {
		// Each outer pass covers one connection; the inner loop is left only when a frame throws
		// an IOException.
		while (true) {
			try {
				// One connected tick before the first frame so the tick manager starts timing from
				// the new connection.
				tick(true);
				connectionCount++;
				iterationCount = 0;
				// Removing before adding keeps the HUD from piling up duplicate listener entries
				// across reconnects.
				getEventHandler().removeListener(hud);
				getEventHandler().addListener(hud);
				while (true) {
					runGameLoop();
					iterationCount++;
				}
			} catch (IOException e) {
				System.out.println("Game loop broken due to exception");
				e.printStackTrace();

				// Reconnect order: the listener is told first, then held input is released, the
				// world cleared, loading music started, and a new startup screen shown while
				// performConnection logs in again.
				connectionListener.reconnect();
				releaseAll();
				clear();
				playLoadingMusic();

				startupRenderer = new StartupRenderer(gameWindow.getWidth(), gameWindow.getHeight());
				nextStartupPhase("Disconnected, trying to reconnect...");

				performConnection();
				startupRenderer.freeResources();
				startupRenderer = null;
			}
		}
	}

	private void preUpdate() throws IOException {

        // Steam callbacks and the server connection are serviced first so each frame's events and
        // ticks see the latest server data.
        steamHandler.update();
		Debugs.beginDebugTimer(Debugs.SERVER_UPDATE_TIME);
		serverUpdate();
		Debugs.endDebugTimer(Debugs.SERVER_UPDATE_TIME);

		Debugs.beginDebugTimer(Debugs.LOADER_SYNC);
		// Pulls finished loader work onto the game thread; the argument 5 is passed as given.
		ColladaDataLoader.getInstance().synch(5);
		WOMDataLoader.getInstance().synch();
		textureLoader.sync();
		Debugs.endDebugTimer(Debugs.LOADER_SYNC);
	}

	private void handleEvents() {
		Debugs.beginDebugTimer(Debugs.HANDLE_EVENTS);

		// During play a window quit request opens a confirmation window instead of shutting down
		// at once.
		if (gameWindow.wantsQuit()) {
			hud.showQuitConfirmationWindow();
		}

		getEventHandler().handleEvents(); // allow gui to update
		hud.checkForOptionUpdates();

		// Handled after events so changes a GUI handler made this frame take effect before
		// rendering.
		if (isWindowDirty()) {
			getGameWindow().updateWindow();
			setWindowDirty(false);
		}

		Debugs.endDebugTimer(Debugs.HANDLE_EVENTS);
	}

	/**
	 * Returns the count as given, so every tick the tick manager reports is processed in
	 * tickFrame.
	 */
	private int clampTicks(final int ticks) {
		return ticks;
	}

	/**
	 * The tick manager decides how many fixed-rate ticks are due; each one advances the world and
	 * then the renderer, and interpolation and animation run once per frame after the loop.
	 */
	private void tickFrame() {

		Debugs.beginDebugTimer(Debugs.CLIENT_TICK);
		tick(true);
		// Read right after tick(true) so the fraction used for interpolation matches the ticks
		// that are about to be processed.
		float alpha = tickManager.getAlpha();
		// Play time is counted in processed ticks, not wall time.
		Stats.playTime.add(tickManager.getToProcess());
		Stats.fps.set(tickManager.getCurrentFps());

		Debugs.endDebugTimer(Debugs.CLIENT_TICK);

		int ticksToProcess = clampTicks(tickManager.getToProcess());

		for (int i = 0; i < ticksToProcess; ++i) {
			Debugs.startAccumulator(Debugs.ACC_TICK_WORLD);
			world.tick();
			Debugs.stopAccumulator(Debugs.ACC_TICK_WORLD);

			Debugs.startAccumulator(Debugs.ACC_TICK_RENDERER);
			renderer.tick();
			Debugs.stopAccumulator(Debugs.ACC_TICK_RENDERER);
		}

		Debugs.setDebugValue(Debugs.TICKS_PROCESSED, ticksToProcess);

		Debugs.beginDebugTimer(Debugs.WORLD_TICK); // note - below ticks are attributed to tick world
		// Gets the interpolation fraction after all whole ticks have run.
		world.setSecondsPlayed(alpha);
		Debugs.endDebugTimer(Debugs.WORLD_TICK);

		Debugs.beginDebugTimer(Debugs.ANIMATION_TIME);
		world.getCellRenderer().tickAnimations();
		ColladaAnimationHandler.getInstance().tickAnimations();
		Debugs.endDebugTimer(Debugs.ANIMATION_TIME);
	}

	/**
	 * Called at the very end of runGameLoop, after rendering and statistics, so animations are
	 * finalized only once the frame has used them.
	 */
	private void postFrame() {
		ColladaAnimationHandler.getInstance().finalizeAnimations();
	}

	private void handleSound() {
		Debugs.beginDebugTimer(Debugs.HANDLE_SOUND);
		// Vehicle and ambient sounds change at most once per elapsed second, while the engine's
		// own tick runs every frame.
		if (tickManager.hasFullSecondElapsed()) {
			handleSoundUpdate();
		}

		// An OpenAL failure is printed and the frame goes on, so a sound problem never breaks the
		// game loop.
		try {
			soundEngine.clientTick(world.getTickFraction());
		} catch (OpenALException e) {
			System.out.println("ERROR: Exception during sound tick.");
			e.printStackTrace();
		}

		Debugs.endDebugTimer(Debugs.HANDLE_SOUND);
	}

	/**
	 * Order within a frame: prepare the world, analyze the previous pick, start the HUD, pick
	 * under the mouse, draw world or clear, end the HUD, present, then finalize the pick.
	 */
	private void renderFrame() {
		int width = gameWindow.getWidth();
		int height = gameWindow.getHeight();
		int xMouse = getXMouse();
		int yMouse = getYMouse();

		// When the mouse is unavailable, world picking is skipped and the HUD is told there is no
		// mouse.
		boolean mouseAvailable = !isMouseUnavailable();

		Backend.beginFrame(); // notify of new frame

		if (!Options.noWorldRender.value()) {
			Debugs.beginDebugTimer(Debugs.RENDER_PREPARE);
			renderer.prepareRender(width, height);
			Debugs.endDebugTimer(Debugs.RENDER_PREPARE);
		}

		Object debugstoken = Debugs.startAccumulatorThread(Debugs.ACC_RENDER_PICK);

		Debugs.beginDebugTimer(Debugs.PICK_WORLD_ANALYZE);
		// Runs before this frame's pick and is timed with a thread accumulator; finalizePick at
		// the end of the frame completes the cycle.
		renderer.analyzePick();
		Debugs.endDebugTimer(Debugs.PICK_WORLD_ANALYZE);

		Debugs.stopAccumulatorThread(Debugs.ACC_RENDER_PICK, debugstoken);

		hud.setSize(width, height);
		hud.beginRender(world.getTickFraction(), mouseAvailable, xMouse, yMouse);

		// Picking needs both a usable mouse and a rendered world.
		if (mouseAvailable && !Options.noWorldRender.value()) {
			renderer.pick(xMouse, yMouse, width, height);
		}


		Debugs.beginDebugTimer(Debugs.RENDER_WORLD);

		if (!Options.noWorldRender.value()) {
			renderer.render(width, height);
		} else {
			// With world rendering off, the back buffer is still cleared so the HUD draws over a
			// blank image.
			renderer.clearBackBuffer(width, height);
		}

		Debugs.endDebugTimer(Debugs.RENDER_WORLD); //profiling end

		hud.endRender();

		Backend.endFrame();
		gameWindow.update();

		// Runs after the window update so pick results are read back once the frame has been
		// presented.
		renderer.finalizePick();
	}

	private void runGameLoop() throws IOException {

		Options.debugsEnabledThisFrame = Options.debugsEnabled.value(); // copy to make sure poll value stays same during frame

		Debugs.startCycle();
		Debugs.beginDebugTimer(Debugs.FRAME_TIME);

		preUpdate();
		handleEvents();
		tickFrame();
		handleSound();

		// A minimized or zero-sized window skips all rendering, including screenshots, but is
		// still updated so the window keeps being serviced.
		if (!(gameWindow.isMinimized()) && gameWindow.getWidth() > 0 && gameWindow.getHeight() > 0) {

			Debugs.beginDebugTimer(Debugs.RENDER_TIME);

			renderFrame();

			Debugs.endDebugTimer(Debugs.RENDER_TIME); //profiling end

			// The screenshot is taken right after this frame's render; a positive series number
			// means one shot of a numbered series, and the -1 values clear the request.
			if (world.isScreenShotRequired()) {
				screenshot(world.getScreenshotSeries() > 0, world.getScreenshotSeries(), world.getScreenshotID());
				world.setScreenShotRequired(false, -1L, -1L);
			}

		} else {
			gameWindow.update();
		}
		// Dead creatures queued by the world are removed from the cell renderer only after
		// rendering, and the list is emptied so none is removed twice.
		if (!world.getRemoveDeadCreatureCellRenderableList().isEmpty()) {
			for (CellRenderable renderable : world.getRemoveDeadCreatureCellRenderableList()) {
				world.getCellRenderer().removeRenderable(renderable, true);
			}
			world.getRemoveDeadCreatureCellRenderableList().clear();
		}

		// Memory and draw statistics are gathered only when debugging was on at the start of this
		// frame.
		if (Options.debugsEnabledThisFrame) {
			Runtime runtime = Runtime.getRuntime();
			Debugs.setDebugValue(Debugs.MEMORY_ALLOCATED, runtime.totalMemory());
			Debugs.setDebugValue(Debugs.MEMORY_FREE, runtime.freeMemory());
			// Used heap is derived as total minus free; for example 512 MiB total with 200 MiB
			// free records 312 MiB.
			Debugs.setDebugValue(Debugs.MEMORY_USED, runtime.totalMemory() - runtime.freeMemory());
			Debugs.setDebugValue(Debugs.MEMORY_MAXIMUM, runtime.maxMemory());

			Debugs.setDebugValue(Debugs.MEMORY_BUFFER_CURRENT, BufferUtil.memoryAllocated);
			Debugs.setDebugValue(Debugs.MEMORY_BUFFER_PEAK, BufferUtil.memoryPeak);
			Debugs.setDebugValue(Debugs.MEMORY_BUFFER_RUNNING, BufferUtil.memoryRunning);

			if (VertexBuffer.useMemoryStat) {
				Debugs.setDebugValue(Debugs.MEMORY_VBO_GPU_CURRENT, VertexBuffer.memoryAllocatedGPU);
				// Per-usage GPU byte counts are read by each VertexBuffer.Usage ordinal, one debug
				// value for each category.
				Debugs.setDebugValue(Debugs.MEMORY_VBO_GPU_CURRENT_CORE, VertexBuffer.memoryAllocatedGPUUsage[VertexBuffer.Usage.CORE.ordinal()]);
				Debugs.setDebugValue(Debugs.MEMORY_VBO_GPU_CURRENT_DEBUG, VertexBuffer.memoryAllocatedGPUUsage[VertexBuffer.Usage.DEBUG.ordinal()]);
				Debugs.setDebugValue(Debugs.MEMORY_VBO_GPU_CURRENT_TERRAIN, VertexBuffer.memoryAllocatedGPUUsage[VertexBuffer.Usage.TERRAIN.ordinal()]);
				Debugs.setDebugValue(Debugs.MEMORY_VBO_GPU_CURRENT_CAVE, VertexBuffer.memoryAllocatedGPUUsage[VertexBuffer.Usage.CAVE.ordinal()]);
				Debugs.setDebugValue(Debugs.MEMORY_VBO_GPU_CURRENT_SKY, VertexBuffer.memoryAllocatedGPUUsage[VertexBuffer.Usage.SKY.ordinal()]);
				Debugs.setDebugValue(Debugs.MEMORY_VBO_GPU_CURRENT_WATER, VertexBuffer.memoryAllocatedGPUUsage[VertexBuffer.Usage.WATER.ordinal()]);
				Debugs.setDebugValue(Debugs.MEMORY_VBO_GPU_CURRENT_VEGETATION, VertexBuffer.memoryAllocatedGPUUsage[VertexBuffer.Usage.VEGETATION.ordinal()]);
				Debugs.setDebugValue(Debugs.MEMORY_VBO_GPU_CURRENT_DECORATION, VertexBuffer.memoryAllocatedGPUUsage[VertexBuffer.Usage.DECORATION.ordinal()]);
				Debugs.setDebugValue(Debugs.MEMORY_VBO_GPU_CURRENT_MODEL, VertexBuffer.memoryAllocatedGPUUsage[VertexBuffer.Usage.MODEL.ordinal()]);
				Debugs.setDebugValue(Debugs.MEMORY_VBO_GPU_CURRENT_STRUCTURE, VertexBuffer.memoryAllocatedGPUUsage[VertexBuffer.Usage.STRUCTURE.ordinal()]);
				Debugs.setDebugValue(Debugs.MEMORY_VBO_GPU_CURRENT_EFFECT, VertexBuffer.memoryAllocatedGPUUsage[VertexBuffer.Usage.EFFECT.ordinal()]);
				Debugs.setDebugValue(Debugs.MEMORY_VBO_GPU_CURRENT_GUI, VertexBuffer.memoryAllocatedGPUUsage[VertexBuffer.Usage.GUI.ordinal()]);
				Debugs.setDebugValue(Debugs.MEMORY_VBO_GPU_CURRENT_PICK, VertexBuffer.memoryAllocatedGPUUsage[VertexBuffer.Usage.PICK.ordinal()]);

				Debugs.setDebugValue(Debugs.MEMORY_VBO_GPU_PEAK, VertexBuffer.memoryPeakGPU);

				Debugs.setDebugValue(Debugs.MEMORY_VBO_SYS_CURRENT, VertexBuffer.memoryAllocatedSystem);
				Debugs.setDebugValue(Debugs.MEMORY_VBO_SYS_PEAK, VertexBuffer.memoryPeakSystem);

				// Modified-byte counters are atomics and are read with get; they are reset below
				// once read.
				Debugs.setDebugValue(Debugs.MEMORY_VBO_SYS_MODIFIED, VertexBuffer.memorySysModified.get());
				Debugs.setDebugValue(Debugs.MEMORY_VBO_SYS_MODIFIED_CORE, VertexBuffer.memorySysModifiedUsage[VertexBuffer.Usage.CORE.ordinal()].get());
				Debugs.setDebugValue(Debugs.MEMORY_VBO_SYS_MODIFIED_DEBUG, VertexBuffer.memorySysModifiedUsage[VertexBuffer.Usage.DEBUG.ordinal()].get());
				Debugs.setDebugValue(Debugs.MEMORY_VBO_SYS_MODIFIED_TERRAIN, VertexBuffer.memorySysModifiedUsage[VertexBuffer.Usage.TERRAIN.ordinal()].get());
				Debugs.setDebugValue(Debugs.MEMORY_VBO_SYS_MODIFIED_CAVE, VertexBuffer.memorySysModifiedUsage[VertexBuffer.Usage.CAVE.ordinal()].get());
				Debugs.setDebugValue(Debugs.MEMORY_VBO_SYS_MODIFIED_SKY, VertexBuffer.memorySysModifiedUsage[VertexBuffer.Usage.SKY.ordinal()].get());
				Debugs.setDebugValue(Debugs.MEMORY_VBO_SYS_MODIFIED_WATER, VertexBuffer.memorySysModifiedUsage[VertexBuffer.Usage.WATER.ordinal()].get());
				Debugs.setDebugValue(Debugs.MEMORY_VBO_SYS_MODIFIED_VEGETATION, VertexBuffer.memorySysModifiedUsage[VertexBuffer.Usage.VEGETATION.ordinal()].get());
				Debugs.setDebugValue(Debugs.MEMORY_VBO_SYS_MODIFIED_DECORATION, VertexBuffer.memorySysModifiedUsage[VertexBuffer.Usage.DECORATION.ordinal()].get());
				Debugs.setDebugValue(Debugs.MEMORY_VBO_SYS_MODIFIED_MODEL, VertexBuffer.memorySysModifiedUsage[VertexBuffer.Usage.MODEL.ordinal()].get());
				Debugs.setDebugValue(Debugs.MEMORY_VBO_SYS_MODIFIED_STRUCTURE, VertexBuffer.memorySysModifiedUsage[VertexBuffer.Usage.STRUCTURE.ordinal()].get());
				Debugs.setDebugValue(Debugs.MEMORY_VBO_SYS_MODIFIED_EFFECT, VertexBuffer.memorySysModifiedUsage[VertexBuffer.Usage.EFFECT.ordinal()].get());
				Debugs.setDebugValue(Debugs.MEMORY_VBO_SYS_MODIFIED_GUI, VertexBuffer.memorySysModifiedUsage[VertexBuffer.Usage.GUI.ordinal()].get());
				Debugs.setDebugValue(Debugs.MEMORY_VBO_SYS_MODIFIED_PICK, VertexBuffer.memorySysModifiedUsage[VertexBuffer.Usage.PICK.ordinal()].get());

				Debugs.setDebugValue(Debugs.MEMORY_VBO_GPU_MODIFIED, VertexBuffer.memoryGPUModified.get());
				Debugs.setDebugValue(Debugs.MEMORY_VBO_GPU_MODIFIED_CORE, VertexBuffer.memoryGPUModifiedUsage[VertexBuffer.Usage.CORE.ordinal()].get());
				Debugs.setDebugValue(Debugs.MEMORY_VBO_GPU_MODIFIED_DEBUG, VertexBuffer.memoryGPUModifiedUsage[VertexBuffer.Usage.DEBUG.ordinal()].get());
				Debugs.setDebugValue(Debugs.MEMORY_VBO_GPU_MODIFIED_TERRAIN, VertexBuffer.memoryGPUModifiedUsage[VertexBuffer.Usage.TERRAIN.ordinal()].get());
				Debugs.setDebugValue(Debugs.MEMORY_VBO_GPU_MODIFIED_CAVE, VertexBuffer.memoryGPUModifiedUsage[VertexBuffer.Usage.CAVE.ordinal()].get());
				Debugs.setDebugValue(Debugs.MEMORY_VBO_GPU_MODIFIED_SKY, VertexBuffer.memoryGPUModifiedUsage[VertexBuffer.Usage.SKY.ordinal()].get());
				Debugs.setDebugValue(Debugs.MEMORY_VBO_GPU_MODIFIED_WATER, VertexBuffer.memoryGPUModifiedUsage[VertexBuffer.Usage.WATER.ordinal()].get());
				Debugs.setDebugValue(Debugs.MEMORY_VBO_GPU_MODIFIED_VEGETATION, VertexBuffer.memoryGPUModifiedUsage[VertexBuffer.Usage.VEGETATION.ordinal()].get());
				Debugs.setDebugValue(Debugs.MEMORY_VBO_GPU_MODIFIED_DECORATION, VertexBuffer.memoryGPUModifiedUsage[VertexBuffer.Usage.DECORATION.ordinal()].get());
				Debugs.setDebugValue(Debugs.MEMORY_VBO_GPU_MODIFIED_MODEL, VertexBuffer.memoryGPUModifiedUsage[VertexBuffer.Usage.MODEL.ordinal()].get());
				Debugs.setDebugValue(Debugs.MEMORY_VBO_GPU_MODIFIED_STRUCTURE, VertexBuffer.memoryGPUModifiedUsage[VertexBuffer.Usage.STRUCTURE.ordinal()].get());
				Debugs.setDebugValue(Debugs.MEMORY_VBO_GPU_MODIFIED_EFFECT, VertexBuffer.memoryGPUModifiedUsage[VertexBuffer.Usage.EFFECT.ordinal()].get());
				Debugs.setDebugValue(Debugs.MEMORY_VBO_GPU_MODIFIED_GUI, VertexBuffer.memoryGPUModifiedUsage[VertexBuffer.Usage.GUI.ordinal()].get());
				Debugs.setDebugValue(Debugs.MEMORY_VBO_GPU_MODIFIED_PICK, VertexBuffer.memoryGPUModifiedUsage[VertexBuffer.Usage.PICK.ordinal()].get());

				// Called after every modified counter has been copied, so the next frame's
				// modified values are counted separately.
				VertexBuffer.resetRunningCounters();
			}

			if (IndexBuffer.useMemoryStat) {
				Debugs.setDebugValue(Debugs.MEMORY_IBO_GPU_CURRENT, IndexBuffer.memoryAllocatedGPU);
				Debugs.setDebugValue(Debugs.MEMORY_IBO_GPU_PEAK, IndexBuffer.memoryPeakGPU);

				Debugs.setDebugValue(Debugs.MEMORY_IBO_SYS_CURRENT, IndexBuffer.memoryAllocatedSystem);
				Debugs.setDebugValue(Debugs.MEMORY_IBO_SYS_PEAK, IndexBuffer.memoryPeakSystem);
			}

			// Copies the backend's total primitive and triangle counts and the entries at fixed
			// indices of its queue arrays into the matching debug values.
			Debugs.setDebugValue(Debugs.PRIMITIVE_COUNT, Backend.primitiveCount);
			Debugs.setDebugValue(Debugs.PRIMITIVE_COUNT_PLAYER, Backend.primitiveCountQueue[5]);
			Debugs.setDebugValue(Debugs.PRIMITIVE_COUNT_TERRAIN, Backend.primitiveCountQueue[10]);
			Debugs.setDebugValue(Debugs.PRIMITIVE_COUNT_CAVE, Backend.primitiveCountQueue[15]);
			Debugs.setDebugValue(Debugs.PRIMITIVE_COUNT_SKY, Backend.primitiveCountQueue[20]);
			Debugs.setDebugValue(Debugs.PRIMITIVE_COUNT_CAVE_OBJECTS, Backend.primitiveCountQueue[25]);
			Debugs.setDebugValue(Debugs.PRIMITIVE_COUNT_STRUCTURES, Backend.primitiveCountQueue[30]);
			Debugs.setDebugValue(Debugs.PRIMITIVE_COUNT_OBJECTS, Backend.primitiveCountQueue[31]);
			Debugs.setDebugValue(Debugs.PRIMITIVE_COUNT_VEGETATION, Backend.primitiveCountQueue[32]);
			Debugs.setDebugValue(Debugs.PRIMITIVE_COUNT_DECORATION, Backend.primitiveCountQueue[33]);
			Debugs.setDebugValue(Debugs.PRIMITIVE_COUNT_GRASS, Backend.primitiveCountQueue[35]);
			Debugs.setDebugValue(Debugs.PRIMITIVE_COUNT_WATER, Backend.primitiveCountQueue[40]);
			Debugs.setDebugValue(Debugs.PRIMITIVE_COUNT_CAVE_TRANSPARENT, Backend.primitiveCountQueue[44]);
			Debugs.setDebugValue(Debugs.PRIMITIVE_COUNT_TRANSPARENT, Backend.primitiveCountQueue[45]);
			Debugs.setDebugValue(Debugs.PRIMITIVE_COUNT_WEATHER, Backend.primitiveCountQueue[55]);
			Debugs.setDebugValue(Debugs.PRIMITIVE_COUNT_EFFECT, Backend.primitiveCountQueue[60]);
			Debugs.setDebugValue(Debugs.PRIMITIVE_COUNT_PARTICLES, Backend.primitiveCountQueue[65]);
			Debugs.setDebugValue(Debugs.PRIMITIVE_COUNT_PICK, Backend.primitiveCountQueue[70]);
			Debugs.setDebugValue(Debugs.PRIMITIVE_COUNT_POSTPROCESS, Backend.primitiveCountQueue[75]);
			Debugs.setDebugValue(Debugs.PRIMITIVE_COUNT_HUD, Backend.primitiveCountQueue[80]);

			Debugs.setDebugValue(Debugs.TRIANGLE_COUNT, Backend.triangleCount);
			Debugs.setDebugValue(Debugs.TRIANGLE_COUNT_PLAYER, Backend.triangleCountQueue[5]);
			Debugs.setDebugValue(Debugs.TRIANGLE_COUNT_TERRAIN, Backend.triangleCountQueue[10]);
			Debugs.setDebugValue(Debugs.TRIANGLE_COUNT_CAVE, Backend.triangleCountQueue[15]);
			Debugs.setDebugValue(Debugs.TRIANGLE_COUNT_SKY, Backend.triangleCountQueue[20]);
			Debugs.setDebugValue(Debugs.TRIANGLE_COUNT_CAVE_OBJECTS, Backend.triangleCountQueue[25]);
			Debugs.setDebugValue(Debugs.TRIANGLE_COUNT_STRUCTURES, Backend.triangleCountQueue[30]);
			Debugs.setDebugValue(Debugs.TRIANGLE_COUNT_OBJECTS, Backend.triangleCountQueue[31]);
			Debugs.setDebugValue(Debugs.TRIANGLE_COUNT_VEGETATION, Backend.triangleCountQueue[32]);
			Debugs.setDebugValue(Debugs.TRIANGLE_COUNT_DECORATION, Backend.triangleCountQueue[33]);
			Debugs.setDebugValue(Debugs.TRIANGLE_COUNT_GRASS, Backend.triangleCountQueue[35]);
			Debugs.setDebugValue(Debugs.TRIANGLE_COUNT_WATER, Backend.triangleCountQueue[40]);
			Debugs.setDebugValue(Debugs.TRIANGLE_COUNT_CAVE_TRANSPARENT, Backend.triangleCountQueue[44]);
			Debugs.setDebugValue(Debugs.TRIANGLE_COUNT_TRANSPARENT, Backend.triangleCountQueue[45]);
			Debugs.setDebugValue(Debugs.TRIANGLE_COUNT_WEATHER, Backend.triangleCountQueue[55]);
			Debugs.setDebugValue(Debugs.TRIANGLE_COUNT_EFFECT, Backend.triangleCountQueue[60]);
			Debugs.setDebugValue(Debugs.TRIANGLE_COUNT_PARTICLES, Backend.triangleCountQueue[65]);
			Debugs.setDebugValue(Debugs.TRIANGLE_COUNT_PICK, Backend.triangleCountQueue[70]);
			Debugs.setDebugValue(Debugs.TRIANGLE_COUNT_POSTPROCESS, Backend.triangleCountQueue[75]);
			Debugs.setDebugValue(Debugs.TRIANGLE_COUNT_HUD, Backend.triangleCountQueue[80]);

		}

		postFrame();

		Debugs.endDebugTimer(Debugs.FRAME_TIME);

		// Ends the debug cycle with the tick count processed this frame.
		Debugs.endCycle(tickManager.getToProcess());
	}

	/**
	 * Starts playing a random music song to be used during the load.
	 */
	private final void playLoadingMusic() {
		String startMusic;
		// The current time modulo 4 picks one of four songs, so the choice looks random; for
		// example a time ending in ...1002 ms gives 2 and the third song.
		final long x = System.currentTimeMillis() % 4;
		if (x == 0)
			startMusic = "sound.music.song.longsummer";
		else if (x == 1)
			startMusic = "sound.music.song.ridge";
		else if (x == 2)
			startMusic = "sound.music.song.shores";
		else
			startMusic = "sound.music.song.inyoureyes";

		// Started with a fixed source at 1, 1, 1; the remaining numbers are passed to playMusic as
		// given.
		soundEngine.playMusic(startMusic, new FixedSoundSource(1.0f, 1.0f, 1.0f), 0.5f, 1f, 1.0f);
	}

	/**
	 * Releases all held keys and buttons when focus has just been lost, so no input stays stuck
	 * down while the window is in the background, then returns what the tick manager reports.
	 */
	public final boolean tick(final boolean connected) {
		boolean hadFocus = hasFocus;
		hasFocus = gameWindow.hasFocus();
		if (hadFocus && !hasFocus) {
			releaseAll();
		}
		return tickManager.tick(connected, hasFocus);
	}

	public final void clear() {
		world.clear();
	}

	public final ServerConnectionListenerClass getConnectionListener() {
		return connectionListener;
	}

	/**
	 * Creates the initial connection to server
	 */
	private final void performFirstConnection() {
		// The listener and connection objects are made only once; performConnection reuses them
		// for every later reconnect.
		nextStartupPhase("Connecting ..");
		connectionListener = new ServerConnectionListenerClass(this, world);
		serverConnection = new SimpleServerConnectionClass(connectionListener);
		serverConnection.setLoginInfo(uname, passwrd, serverpasswrd, isExtraTileData);

		performConnection();
	}

	/**
	 * Connects and logs in to the server, updating the startup window with progress data.
	 * Retries up to NUM_TRIES times, waiting between attempts unless a retry is requested.
	 */
	private final void performConnection() {
		// Up to ten attempts, each advancing the progress bar by a tenth; the loop stops early on
		// success or when an exception is thrown.
		final int NUM_TRIES = 10;
		final float TRY_SIZE = 1f / NUM_TRIES;
		String connectionMessage = null;
		// While connecting, only left clicks reach the startup renderer, where they can request an
		// early retry; every press returns true.
		final WurmEventListener startupListener = new WurmEventListener() {
			@Override
			public void keyPressed(final int keyCode, final char keyChar) { }

			@Override
			public void keyReleased(final int keyCode, final char keyChar) { }

			@Override
			public void keyTyped(final char keyChar) { }

			@Override
			public void mouseDragged(final int xMouse, final int yMouse) { }

			@Override
			public void mouseExited() { }

			@Override
			public void mouseMoved(final int xMouse, final int yMouse) { }

			@Override
			public boolean mousePressed(final int xMouse, final int yMouse, final int button, final int clickCount) {
				if (button == 0) {
					startupRenderer.checkMouseClick(xMouse, yMouse);
				}

				return true;
			}

			@Override
			public void mouseReleased(final int xMouse, final int yMouse, final int button) { }

			@Override
			public void mouseWheeled(final int xMouse, final int yMouse, final int wheelDelta) { }
		};

		getEventHandler().addListener(startupListener);
		// The HUD is hidden while connecting; the finally block below shows it again and removes
		// the listener however this method ends.
		hud.setVisible(false);

		try {
			for (int i = 0; i < NUM_TRIES; ++i) {
				updateStartupProgress(i * TRY_SIZE);

				long retryTime;
				try {
					serverConnection.disconnectAndConnectTo(WurmMain.getServerIp(), WurmMain.getServerPort());

					serverConnection.sendSteamAuthTicket(false);
					int j = 0;
					long time = System.currentTimeMillis();
					String str = "Waiting for Steam authentication...";
					// Waits for Steam authentication, pumping the server connection every 100 ms;
					// after each 10 seconds with no answer the ticket is cancelled and sent again.
					while (serverConnection.isConnecting()) {
						if (System.currentTimeMillis() - time > 10000L) {
							time = System.currentTimeMillis();
							steamHandler.cancelAuthTicket();
							serverConnection.sendSteamAuthTicket(false);
							str = "Retrying Steam authentication...";
						}
						// Shows the message without its last two dots, then with one, then with
						// both: j runs 0 to 29, so j / 10 adds 0, 1 or 2 characters, each for ten
						// 100 ms waits.
						int len = (str.length() - 2);
						// animates the last two dots

						j = (j + 1) % 30;
						startupMessage(str.substring(0, len + (j / 10)));
						try {
							Thread.sleep(100L);
						} catch (InterruptedException e) {
							// ignore
						}

						serverUpdate();
					}

					// A failed Steam check is fatal and no more attempts are made.
					if (!serverConnection.GetSteamAuthenticateSucces()) {
						throw GameCrashedException.forConnectDenied(serverConnection.getSteamAuthenticateFailedMessage());
					}

					serverConnection.login(steamHandler.getSteamIdAsString());
					j = 0;
					str = "Connecting to server...";
					while (serverConnection.isConnecting()) {
						int len = (str.length() - 2);
						j = (j + 1) % 30;
						startupMessage(str.substring(0, len + (j / 10)));
						try {
							Thread.sleep(100L);
						} catch (InterruptedException e) {
							// ignore
						}

						serverUpdate();
					}

					// On success the dev flag from the server is passed to the resources and the
					// method returns, ending the retry loop.
					if (serverConnection.isLoggedIn()) {
						startupMessage(serverConnection.getLoginStatus());
						getResourceManager().setDevMode(serverConnection.isDev());
						System.out.println("Login successful");
						updateStartupProgress(1f);

						return;
					} else {
						// A retry time of -1 or -2 from the server means the login is refused for
						// good and throws at once; any other value is used as seconds to wait.
						retryTime = serverConnection.getRetryIn();

						if (retryTime == -1L) {
							throw GameCrashedException.forConnectDenied(serverConnection.getLoginStatus());
						} else if (retryTime == -2L)  {
							throw GameCrashedException.forConnectDenied(serverConnection.getLoginStatus());
						}

						connectionMessage = "Connection denied: <" + serverConnection.getLoginStatus() + ">";
					}
				} catch (IOException e) {
					// A network error waits 180 seconds before the next attempt.
					retryTime = 180L;
					connectionMessage = "Network error: <" + e.getMessage() + ">";
					e.printStackTrace();
				}

				// A zero or negative wait becomes 300 seconds.
				if (retryTime <= 0L) {
					retryTime = 300L;
				}

				if (!(retryTime > 0L)) {
					break;
				}

				// The retry time is in seconds; for example 180 becomes a deadline 180000 ms from
				// now.
				final long nextRetry = System.currentTimeMillis() + retryTime * 1000L;
				startupRenderer.setIsReconnect(true);

				// The countdown redraws every 100 ms and ends early when the user asks for a retry
				// on the startup screen.
				while ((System.currentTimeMillis() < nextRetry) && !startupRenderer.isRetryRequested()) {
					startupMessage(connectionMessage + " Trying again in " + (nextRetry - System.currentTimeMillis()) / 1000L + " seconds...");

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						// ignore
					}
				}
				startupRenderer.setIsReconnect(false);
			}
		} finally {
			hud.setVisible(true);
			getEventHandler().removeListener(startupListener);
		}

		// Reached only after all ten attempts fail; the last denial or network message goes into
		// the disconnect exception.
		throw GameCrashedException.forDisconnect(connectionMessage);
	}

	/**
	 * Setup the cached sound engine based on option preferences.
	 */
	private final void initSoundEngine() {
		// Each disabled option toggles its sound engine category once, so this expects the engine
		// to start with every category on.
		if (!Options.playAmbients.value()) {
			soundEngine.toggleTimeOfDay();
		}

		if (!Options.playMusic.value()) {
			soundEngine.toggleMusic();
		}

		if (!Options.playBuzz.value()) {
			soundEngine.toggleBuzz();
		}

		if (!Options.playWeather.value()) {
			soundEngine.toggleWeather();
		}

		SoundEngine.playFootsteps = Options.playFootsteps.value();
		// Option values are scaled into fractions: buzz level divided by 100, footsteps and music
		// levels by 10; a music level of 7 becomes 0.7.
		SoundEngine.buzzLevel = Options.buzzLevel.value() / 100.0f;
		SoundEngine.footstepsLevel = Options.footStepsLevel.value() / 10.0f;
		SoundEngine.musicLevel = Options.musicsLevel.value() / 10.0f;
	}

	/**
	 * Workaround for fast running clocks: starts a daemon thread that sleeps for as long as possible until shutdown.
	 */
	private void fastClockWorkAround() {
		System.out.println("Starting workaround for fast running clocks");
		// The thread starts itself in its instance initializer, is a minimum-priority daemon so it
		// never keeps the JVM alive, and only sleeps.
		fastClockWorkaround = new Thread() {
			{
				setName("Wurm-Fast-Clock-Workaround-Thread");
				setPriority(MIN_PRIORITY);
				setDaemon(true);
				start();
			}

			@Override
			public void run() {
				try {
					// Sleeps as long as Thread.sleep allows; an interrupt wakes it only to check
					// the flag again, so it stops only after performShutdown clears the flag and
					// interrupts it.
					while (runFastClockWorkaroundThread) {
						try {
							Thread.sleep(Integer.MAX_VALUE);
						} catch (InterruptedException e) {
							// ignore
						}
					}
				} catch (RuntimeException e) {
					System.err.println("There was an error in the Fast Clock Workaround Thread " + e);
					e.printStackTrace();
				}
				System.err.println("Fast Clock Workaround Thread exited.");
			}
		};
	}

	final void releaseAll() {
		getEventHandler().releaseAll();
	}

	public final int getXMouse() {
		return getEventHandler().getXMouse();
	}

	public final int getYMouse() {
		return getEventHandler().getYMouse();
	}

	public final boolean isMouseUnavailable() {
		return getEventHandler().isMouseUnavailable();
	}

	/**
	 * Initialize OpenGL, set startup state and get support information
	 */
	private final void firstRender() {
		// Must run with the context current; the extension string is tokenized on whitespace into
		// the shared extension set.
		String extensionString = GL11.glGetString(GL11.GL_EXTENSIONS);
		StringTokenizer st = new StringTokenizer(extensionString);

		System.out.println("");
		System.out.println("=== OpenGL information ===");
		try {
			System.out.println("LWJGL version: " + Sys.getVersion());
		} catch (Throwable ex) {
			System.out.println("LWJGL version: UNKNOWN (Error getting version number)");
			ex.printStackTrace();
		}
		System.out.println("Adapter info: " + Display.getAdapter() + " (" + Display.getVersion() + ")");
		System.out.println("OpenGL vendor: " + GL11.glGetString(GL11.GL_VENDOR));
		System.out.println("OpenGL renderer: " + GL11.glGetString(GL11.GL_RENDERER));
		System.out.println("OpenGL version: " + GL11.glGetString(GL11.GL_VERSION));
		// The renderer name GDI Generic stops startup right away with a crash message asking for
		// proper graphics drivers.
		if (GL11.glGetString(GL11.GL_RENDERER).equals("GDI Generic")) {
			throw GameCrashedException.forCrash("You have to install proper " + "graphics drivers for your graphics card. " +
					"Wurm requires support for OpenGL 1.3 or better.");
		}

		System.out.println("OpenGL extensions:");
		while (st.hasMoreTokens()) {
			final String ext = st.nextToken();
			System.out.println("    " + ext);
			extensions.add(ext);
		}

		int rbits = GL11.glGetInteger(GL11.GL_RED_BITS);
		int gbits = GL11.glGetInteger(GL11.GL_GREEN_BITS);
		int bbits = GL11.glGetInteger(GL11.GL_BLUE_BITS);
		int abits = GL11.glGetInteger(GL11.GL_ALPHA_BITS);
		int dbits = GL11.glGetInteger(GL11.GL_DEPTH_BITS);
		int sbits = GL11.glGetInteger(GL11.GL_STENCIL_BITS);

		System.out.println("OpenGL pixel format: " + rbits + ":" + gbits + ":" + bbits + ":" + abits);
		System.out.println("OpenGL depth format: " + dbits + ":" + sbits);
		System.out.println("");

		// Capability checks may change options before Backend.initialize, so the backend starts
		// from the adjusted settings.
		checkSupportLevels();

		Backend.initialize();
	}

	/**
	 * Shutdown of graphics backend
	 */
	private final void lastRender() {
		Backend.shutdown();
	}

	/**
	 * Internal helper function for use in firstRender.
	 *
	 * Checks the OpenGL capabilities of the graphics card, adjusting options to what is supported,
	 * and crashes if a required feature is missing.
	 */
	private void checkSupportLevels() {
		// If automipmap is disabled at this point, enable it so that we can test whether the capability exists.
		if (Options.useAutoMipMaps.disabled()) {
			System.out.println("Automatic mipmaps disabled, enabling to allow capability test.");
			Options.useAutoMipMaps.setInCore();
		}
		if (Options.useDepthClamping.disabled()) {
			System.out.println("Depth clamping disabled, enabling to allow capability test.");
			Options.useDepthClamping.setInCore();
		}

		// A mega texture size of 0 is raised to 2 here; checkSupportCompression then lowers it
		// until the card accepts the texture.
		if(Options.megaTextureSize.value() == 0) {
			System.out.println("Megatextures too small, increasing size.");
			Options.megaTextureSize.set(2);
		}

		ContextCapabilities caps = GLContext.getCapabilities();

		// Each feature is demoted from core to extension when the GL version lacks it, and to
		// disabled when the extension is missing too.
		checkSupportGeneric(Options.useMultiDraw, "multidraw", caps.OpenGL14, caps.GL_EXT_multi_draw_arrays);
		checkSupportGeneric(Options.useGLSL, "GLSL", caps.OpenGL20, caps.GL_ARB_shading_language_100);
		checkSupportGeneric(Options.useFBO, "FBO", caps.OpenGL30, caps.GL_EXT_framebuffer_object);
		checkSupportGeneric(Options.useVBO, "VBO", caps.OpenGL15, caps.GL_ARB_vertex_buffer_object);
		checkSupportGeneric(Options.useOcclusionQueries, "occlusion query", caps.OpenGL15, caps.GL_ARB_occlusion_query);
		checkSupportGeneric(Options.useAutoMipMaps, "automipmaps", caps.OpenGL14, caps.GL_SGIS_generate_mipmap);
		checkSupportGeneric(Options.useNonPowerOfTwo, "NPOT textures", caps.OpenGL20, caps.GL_ARB_texture_non_power_of_two);
		checkSupportGeneric(Options.useDepthClamping, "Depth clamping", caps.OpenGL32, caps.GL_ARB_depth_clamp);
		checkSupportCompression(caps);

		// Missing required features only set this flag, so every missing one is printed before the
		// single crash below.
		boolean crash = false;
		if (!Options.useGLSL.disabled()) {
			try {
				String glslVersion = GL11.glGetString(GL20.GL_SHADING_LANGUAGE_VERSION);
				if (glslVersion != null) {
					System.out.println("GLSL version: " + glslVersion);

					String glVendor = GL11.glGetString(GL11.GL_VENDOR);
					String glRenderer = GL11.glGetString(GL11.GL_RENDERER);
					// The vendor check looks for ATI in either the renderer or vendor string, and
					// only that case has its counts divided by 4.
					boolean isATI = glRenderer.contains("ATI") || glVendor.contains("ATI");

					// ATI counts are divided by 4
					int maxUniformsReported = GL11.glGetInteger(GL20.GL_MAX_VERTEX_UNIFORM_COMPONENTS);
					int maxUniforms = maxUniformsReported;
					if(isATI){
						maxUniforms /= 4;
					}
					System.out.println("GLSL max vertex uniforms: " + maxUniforms + " (" + maxUniformsReported + ")");
					// Each stage needs at least 256 uniforms after scaling; for example a reported
					// 1024 on an ATI card becomes 256 and just passes.
					if (maxUniforms < 256) {
						System.out.println("  -> need at least 256 vectors, disabling GLSL support");
						Options.useGLSL.setDisabled();
					}

					maxUniformsReported = GL11.glGetInteger(GL20.GL_MAX_FRAGMENT_UNIFORM_COMPONENTS);
					maxUniforms = maxUniformsReported;
					if(isATI){
						maxUniforms /= 4;
					}
					System.out.println("GLSL max fragment uniforms: " + maxUniforms + " (" + maxUniformsReported + ")");
					if (maxUniforms < 256) {
						System.out.println("  -> need at least 256 vectors, disabling GLSL support");
						Options.useGLSL.setDisabled();
					} else {
						int maxVaryingsReported = GL11.glGetInteger(GL20.GL_MAX_VARYING_FLOATS);
						int maxVaryings = maxVaryingsReported;
						// Evaluates to 32 varyings reserved before lights are counted.
						int CORE_VARYINGS = 10+4+8+2+8;
						System.out.println("GLSL max varyings: " + maxVaryings + " (" + maxVaryingsReported + ")");
						if (maxVaryings < 60) {
							System.out.println("  -> need at least 60 vectors, disabling GLSL support");
							Options.useGLSL.setDisabled();
						} else {
							// Four varyings per light after the 32 reserved, capped at 8 and at
							// the option; for example 64 varyings give (64 - 32) / 4 = 8 lights,
							// and 60 give 7.
							int maxLights = (maxVaryings - CORE_VARYINGS) / 4; // 4 varyings per light

							if (maxLights > 8) {
								maxLights = 8;
							}

							if (maxLights > Options.maxShaderLights.value()) {
								maxLights = Options.maxShaderLights.value();
							}

							System.out.println("GLSL max lights: " + maxLights + " (" + Options.maxShaderLights.value() + ")");
							Shader.initializeDefines(maxLights);
						}
					}
				} else {
					System.out.println("Null GLSL version, disabling...");
					Options.useGLSL.setDisabled();
				}
			} catch (IllegalStateException e) {
				// A failed GLSL version query disables GLSL instead of stopping startup.
				System.out.println("Error fetching GLSL version, disabling...");
				Options.useGLSL.setDisabled();
			}
		}

		int vboRamSize = 0;
		try {
			// Both vendor memory queries are tried, each halved, and the larger kept; a query the
			// driver rejects is either ignored through the catch or leaves a GL error that is
			// cleared below.
			int vboRamSizeNV = GL11.glGetInteger(NVXGpuMemoryInfo.GL_GPU_MEMORY_INFO_TOTAL_AVAILABLE_MEMORY_NVX) / 2;
			int vboRamSizeATI = GL11.glGetInteger(ATIMeminfo.GL_VBO_FREE_MEMORY_ATI) / 2;

			vboRamSize = vboRamSizeNV;
			if (vboRamSizeATI > vboRamSizeNV) {
				vboRamSize = vboRamSizeATI;
			}

			// ignore low reported values
			if (vboRamSize > 1024 * 4) {
				VertexBuffer.memoryLimit = vboRamSize * 1024L;
			}
		} catch (Exception e) {
			// ignore
		}
		GL11.glGetError(); // clear error flag set if the memory queries are not supported

		System.out.println("Vertex/index buffer memory limit: " + (VertexBuffer.memoryLimit / 1048576L) + "MiB");
		try {
			// Multitexturing is tested by selecting texture unit 0; an IllegalStateException marks
			// it as missing.
			GL13.glActiveTexture(GL13.GL_TEXTURE0);
		} catch (IllegalStateException e) {
			System.out.println("MISSING SUPPORT: Multitexture");
			crash = true;
		}

		// Still disabled after the automipmap check means neither core nor extension support was
		// found, which is fatal.
		if (Options.useAutoMipMaps.disabled()) {
			System.out.println("MISSING SUPPORT: Automatic mipmaps");
			crash = true;
		}

		if ((Pbuffer.getCapabilities() & Pbuffer.PBUFFER_SUPPORTED) == 0) {
			System.out.println("MISSING SUPPORT: Pbuffers");
			crash = true;
		}

		if (crash) {
			throw GameCrashedException.forCrash("Your graphics card does not support all the required OpenGL features. " +
					"You will have to upgrade your graphics drivers or the card itself to play.");
		}

		// Called only once the card has passed every required check.
		Debugs.initOptionalDebugs();
	}

	/**
	 * Demotion goes one level at a time: core without core support drops to extension, and
	 * extension without extension support drops to disabled, so an option with neither ends up
	 * disabled in a single call.
	 */
	private void checkSupportGeneric(final GLOption option, final String name, final boolean coreSupported, final boolean extSupported) {
		if (option.inCore() && !coreSupported) {
			System.out.println("Core " + name + " not available.");
			option.setInExtension();
		}

		if (option.inExtension() && !extSupported) {
			System.out.println("Extension " + name + " not available.");
			option.setDisabled();
		}
	}

	/**
	 * Turns off each compression option whose extension is missing, then finds the largest mega
	 * texture size the card accepts.
	 */
	private final void checkSupportCompression(final ContextCapabilities caps) {
		if (Options.useCompressedTexture.value() && !caps.GL_ARB_texture_compression) {
			Options.useCompressedTexture.set(false);
			System.out.println("Disabling compressed textures due to missing extension.");
		}

		if (Options.useCompressedTextureS3TC.value() && !caps.GL_EXT_texture_compression_s3tc) {
			Options.useCompressedTextureS3TC.set(false);
			System.out.println("Disabling S3TC compression due to missing extension.");
		}

		int maxSize = GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE);
		// Steps the size option down by one until its texture size is within GL_MAX_TEXTURE_SIZE
		// and a proxy texture of that size succeeds, or until the option reaches 0.
		while (Options.megaTextureSize.value() > 0) {
			int size = Options.getTextureSize(Options.megaTextureSize);
			if (size <= maxSize && TextureLoader.initProxyTexture(size)) {
				break;
			}

			System.out.println(size + "x" + size + " textures not supported, downscaling.");
			Options.megaTextureSize.set(Options.megaTextureSize.value() - 1);
		}
	}

	/**
	 * updates the sound engine with the new sounds to play.
	 */
	private final void handleSoundUpdate() {
		// Runs only when a full second has passed; the vehicle sound depends on whether the player
		// commands a boat, whether they are on the surface or in a cave, and whether speed is over
		// the movement limit.
		final CreatureCellRenderable carrier = world.getPlayer().getCarrierCreature();
		if ((carrier != null) && world.getPlayer().isCommandingBoat()) {
			// Before embarking, the sound is checked only once the carrier model has loaded with
			// bounds, and its Y size goes to the engine.
			if (!soundEngine.embarked) {
				boolean inWater = false;
				if (world.getPlayer().getPlayerBody().getLayer() >= 0) {
					inWater = world.getNearTerrainBuffer().isInWater();
				} else {
					inWater = world.getCaveBuffer().isInWater();
				}
				if (carrier.isLoaded() && (carrier.getModelWrapper().getBounds() != null)) {
					soundEngine.checkVehicleSound(inWater, carrier.getModelWrapper().getBounds().getSizeY(), world.getPlayer().getSpeed() > vehicleMovementLimit);
				}
			} else if ((carrier.getModelWrapper() != null) && carrier.isLoaded() && ((world.getPlayer().getSpeed() > vehicleMovementLimit) != (soundEngine.movingVehicle))) {
				boolean inWater = false;
				if (world.getPlayer().getPlayerBody().getLayer() >= 0) {
					inWater = world.getNearTerrainBuffer().isInWater();
				} else {
					inWater = world.getCaveBuffer().isInWater();
				}
				soundEngine.checkVehicleSound(inWater, carrier.getModelWrapper().getBounds().getSizeY(), world.getPlayer().getSpeed() > vehicleMovementLimit);
			}
		} else if (soundEngine.embarked) {
			soundEngine.stopPersonalSounds();
			soundEngine.embarked = false;
			soundEngine.movingVehicle = false;
		}

		// Ambient sounds follow the center of the player's cell, but only after the player's own
		// body has been added to the world.
		if (world.isOwnBodyAdded()) {
			soundEngine.updateAmbients(world.getPlayer().getPlayerBody().getCell().getXCenter(), world.getPlayer().getPlayerBody().getCell().getYCenter());
		}
	}

	/**
	 * Reads the back buffer and saves it as a screenshot in the profile's screenshot location.
	 * @param isScreenhotTimelapse
	 * @param series
	 * @param id
	 */
	public final void screenshot(final boolean isScreenhotTimelapse, final long series, final long id) {
		int width = gameWindow.getWidth();
		int height = gameWindow.getHeight();
		try {
			// Waits for all queued GL work to finish before reading the back buffer.
			GL11.glFlush();
			GL11.glFinish();
			GL11.glFlush();
			GL11.glFinish();

			// Three floats per pixel, so a 1920 by 1080 window reads 6220800 floats; the native
			// buffer is freed as soon as its data is copied into this array.
			float[] lData = new float[width * height * 3];
			GL11.glReadBuffer(GL11.GL_BACK);
			GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
			GL11.glRasterPos2f(0.0F, 0.0F);
			FloatBuffer lScreenshotBuffer = BufferUtil.newFloatBuffer(width * height * 3);
			lScreenshotBuffer.rewind();
			GL11.glReadPixels(0, 0, width, height, GL11.GL_RGB, GL11.GL_FLOAT, lScreenshotBuffer);
			lScreenshotBuffer.rewind();
			lScreenshotBuffer.limit(width * height * 3);
			lScreenshotBuffer.get(lData);
			BufferUtil.deallocate(lScreenshotBuffer);

			BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			float[] flippedPixels = new float[width * height * 3];
			// OpenGL returns rows bottom first while the image raster is top first, so row y moves
			// to row height - y - 1 and each channel goes from 0..1 to 0..255; with height 600,
			// row 0 becomes row 599.
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int i = 0;
					flippedPixels[((x + (height - y - 1) * width) * 3) + i] = lData[((x + y * width) * 3) + i++] * 0xFF;
					flippedPixels[((x + (height - y - 1) * width) * 3) + i] = lData[((x + y * width) * 3) + i++] * 0xFF;
					flippedPixels[((x + (height - y - 1) * width) * 3) + i] = lData[((x + y * width) * 3) + i++] * 0xFF;
				}
			}

			bi.getRaster().setPixels(0, 0, width, height, flippedPixels);

			String fileFormat = Options.getScreenshotFileFomat();
			Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName(fileFormat);
			// With no writer for the configured format, nothing is saved and no message is
			// printed.
			if (it.hasNext()) {
				File screenshotFile = null;
				// Numbered series shots use the profile's incremental file name from series and
				// id; other shots get a new screenshot file.
				if (isScreenhotTimelapse) {
					screenshotFile = profileManager.getScreenshotFileIncremental(series, id);
				} else {
					screenshotFile = profileManager.getScreenshotFile();
				}
				ImageWriter writer = it.next();

				FileImageOutputStream ios = new FileImageOutputStream(screenshotFile);
				try {
				writer.setOutput(ios);

				IIOImage image;
				// JPEG is written at quality 0.89 with optimized Huffman tables, and the first
				// component's sampling factors are set to 1 so colour is not subsampled.
				if ("jpg".equals(fileFormat)) {
					JPEGImageWriteParam wp = (JPEGImageWriteParam) writer.getDefaultWriteParam();
					wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
					wp.setCompressionQuality(0.89f);
					wp.setOptimizeHuffmanTables(true);

					IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(bi), wp);
					IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(meta.getNativeMetadataFormatName());
					IIOMetadataNode sof = (IIOMetadataNode) root.getElementsByTagName("sof").item(0);
					IIOMetadataNode spec = (IIOMetadataNode) sof.getElementsByTagName("componentSpec").item(0);
					spec.setAttribute("HsamplingFactor", "1");
					spec.setAttribute("VsamplingFactor", "1");
					meta.setFromTree(meta.getNativeMetadataFormatName(), root);

					image = new IIOImage(bi, null, meta);
					writer.write(null, image, wp);
				} else {
					image = new IIOImage(bi, null, null);
					writer.write(null, image, null);
				}

				} finally {
					// The writer and file stream are released even when writing fails; any
					// exception in the whole method is only printed, so a failed screenshot never
					// stops the frame.
					writer.dispose();
					ios.close();
				}

				System.out.println("Saved screenshot to " + Computer.filterUsername(screenshotFile.toString()) + '.');
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final void serverUpdate() throws IOException {
		long startTime = 0;

		// The update is timed only when developer debugging and FINER logging are both on.
		if (Options.USE_DEV_DEBUG && logger.isLoggable(Level.FINER)) {
			startTime = System.nanoTime();
		}

		serverConnection.update();

		if (Options.USE_DEV_DEBUG && logger.isLoggable(Level.FINER)){
			// Nanoseconds divided by 1000 give microseconds; calls over 5000 microseconds, that is
			// 5 ms, are logged.
			long lElapsedTime = (System.nanoTime() - startTime)/1000;
			if (lElapsedTime > 5000){
				logger.finer("Using " + Thread.currentThread().getName() + " to call serverConnection.update() took " + lElapsedTime + " usecs");
			}
		}
	}

	public WurmConsole getConsole() {
		return console;
	}

	/**
	 * Exposes a public/static way to access the console log.
	 * @return String contents - the console log
	 */
	public static String getLogContents(){
		return WurmMain.getLogContents();
	}

	/**
	 * Must be called once per process; it stores the profile and resources, logs all option
	 * values, builds the client on the calling thread and starts run on a new thread.
	 */
	public static void launch(Profile.PlayerProfile playerProfile, Resources resources, final boolean shouldSubmitData) {
		if (gameThread != null) {
			throw GameCrashedException.forFailure("Game thread already running");
		}

		profileManager = playerProfile;
		resourceManager = resources;

		// must be done after we set the profileManager
		WurmMain.logToFile(profileManager.getConsoleLog());

		System.out.println();
		System.out.println("=== Wurm options ===");
		Options.dumpOptionValues();
		System.out.println();
		final String threadName = "Wurm " + " main thread";
		clientObject = new WurmClientBase();

		gameThread = new Thread(clientObject, threadName);
		if (logger.isLoggable(Level.CONFIG)) {
			logger.config("Going to run Wurm Game Client Thread at Priority: " + gameThread.getPriority());
		}
		gameThread.start();
	}

	@Override
	public final void run() {
		try {
			gameWindow.initWindow();
			runGame();

			System.out.println("Quitting wurm cleanly");
			// Ends the process through System.exit, so a normal return from runGame never gets
			// past this point.
			performShutdown();
		} catch (Throwable e) {
			System.out.println("Execution aborted at connection " + connectionCount + ", iteration " + iterationCount);
			System.out.println("Run time " + Stats.playTime.getCurrent() + ", local time " + new Date());
			gameWindow.destroyWindow();
			steamHandler.shutdownSteam();

			processError(e, "while playing", serverConnection);
		}
	}

	/**
	 * Both calls go to the tick manager and need runGame to have created it first.
	 */
	public final void setExpectedTicks(final int expectedTicks) {
		tickManager.setExpectedTicks(expectedTicks);
	}

	public final void clearExpectedTicks() {
		tickManager.clearExpectedTicks();
	}

	/**
	 * Exact string match against the tokens collected in firstRender.
	 */
	public final static boolean isExtensionAvailable(final String aExtensionToFind) {
		return extensions.contains(aExtensionToFind);
	}

	public final static void setExtraTileData(boolean extraTileData) {
		isExtraTileData = extraTileData;
	}

	public final static String getPassword() {
		return passwrd;
	}

	public final static void setPassword(final String aPassword) {
		passwrd = aPassword;
	}

	public final static void setServerPassword(String serverPassword) {
		serverpasswrd = serverPassword;
	}

	public final static Profile.PlayerProfile getProfileManager() {
		return profileManager;
	}

	public static Resources getResourceManager() {
		// Without resources from launch, a default is built from the pack directory with three
		// named packs to check, and it is reused on later calls.
		if (resourceManager == null) {
			List<String> checkedPackNames = new ArrayList<>();

			checkedPackNames.add("sound.jar");
			checkedPackNames.add("pmk.jar");
			checkedPackNames.add("graphics.jar");

			resourceManager = new Resources(GlobalData.getPackDirectory(), checkedPackNames);
		}

		return resourceManager;
	}

	public static ComputedTextureLoader getTextureLoader() {
		return textureLoader;
	}

	public final static String getUsername() {
		return uname;
	}

	public final static void setUsername(final String aUsername) {
		uname = aUsername;
	}

	public SimpleServerConnectionClass getServerConnection() {
		return serverConnection;
	}

	public final static LwjglClient getGameWindow() {
		// Reads the instance field through clientObject, so it needs launch to have run first.
		return clientObject.gameWindow;
	}

	public final static void setWindowDirty(final boolean dirty) {
		windowDirty.set(dirty);
	}

	public final static boolean isWindowDirty() {
		return windowDirty.get();
	}

	public final static void processError(Throwable e, final String where) {
		processError(e, where, null);
	}

	/**
	 * Crash-type exceptions use the cause and message when there is a cause; other modes each
	 * increase their own statistic; a refused login also disconnects any connection it was given;
	 * any other exception is counted as a crash, with a separate message for LWJGL errors.
	 */
	private final static void processError(Throwable e, final String where, final SimpleServerConnectionClass serverConnection) {
		if (e instanceof GameCrashedException) {
			switch (((GameCrashedException) e).getMode()) {
				case GAME_CRASH:
					Stats.crashes.add(1);
					if (e.getCause() != null) {
						ErrorReporterPanel.crashed(e.getCause(), e.getMessage());
					} else {
						ErrorReporterPanel.crashed(e, null);
					}
					break;
				case DISCONNECTED:
					Stats.disconnects.add(1);
					ErrorReporterPanel.disconnected(e);
					break;
				case CONNECT_DENIED:
					Stats.failedLogins.add(1);
					if (serverConnection != null) {
						serverConnection.disconnect("Could not login to server");
					}
					ErrorReporterPanel.connectDenied(e.getMessage());
					break;
				case FAILED_ASSERT:
					ErrorReporterPanel.failed(e);
					break;
				case WRONG_VERSION:
					ErrorReporterPanel.wrongVersion(e);
					break;
				default:
					break;
			}
		} else if (e instanceof LWJGLException) {
			Stats.crashes.add(1);
			ErrorReporterPanel.crashed(e, "Unexpected GL error " + where);
		} else {
			Stats.crashes.add(1);
			ErrorReporterPanel.crashed(e, "Unexpected crash " + where);
		}
	}

	/**
	 * Shuts down sound, window, open network and cached objects etc
	 */
	public final static void performShutdown() {
		// Static and null-checked everywhere, so it can be called at any stage, even during
		// startup, when some parts do not yet exist.
		System.out.println("Time is " + (new Date()).toString());
		System.out.println("Performing final cleanup after playing " + Stats.playTime.getCurrent());

		if (profileManager != null) {
			profileManager.handleGameQuit();
		}

		if ((clientObject != null) && (clientObject.serverConnection != null)) {
			clientObject.serverConnection.disconnect("Closing client");
		}
		if (clientObject != null && clientObject.gameWindow != null) {
			clientObject.gameWindow.destroyWindow();
		}

		if (soundEngine != null) {
			soundEngine.shutDown();
		}

		ColladaDataLoader.getInstance().shutdown();
		WOMDataLoader.getInstance().shutdown();
		ColladaAnimationHandler.getInstance().shutdown();

		if (jobManager != null) {
			jobManager.shutdown();
		}
		jobManager = null;

		// The flag is cleared before the interrupt so the woken workaround thread sees it and
		// leaves its loop.
		runFastClockWorkaroundThread = false;
		if (fastClockWorkaround != null) {
			fastClockWorkaround.interrupt();
		}

		System.out.println("Running garbage collector...");
		System.gc();
		System.out.println("Running finalization...");
		System.runFinalization();
		System.out.println("Goodbye.");
		// Steam is shut down last, just before the process exits with status 0.
		if (steamHandler != null) {
			steamHandler.shutdownSteam();
		}
		System.out.println("Exit.");
		System.exit(0);
		System.out.println("I'm dead!");// not reached, System.exit does not return
	}

	/**
	 * Hint when should start loading models
	 */
	public final void preloadAssets() {
		// Forwards to the renderer with true and requires runGame to have created it.
		renderer.preloadAssets(true);
	}

	public WurmEventHandler getEventHandler() {
		return eventHandler;
	}

	public static URL getResource(String s) {
		// A leading slash is dropped, so /a.png and a.png both resolve relative to this class's
		// package, com/torrodex/client, rather than the classpath root.
		if (s.startsWith("/")) {
			s = s.substring(1);
		}

		return WurmClientBase.class.getResource(s);
	}
}
