/*
 * Collects per-frame profiling values for the client: named timing, counter and memory debugs
 * arranged in three trees, plus two arrays indexed by each debug's id that hold this cycle's sums
 * and any running timer start. A frame calls startCycle to zero both arrays. It then records
 * values through setDebugValue, beginDebugTimer/endDebugTimer or the accumulator calls, and ends
 * with endCycle, which pushes every slot into its debug and, every eight processed ticks,
 * refreshes their current values. Accumulators time a span against whichever TimeDebug they are
 * bound to, either through that owner's shared timer slot or, for work on other threads, through a
 * start token. dumpToFile writes the trees, with current, average and maximum per entry, to the
 * profile's debug dump file.
 */
package com.torrodex.client.debug;

import com.torrodex.client.GameCrashedException;
import com.torrodex.client.WurmClientBase;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.backend.IndexBuffer;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.stats.Stats;
import com.torrodex.client.util.Computer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Static-only holder: every debug below is a shared singleton, and all recording state lives in
 * static arrays, so there is exactly one profile for the whole client.
 */
public final class Debugs {
	/**
	 * Timing debugs; each one receives the nanosecond sum that its timer gathered during the
	 * cycle. Labels such as "Queue", "Flush" and "Sky" repeat, so in a dump they are told apart
	 * only by the parent they hang under in the static block.
	 */
	public static final TimeDebug CLIENT_TICK = new TimeDebug("Client tick");
	public static final TimeDebug FRAME_TIME = new TimeDebug("Frame Time");
	public static final TimeDebug HANDLE_EVENTS = new TimeDebug("Handle Events");
	public static final TimeDebug HANDLE_SOUND = new TimeDebug("Handle sound");

	public static final TimeDebug PICK_WORLD = new TimeDebug("World Picking");
	public static final TimeDebug PICK_WORLD_QUEUE = new TimeDebug("Queue");
	public static final TimeDebug PICK_WORLD_SYNC = new TimeDebug("Sync");
	public static final TimeDebug PICK_WORLD_MERGEANDSORT = new TimeDebug("Merge And Sort");
	public static final TimeDebug PICK_WORLD_FLUSH = new TimeDebug("Flush");
	public static final TimeDebug PICK_WORLD_ANALYZE = new TimeDebug("Analyze");

	public static final TimeDebug RENDER_PREPARE = new TimeDebug("Render Prepare");
	public static final TimeDebug RENDER_WORLD = new TimeDebug("Render World");
	public static final TimeDebug RENDER_WORLD_PREPARE = new TimeDebug("Prepare");
	public static final TimeDebug RENDER_WORLD_SKY = new TimeDebug("Sky");
	public static final TimeDebug RENDER_WORLD_TERRAIN_TEXTURE = new TimeDebug("Terrain Textures");
	public static final TimeDebug RENDER_WORLD_TERRAIN_TEXTURE_QUEUE = new TimeDebug("Queue");
	public static final TimeDebug RENDER_WORLD_TERRAIN_TEXTURE_FLUSH = new TimeDebug("Flush");
	public static final TimeDebug RENDER_WORLD_REFLECTION_TEXTURE = new TimeDebug("Reflection Texture");
	public static final TimeDebug RENDER_WORLD_REFLECTION_TEXTURE_QUEUE_SKY = new TimeDebug("Sky");
	public static final TimeDebug RENDER_WORLD_REFLECTION_TEXTURE_QUEUE_TERRAIN = new TimeDebug("Terrain");
	public static final TimeDebug RENDER_WORLD_REFLECTION_TEXTURE_QUEUE_VEGETATION = new TimeDebug("Vegetation");
	public static final TimeDebug RENDER_WORLD_REFLECTION_TEXTURE_QUEUE_OBJECTS = new TimeDebug("Objects");
	public static final TimeDebug RENDER_WORLD_REFLECTION_TEXTURE_QUEUE_STRUCTURES = new TimeDebug("Structures");
	public static final TimeDebug RENDER_WORLD_REFLECTION_TEXTURE_QUEUE_CAVES = new TimeDebug("Caves");
	public static final TimeDebug RENDER_WORLD_REFLECTION_TEXTURE_FLUSH = new TimeDebug("Flush");
	public static final TimeDebug RENDER_WORLD_CAVE = new TimeDebug("Caves");
	public static final TimeDebug RENDER_WORLD_CAVE_OBJECTS = new TimeDebug("Cave Objects");
	public static final TimeDebug RENDER_WORLD_CAVE_OBJECTS_TRANSPARENT = new TimeDebug("Cave Objects Transparent");
	public static final TimeDebug RENDER_WORLD_OBJECTS = new TimeDebug("Objects");
	public static final TimeDebug RENDER_WORLD_OBJECTS_TRANSPARENT = new TimeDebug("Objects Transparent");
	public static final TimeDebug RENDER_WORLD_STRUCTURES = new TimeDebug("Structures");
	public static final TimeDebug RENDER_WORLD_VEGETATION = new TimeDebug("Vegetation");
	public static final TimeDebug RENDER_WORLD_DECORATION = new TimeDebug("Decoration");
	public static final TimeDebug RENDER_WORLD_GRASS = new TimeDebug("Grass");
	public static final TimeDebug RENDER_WORLD_PARTICLES = new TimeDebug("Particles");
	public static final TimeDebug RENDER_WORLD_EFFECTS = new TimeDebug("Effects");
	public static final TimeDebug RENDER_WORLD_TERRAIN = new TimeDebug("Terrain");
	public static final TimeDebug RENDER_WORLD_WATER = new TimeDebug("Water");
	public static final TimeDebug RENDER_WORLD_WAIT = new TimeDebug("Wait");
	public static final TimeDebug RENDER_WORLD_MERGEANDSORT = new TimeDebug("Merge And Sort");
	public static final TimeDebug RENDER_WORLD_FLUSH = new TimeDebug("Flush");
	public static final TimeDebug RENDER_WORLD_CLEANUP = new TimeDebug("Cleanup");
	public static final TimeDebug RENDER_HUD = new TimeDebug("Render HUD");
	public static final TimeDebug RENDER_HUD_QUEUE = new TimeDebug("Queue");
	public static final TimeDebug RENDER_HUD_WAIT = new TimeDebug("Wait");
	public static final TimeDebug RENDER_HUD_FLUSH = new TimeDebug("Flush");
	public static final TimeDebug RENDER_TIME = new TimeDebug("Render Time");
	public static final TimeDebug RENDERER_TICK = new TimeDebug("Renderer Tick");
	public static final TimeDebug RENDERER_TICK_GRASS = new TimeDebug("Tick Grass");
	public static final TimeDebug RENDERER_TICK_DECORATOR = new TimeDebug("Tick Decorator");
	public static final TimeDebug SERVER_UPDATE_TIME = new TimeDebug("Server Update");
	public static final TimeDebug LOADER_SYNC = new TimeDebug("Loader Threads Sync");
	public static final TimeDebug DISPLAY_UPDATE = new TimeDebug("Display Update");
	public static final TimeDebug SLEEP_TIME = new TimeDebug("Sleep");

	public static final TimeDebug WORLD_TICK = new TimeDebug("World Tick");
	public static final TimeDebug WORLD_TICK_GRASS = new TimeDebug("Grass tick");
	public static final TimeDebug WORLD_TICK_HUD = new TimeDebug("HUD tick");
	public static final TimeDebug WORLD_TICK_PLAYER = new TimeDebug("Player tick");
	public static final TimeDebug WORLD_TICK_CELL = new TimeDebug("Cells tick");

	/**
	 * Declared as a TimeDebug, but in this file it serves only as the root that groups the
	 * counters below in DEBUGS.
	 */
	public static final TimeDebug COUNTER_GROUP = new TimeDebug("Counters");

	/**
	 * Counter debugs; their values arrive through setDebugValue rather than through timers.
	 */
	public static final CounterDebug TICKS_PROCESSED = new CounterDebug("Ticks counted");
	public static final CounterDebug ANIMATION_COUNT = new CounterDebug("Animated Models");
	public static final CounterDebug PRIMITIVE_COUNT = new CounterDebug("Rendered Primitives");
	/**
	 * Per-queue labels are taken from Queue.queueOrderName at fixed slots, so renaming or
	 * reordering that array changes these labels too. The slot numbers skip values, so they must
	 * match the slots Queue actually fills.
	 */
	public static final CounterDebug PRIMITIVE_COUNT_PLAYER = new CounterDebug(Queue.queueOrderName[5]);
	public static final CounterDebug PRIMITIVE_COUNT_TERRAIN = new CounterDebug(Queue.queueOrderName[10]);
	public static final CounterDebug PRIMITIVE_COUNT_CAVE = new CounterDebug(Queue.queueOrderName[15]);
	public static final CounterDebug PRIMITIVE_COUNT_SKY = new CounterDebug(Queue.queueOrderName[20]);
	public static final CounterDebug PRIMITIVE_COUNT_CAVE_OBJECTS = new CounterDebug(Queue.queueOrderName[25]);
	public static final CounterDebug PRIMITIVE_COUNT_STRUCTURES = new CounterDebug(Queue.queueOrderName[30]);
	public static final CounterDebug PRIMITIVE_COUNT_OBJECTS = new CounterDebug(Queue.queueOrderName[31]);
	public static final CounterDebug PRIMITIVE_COUNT_VEGETATION = new CounterDebug(Queue.queueOrderName[32]);
	public static final CounterDebug PRIMITIVE_COUNT_DECORATION = new CounterDebug(Queue.queueOrderName[33]);
	public static final CounterDebug PRIMITIVE_COUNT_GRASS = new CounterDebug(Queue.queueOrderName[35]);
	public static final CounterDebug PRIMITIVE_COUNT_WATER = new CounterDebug(Queue.queueOrderName[40]);
	public static final CounterDebug PRIMITIVE_COUNT_CAVE_TRANSPARENT = new CounterDebug(Queue.queueOrderName[44]);
	public static final CounterDebug PRIMITIVE_COUNT_TRANSPARENT = new CounterDebug(Queue.queueOrderName[45]);
	public static final CounterDebug PRIMITIVE_COUNT_WEATHER = new CounterDebug(Queue.queueOrderName[55]);
	public static final CounterDebug PRIMITIVE_COUNT_EFFECT = new CounterDebug(Queue.queueOrderName[60]);
	public static final CounterDebug PRIMITIVE_COUNT_PARTICLES = new CounterDebug(Queue.queueOrderName[65]);
	public static final CounterDebug PRIMITIVE_COUNT_PICK = new CounterDebug(Queue.queueOrderName[70]);
	public static final CounterDebug PRIMITIVE_COUNT_POSTPROCESS = new CounterDebug(Queue.queueOrderName[75]);
	public static final CounterDebug PRIMITIVE_COUNT_HUD = new CounterDebug(Queue.queueOrderName[80]);

	/**
	 * The triangle counters reuse the same Queue.queueOrderName slots as the primitive counters,
	 * so each pair shares a label and is distinguished only by its parent group.
	 */
	public static final CounterDebug TRIANGLE_COUNT = new CounterDebug("Rendered Triangles");
	public static final CounterDebug TRIANGLE_COUNT_PLAYER = new CounterDebug(Queue.queueOrderName[5]);
	public static final CounterDebug TRIANGLE_COUNT_TERRAIN = new CounterDebug(Queue.queueOrderName[10]);
	public static final CounterDebug TRIANGLE_COUNT_CAVE = new CounterDebug(Queue.queueOrderName[15]);
	public static final CounterDebug TRIANGLE_COUNT_SKY = new CounterDebug(Queue.queueOrderName[20]);
	public static final CounterDebug TRIANGLE_COUNT_CAVE_OBJECTS = new CounterDebug(Queue.queueOrderName[25]);
	public static final CounterDebug TRIANGLE_COUNT_STRUCTURES = new CounterDebug(Queue.queueOrderName[30]);
	public static final CounterDebug TRIANGLE_COUNT_OBJECTS = new CounterDebug(Queue.queueOrderName[31]);
	public static final CounterDebug TRIANGLE_COUNT_VEGETATION = new CounterDebug(Queue.queueOrderName[32]);
	public static final CounterDebug TRIANGLE_COUNT_DECORATION = new CounterDebug(Queue.queueOrderName[33]);
	public static final CounterDebug TRIANGLE_COUNT_GRASS = new CounterDebug(Queue.queueOrderName[35]);
	public static final CounterDebug TRIANGLE_COUNT_WATER = new CounterDebug(Queue.queueOrderName[40]);
	public static final CounterDebug TRIANGLE_COUNT_CAVE_TRANSPARENT = new CounterDebug(Queue.queueOrderName[44]);
	public static final CounterDebug TRIANGLE_COUNT_TRANSPARENT = new CounterDebug(Queue.queueOrderName[45]);
	public static final CounterDebug TRIANGLE_COUNT_WEATHER = new CounterDebug(Queue.queueOrderName[55]);
	public static final CounterDebug TRIANGLE_COUNT_EFFECT = new CounterDebug(Queue.queueOrderName[60]);
	public static final CounterDebug TRIANGLE_COUNT_PARTICLES = new CounterDebug(Queue.queueOrderName[65]);
	public static final CounterDebug TRIANGLE_COUNT_PICK = new CounterDebug(Queue.queueOrderName[70]);
	public static final CounterDebug TRIANGLE_COUNT_POSTPROCESS = new CounterDebug(Queue.queueOrderName[75]);
	public static final CounterDebug TRIANGLE_COUNT_HUD = new CounterDebug(Queue.queueOrderName[80]);

	/**
	 * Memory debugs. The VBO and IBO entries are attached to the tree only when the matching
	 * useMemoryStat flag is set in the static block.
	 */
	public static final MegaDebug MEMORY_GROUP = new MegaDebug("Memory");
	public static final MegaDebug MEMORY_ALLOCATED = new MegaDebug("Allocated memory");
	public static final MegaDebug MEMORY_FREE = new MegaDebug("Unused memory");
	public static final MegaDebug MEMORY_MAXIMUM = new MegaDebug("Memory limit");
	public static final MegaDebug MEMORY_BUFFER_CURRENT = new MegaDebug("Buffer memory allocated");
	public static final MegaDebug MEMORY_BUFFER_PEAK = new MegaDebug("Buffer memory peak");
	public static final MegaDebug MEMORY_BUFFER_RUNNING = new MegaDebug("Buffer memory running");
	public static final MegaDebug MEMORY_VBO_GPU_CURRENT = new MegaDebug("Vertex GPU mem allocated");
	public static final MegaDebug MEMORY_VBO_GPU_CURRENT_CORE = new MegaDebug("Core");
	public static final MegaDebug MEMORY_VBO_GPU_CURRENT_DEBUG = new MegaDebug("Debug");
	public static final MegaDebug MEMORY_VBO_GPU_CURRENT_TERRAIN = new MegaDebug("Terrain");
	public static final MegaDebug MEMORY_VBO_GPU_CURRENT_CAVE = new MegaDebug("Cave");
	public static final MegaDebug MEMORY_VBO_GPU_CURRENT_SKY = new MegaDebug("Sky");
	public static final MegaDebug MEMORY_VBO_GPU_CURRENT_WATER = new MegaDebug("Water");
	public static final MegaDebug MEMORY_VBO_GPU_CURRENT_VEGETATION = new MegaDebug("Vegetation");
	public static final MegaDebug MEMORY_VBO_GPU_CURRENT_DECORATION = new MegaDebug("Decoration");
	public static final MegaDebug MEMORY_VBO_GPU_CURRENT_MODEL = new MegaDebug("Model");
	public static final MegaDebug MEMORY_VBO_GPU_CURRENT_STRUCTURE = new MegaDebug("Structure");
	public static final MegaDebug MEMORY_VBO_GPU_CURRENT_EFFECT = new MegaDebug("Effect");
	public static final MegaDebug MEMORY_VBO_GPU_CURRENT_GUI = new MegaDebug("GUI");
	public static final MegaDebug MEMORY_VBO_GPU_CURRENT_PICK = new MegaDebug("Pick");
	public static final MegaDebug MEMORY_VBO_GPU_PEAK = new MegaDebug("Vertex GPU mem peak");
	public static final MegaDebug MEMORY_VBO_SYS_CURRENT = new MegaDebug("Vertex sys mem allocated");
	public static final MegaDebug MEMORY_VBO_SYS_PEAK = new MegaDebug("Vertex sys mem peak");
	public static final MegaDebug MEMORY_VBO_SYS_MODIFIED = new MegaDebug("Vertex sys updated");
	public static final MegaDebug MEMORY_VBO_SYS_MODIFIED_CORE = new MegaDebug("Core");
	public static final MegaDebug MEMORY_VBO_SYS_MODIFIED_DEBUG = new MegaDebug("Debug");
	public static final MegaDebug MEMORY_VBO_SYS_MODIFIED_TERRAIN = new MegaDebug("Terrain");
	public static final MegaDebug MEMORY_VBO_SYS_MODIFIED_CAVE = new MegaDebug("Cave");
	public static final MegaDebug MEMORY_VBO_SYS_MODIFIED_SKY = new MegaDebug("Sky");
	public static final MegaDebug MEMORY_VBO_SYS_MODIFIED_WATER = new MegaDebug("Water");
	public static final MegaDebug MEMORY_VBO_SYS_MODIFIED_VEGETATION = new MegaDebug("Vegetation");
	public static final MegaDebug MEMORY_VBO_SYS_MODIFIED_DECORATION = new MegaDebug("Decoration");
	public static final MegaDebug MEMORY_VBO_SYS_MODIFIED_MODEL = new MegaDebug("Model");
	public static final MegaDebug MEMORY_VBO_SYS_MODIFIED_STRUCTURE = new MegaDebug("Structure");
	public static final MegaDebug MEMORY_VBO_SYS_MODIFIED_EFFECT = new MegaDebug("Effect");
	public static final MegaDebug MEMORY_VBO_SYS_MODIFIED_GUI = new MegaDebug("GUI");
	public static final MegaDebug MEMORY_VBO_SYS_MODIFIED_PICK = new MegaDebug("Pick");
	public static final MegaDebug MEMORY_VBO_GPU_MODIFIED = new MegaDebug("Vertex GPU updated");
	public static final MegaDebug MEMORY_VBO_GPU_MODIFIED_CORE = new MegaDebug("Core");
	public static final MegaDebug MEMORY_VBO_GPU_MODIFIED_DEBUG = new MegaDebug("Debug");
	public static final MegaDebug MEMORY_VBO_GPU_MODIFIED_TERRAIN = new MegaDebug("Terrain");
	public static final MegaDebug MEMORY_VBO_GPU_MODIFIED_CAVE = new MegaDebug("Cave");
	public static final MegaDebug MEMORY_VBO_GPU_MODIFIED_SKY = new MegaDebug("Sky");
	public static final MegaDebug MEMORY_VBO_GPU_MODIFIED_WATER = new MegaDebug("Water");
	public static final MegaDebug MEMORY_VBO_GPU_MODIFIED_VEGETATION = new MegaDebug("Vegetation");
	public static final MegaDebug MEMORY_VBO_GPU_MODIFIED_DECORATION = new MegaDebug("Decoration");
	public static final MegaDebug MEMORY_VBO_GPU_MODIFIED_MODEL = new MegaDebug("Model");
	public static final MegaDebug MEMORY_VBO_GPU_MODIFIED_STRUCTURE = new MegaDebug("Structure");
	public static final MegaDebug MEMORY_VBO_GPU_MODIFIED_EFFECT = new MegaDebug("Effect");
	public static final MegaDebug MEMORY_VBO_GPU_MODIFIED_GUI = new MegaDebug("GUI");
	public static final MegaDebug MEMORY_VBO_GPU_MODIFIED_PICK = new MegaDebug("Pick");
	public static final MegaDebug MEMORY_IBO_GPU_CURRENT = new MegaDebug("Index GPU mem allocated");
	public static final MegaDebug MEMORY_IBO_GPU_PEAK = new MegaDebug("Index GPU mem peak");
	public static final MegaDebug MEMORY_IBO_SYS_CURRENT = new MegaDebug("Index sys mem allocated");
	public static final MegaDebug MEMORY_IBO_SYS_PEAK = new MegaDebug("Index sys mem peak");
	public static final MegaDebug MEMORY_USED = new MegaDebug("Used memory");

	/**
	 * Declared after the memory block but still above debugCount, so it exists before the count
	 * and array snapshot below are taken.
	 */
	public static final TimeDebug ANIMATION_TIME = new TimeDebug("Animations");

	/**
	 * Holds only the three roots, FRAME_TIME, COUNTER_GROUP and MEMORY_GROUP; every other debug is
	 * reached through addChild links.
	 */
	private static final List<DInfo> DEBUGS = new ArrayList<DInfo>();

	/**
	 * Read at this point of class initialization; Java runs static initializers in textual order,
	 * so the count reflects only the debugs constructed above this line.
	 */
	private static int debugCount = AbstractDebug.getCount();
	/**
	 * Snapshot used by endCycle, which pairs cycleSums[i] with allDebugs[i], while the setters
	 * index the arrays by debug.id. The two must agree, so the list order has to match the ids.
	 */
	private static final AbstractDebug[] allDebugs = AbstractDebug.getDebugs().toArray(new AbstractDebug[0]);

	/**
	 * Assigned at the end of the static block. Each gets a sequential id from Accumulator, 0 for
	 * ACC_TICK_WORLD up to 9 for ACC_RENDER_PICK, in assignment order.
	 */
	public static final Accumulator ACC_TICK_WORLD;
	public static final Accumulator ACC_TICK_RENDERER;
	public static final Accumulator ACC_TICK_RENDERER_GRASS;
	public static final Accumulator ACC_TICK_RENDERER_DECORATOR;
	public static final Accumulator ACC_RENDER_HUD;
	public static final Accumulator ACC_RENDER_WORLD_TERRAIN_TEXTURE;
	public static final Accumulator ACC_RENDER_WORLD_TERRAIN_TEXTURE_QUEUE;
	public static final Accumulator ACC_RENDER_WORLD_TERRAIN_TEXTURE_FLUSH;
	public static final Accumulator ACC_RENDER_WORLD_REFLECTION_TEXTURE;
	public static final Accumulator ACC_RENDER_PICK;

	static {
		// Frame timing tree. Children are attached in frame order, but the dump orders siblings by
		// DInfo's own ordering, not by this call order.
		DEBUGS.add(FRAME_TIME);
		FRAME_TIME.addChild(SERVER_UPDATE_TIME);
		FRAME_TIME.addChild(HANDLE_EVENTS);
		FRAME_TIME.addChild(CLIENT_TICK);
		FRAME_TIME.addChild(RENDERER_TICK);
		RENDERER_TICK.addChild(RENDERER_TICK_GRASS);
		RENDERER_TICK.addChild(RENDERER_TICK_DECORATOR);
		FRAME_TIME.addChild(WORLD_TICK);
		WORLD_TICK.addChild(WORLD_TICK_CELL);
		WORLD_TICK.addChild(WORLD_TICK_PLAYER);
		WORLD_TICK.addChild(WORLD_TICK_HUD);
		WORLD_TICK.addChild(WORLD_TICK_GRASS);
		FRAME_TIME.addChild(ANIMATION_TIME);
		FRAME_TIME.addChild(HANDLE_SOUND);
		FRAME_TIME.addChild(RENDER_TIME);

		// RENDER_WORLD_PREPARE sits under RENDER_PREPARE rather than RENDER_WORLD, so its time is
		// reported as part of render preparation.
		RENDER_TIME.addChild(RENDER_PREPARE);
		RENDER_PREPARE.addChild(RENDER_WORLD_PREPARE);

		RENDER_TIME.addChild(PICK_WORLD);
		PICK_WORLD.addChild(PICK_WORLD_ANALYZE);
		PICK_WORLD.addChild(PICK_WORLD_QUEUE);
		PICK_WORLD.addChild(PICK_WORLD_SYNC);
		PICK_WORLD.addChild(PICK_WORLD_MERGEANDSORT);
		PICK_WORLD.addChild(PICK_WORLD_FLUSH);

		RENDER_TIME.addChild(RENDER_WORLD);
		RENDER_WORLD.addChild(RENDER_WORLD_SKY);
		RENDER_WORLD.addChild(RENDER_WORLD_CAVE);
		RENDER_WORLD.addChild(RENDER_WORLD_CAVE_OBJECTS);
		RENDER_WORLD.addChild(RENDER_WORLD_CAVE_OBJECTS_TRANSPARENT);
		RENDER_WORLD.addChild(RENDER_WORLD_TERRAIN_TEXTURE);
		RENDER_WORLD_TERRAIN_TEXTURE.addChild(RENDER_WORLD_TERRAIN_TEXTURE_QUEUE);
		RENDER_WORLD_TERRAIN_TEXTURE.addChild(RENDER_WORLD_TERRAIN_TEXTURE_FLUSH);
		// The reflection texture node is a child of RENDER_TIME, a sibling of RENDER_WORLD, even
		// though its constant name carries the RENDER_WORLD prefix.
		RENDER_TIME.addChild(RENDER_WORLD_REFLECTION_TEXTURE);
		RENDER_WORLD_REFLECTION_TEXTURE.addChild(RENDER_WORLD_REFLECTION_TEXTURE_QUEUE_SKY);
		RENDER_WORLD_REFLECTION_TEXTURE.addChild(RENDER_WORLD_REFLECTION_TEXTURE_QUEUE_TERRAIN);
		RENDER_WORLD_REFLECTION_TEXTURE.addChild(RENDER_WORLD_REFLECTION_TEXTURE_QUEUE_VEGETATION);
		RENDER_WORLD_REFLECTION_TEXTURE.addChild(RENDER_WORLD_REFLECTION_TEXTURE_QUEUE_OBJECTS);
		RENDER_WORLD_REFLECTION_TEXTURE.addChild(RENDER_WORLD_REFLECTION_TEXTURE_QUEUE_STRUCTURES);
		RENDER_WORLD_REFLECTION_TEXTURE.addChild(RENDER_WORLD_REFLECTION_TEXTURE_QUEUE_CAVES);
		RENDER_WORLD_REFLECTION_TEXTURE.addChild(RENDER_WORLD_REFLECTION_TEXTURE_FLUSH);
		RENDER_WORLD.addChild(RENDER_WORLD_OBJECTS);
		RENDER_WORLD.addChild(RENDER_WORLD_OBJECTS_TRANSPARENT);
		RENDER_WORLD.addChild(RENDER_WORLD_STRUCTURES);
		RENDER_WORLD.addChild(RENDER_WORLD_VEGETATION);
		RENDER_WORLD.addChild(RENDER_WORLD_DECORATION);
		RENDER_WORLD.addChild(RENDER_WORLD_GRASS);
		RENDER_WORLD.addChild(RENDER_WORLD_PARTICLES);
		RENDER_WORLD.addChild(RENDER_WORLD_EFFECTS);
		RENDER_WORLD.addChild(RENDER_WORLD_TERRAIN);
		RENDER_WORLD.addChild(RENDER_WORLD_WATER);
		RENDER_WORLD.addChild(RENDER_WORLD_WAIT);
		RENDER_WORLD.addChild(RENDER_WORLD_MERGEANDSORT);
		RENDER_WORLD.addChild(RENDER_WORLD_FLUSH);
		RENDER_WORLD.addChild(RENDER_WORLD_CLEANUP);

		RENDER_TIME.addChild(RENDER_HUD);
		RENDER_HUD.addChild(RENDER_HUD_QUEUE);
		RENDER_HUD.addChild(RENDER_HUD_WAIT);
		RENDER_HUD.addChild(RENDER_HUD_FLUSH);

		RENDER_TIME.addChild(DISPLAY_UPDATE);
		FRAME_TIME.addChild(SLEEP_TIME);

		// Counter tree: two levels under the group, with the per-queue primitive and triangle
		// counters beneath their totals.
		DEBUGS.add(COUNTER_GROUP);
		COUNTER_GROUP.addChild(TICKS_PROCESSED);
		COUNTER_GROUP.addChild(ANIMATION_COUNT);
		COUNTER_GROUP.addChild(PRIMITIVE_COUNT);
		PRIMITIVE_COUNT.addChild(PRIMITIVE_COUNT_PLAYER);
		PRIMITIVE_COUNT.addChild(PRIMITIVE_COUNT_TERRAIN);
		PRIMITIVE_COUNT.addChild(PRIMITIVE_COUNT_CAVE);
		PRIMITIVE_COUNT.addChild(PRIMITIVE_COUNT_SKY);
		PRIMITIVE_COUNT.addChild(PRIMITIVE_COUNT_CAVE_OBJECTS);
		PRIMITIVE_COUNT.addChild(PRIMITIVE_COUNT_STRUCTURES);
		PRIMITIVE_COUNT.addChild(PRIMITIVE_COUNT_OBJECTS);
		PRIMITIVE_COUNT.addChild(PRIMITIVE_COUNT_VEGETATION);
		PRIMITIVE_COUNT.addChild(PRIMITIVE_COUNT_DECORATION);
		PRIMITIVE_COUNT.addChild(PRIMITIVE_COUNT_GRASS);
		PRIMITIVE_COUNT.addChild(PRIMITIVE_COUNT_WATER);
		PRIMITIVE_COUNT.addChild(PRIMITIVE_COUNT_CAVE_TRANSPARENT);
		PRIMITIVE_COUNT.addChild(PRIMITIVE_COUNT_TRANSPARENT);
		PRIMITIVE_COUNT.addChild(PRIMITIVE_COUNT_WEATHER);
		PRIMITIVE_COUNT.addChild(PRIMITIVE_COUNT_EFFECT);
		PRIMITIVE_COUNT.addChild(PRIMITIVE_COUNT_PARTICLES);
		PRIMITIVE_COUNT.addChild(PRIMITIVE_COUNT_PICK);
		PRIMITIVE_COUNT.addChild(PRIMITIVE_COUNT_POSTPROCESS);
		PRIMITIVE_COUNT.addChild(PRIMITIVE_COUNT_HUD);
		COUNTER_GROUP.addChild(TRIANGLE_COUNT);
		TRIANGLE_COUNT.addChild(TRIANGLE_COUNT_PLAYER);
		TRIANGLE_COUNT.addChild(TRIANGLE_COUNT_TERRAIN);
		TRIANGLE_COUNT.addChild(TRIANGLE_COUNT_CAVE);
		TRIANGLE_COUNT.addChild(TRIANGLE_COUNT_SKY);
		TRIANGLE_COUNT.addChild(TRIANGLE_COUNT_CAVE_OBJECTS);
		TRIANGLE_COUNT.addChild(TRIANGLE_COUNT_STRUCTURES);
		TRIANGLE_COUNT.addChild(TRIANGLE_COUNT_OBJECTS);
		TRIANGLE_COUNT.addChild(TRIANGLE_COUNT_VEGETATION);
		TRIANGLE_COUNT.addChild(TRIANGLE_COUNT_DECORATION);
		TRIANGLE_COUNT.addChild(TRIANGLE_COUNT_GRASS);
		TRIANGLE_COUNT.addChild(TRIANGLE_COUNT_WATER);
		TRIANGLE_COUNT.addChild(TRIANGLE_COUNT_CAVE_TRANSPARENT);
		TRIANGLE_COUNT.addChild(TRIANGLE_COUNT_TRANSPARENT);
		TRIANGLE_COUNT.addChild(TRIANGLE_COUNT_WEATHER);
		TRIANGLE_COUNT.addChild(TRIANGLE_COUNT_EFFECT);
		TRIANGLE_COUNT.addChild(TRIANGLE_COUNT_PARTICLES);
		TRIANGLE_COUNT.addChild(TRIANGLE_COUNT_PICK);
		TRIANGLE_COUNT.addChild(TRIANGLE_COUNT_POSTPROCESS);
		TRIANGLE_COUNT.addChild(TRIANGLE_COUNT_HUD);
		
		// Memory tree; the unconditional entries first, then the optional vertex and index buffer
		// groups.
		DEBUGS.add(MEMORY_GROUP);
		MEMORY_GROUP.addChild(MEMORY_FREE);
		MEMORY_GROUP.addChild(MEMORY_USED);
		MEMORY_GROUP.addChild(MEMORY_ALLOCATED);
		MEMORY_GROUP.addChild(MEMORY_MAXIMUM);
		MEMORY_GROUP.addChild(MEMORY_BUFFER_CURRENT);
		MEMORY_GROUP.addChild(MEMORY_BUFFER_PEAK);
		MEMORY_GROUP.addChild(MEMORY_BUFFER_RUNNING);
		// Both flags are read once, during class initialization. Changing them later does not add
		// or remove these nodes, although the debugs still exist and keep their ids.
		if (VertexBuffer.useMemoryStat) {
			MEMORY_GROUP.addChild(MEMORY_VBO_GPU_CURRENT);
			MEMORY_VBO_GPU_CURRENT.addChild(MEMORY_VBO_GPU_CURRENT_CORE);
			MEMORY_VBO_GPU_CURRENT.addChild(MEMORY_VBO_GPU_CURRENT_DEBUG);
			MEMORY_VBO_GPU_CURRENT.addChild(MEMORY_VBO_GPU_CURRENT_TERRAIN);
			MEMORY_VBO_GPU_CURRENT.addChild(MEMORY_VBO_GPU_CURRENT_CAVE);
			MEMORY_VBO_GPU_CURRENT.addChild(MEMORY_VBO_GPU_CURRENT_SKY);
			MEMORY_VBO_GPU_CURRENT.addChild(MEMORY_VBO_GPU_CURRENT_WATER);
			MEMORY_VBO_GPU_CURRENT.addChild(MEMORY_VBO_GPU_CURRENT_VEGETATION);
			MEMORY_VBO_GPU_CURRENT.addChild(MEMORY_VBO_GPU_CURRENT_DECORATION);
			MEMORY_VBO_GPU_CURRENT.addChild(MEMORY_VBO_GPU_CURRENT_MODEL);
			MEMORY_VBO_GPU_CURRENT.addChild(MEMORY_VBO_GPU_CURRENT_STRUCTURE);
			MEMORY_VBO_GPU_CURRENT.addChild(MEMORY_VBO_GPU_CURRENT_EFFECT);
			MEMORY_VBO_GPU_CURRENT.addChild(MEMORY_VBO_GPU_CURRENT_GUI);
			MEMORY_VBO_GPU_CURRENT.addChild(MEMORY_VBO_GPU_CURRENT_PICK);
			MEMORY_GROUP.addChild(MEMORY_VBO_GPU_PEAK);
			MEMORY_GROUP.addChild(MEMORY_VBO_SYS_CURRENT);
			MEMORY_GROUP.addChild(MEMORY_VBO_SYS_PEAK);
			MEMORY_GROUP.addChild(MEMORY_VBO_SYS_MODIFIED);
			MEMORY_VBO_SYS_MODIFIED.addChild(MEMORY_VBO_SYS_MODIFIED_CORE);
			MEMORY_VBO_SYS_MODIFIED.addChild(MEMORY_VBO_SYS_MODIFIED_DEBUG);
			MEMORY_VBO_SYS_MODIFIED.addChild(MEMORY_VBO_SYS_MODIFIED_TERRAIN);
			MEMORY_VBO_SYS_MODIFIED.addChild(MEMORY_VBO_SYS_MODIFIED_CAVE);
			MEMORY_VBO_SYS_MODIFIED.addChild(MEMORY_VBO_SYS_MODIFIED_SKY);
			MEMORY_VBO_SYS_MODIFIED.addChild(MEMORY_VBO_SYS_MODIFIED_WATER);
			MEMORY_VBO_SYS_MODIFIED.addChild(MEMORY_VBO_SYS_MODIFIED_VEGETATION);
			MEMORY_VBO_SYS_MODIFIED.addChild(MEMORY_VBO_SYS_MODIFIED_DECORATION);
			MEMORY_VBO_SYS_MODIFIED.addChild(MEMORY_VBO_SYS_MODIFIED_MODEL);
			MEMORY_VBO_SYS_MODIFIED.addChild(MEMORY_VBO_SYS_MODIFIED_STRUCTURE);
			MEMORY_VBO_SYS_MODIFIED.addChild(MEMORY_VBO_SYS_MODIFIED_EFFECT);
			MEMORY_VBO_SYS_MODIFIED.addChild(MEMORY_VBO_SYS_MODIFIED_GUI);
			MEMORY_VBO_SYS_MODIFIED.addChild(MEMORY_VBO_SYS_MODIFIED_PICK);
			MEMORY_GROUP.addChild(MEMORY_VBO_GPU_MODIFIED);
			MEMORY_VBO_GPU_MODIFIED.addChild(MEMORY_VBO_GPU_MODIFIED_CORE);
			MEMORY_VBO_GPU_MODIFIED.addChild(MEMORY_VBO_GPU_MODIFIED_DEBUG);
			MEMORY_VBO_GPU_MODIFIED.addChild(MEMORY_VBO_GPU_MODIFIED_TERRAIN);
			MEMORY_VBO_GPU_MODIFIED.addChild(MEMORY_VBO_GPU_MODIFIED_CAVE);
			MEMORY_VBO_GPU_MODIFIED.addChild(MEMORY_VBO_GPU_MODIFIED_SKY);
			MEMORY_VBO_GPU_MODIFIED.addChild(MEMORY_VBO_GPU_MODIFIED_WATER);
			MEMORY_VBO_GPU_MODIFIED.addChild(MEMORY_VBO_GPU_MODIFIED_VEGETATION);
			MEMORY_VBO_GPU_MODIFIED.addChild(MEMORY_VBO_GPU_MODIFIED_DECORATION);
			MEMORY_VBO_GPU_MODIFIED.addChild(MEMORY_VBO_GPU_MODIFIED_MODEL);
			MEMORY_VBO_GPU_MODIFIED.addChild(MEMORY_VBO_GPU_MODIFIED_STRUCTURE);
			MEMORY_VBO_GPU_MODIFIED.addChild(MEMORY_VBO_GPU_MODIFIED_EFFECT);
			MEMORY_VBO_GPU_MODIFIED.addChild(MEMORY_VBO_GPU_MODIFIED_GUI);
			MEMORY_VBO_GPU_MODIFIED.addChild(MEMORY_VBO_GPU_MODIFIED_PICK);
		}
		if (IndexBuffer.useMemoryStat) {
			MEMORY_GROUP.addChild(MEMORY_IBO_GPU_CURRENT);
			MEMORY_GROUP.addChild(MEMORY_IBO_GPU_PEAK);
			MEMORY_GROUP.addChild(MEMORY_IBO_SYS_CURRENT);
			MEMORY_GROUP.addChild(MEMORY_IBO_SYS_PEAK);
		}

		// Created after the tree is built; construction order fixes the ids shown in the bind and
		// unbind warnings.
		ACC_TICK_WORLD = new Accumulator();
		ACC_TICK_RENDERER = new Accumulator();
		ACC_TICK_RENDERER_GRASS = new Accumulator();
		ACC_TICK_RENDERER_DECORATOR = new Accumulator();
		ACC_RENDER_HUD = new Accumulator();
		ACC_RENDER_WORLD_TERRAIN_TEXTURE = new Accumulator();
		ACC_RENDER_WORLD_TERRAIN_TEXTURE_QUEUE = new Accumulator();
		ACC_RENDER_WORLD_TERRAIN_TEXTURE_FLUSH = new Accumulator();
		ACC_RENDER_WORLD_REFLECTION_TEXTURE = new Accumulator();
		ACC_RENDER_PICK = new Accumulator();
	}

	/**
	 * Binding handle that lets a timed region be charged to a TimeDebug chosen at run time. It
	 * holds no time itself; all sums go into the owner's slot in cycleSums.
	 */
	private static final class Accumulator {
		final int id;
		/**
		 * Current target. It is null while unbound, and then the start and stop calls warn and
		 * record nothing.
		 */
		TimeDebug owner;
		/**
		 * Private lock object, used only by stopAccumulatorThread, so that threads sharing this
		 * accumulator serialize their additions to the owner's sum.
		 */
		final Object syncToken;

		/**
		 * Shared across all accumulators and only ever incremented, which gives each one a
		 * distinct id.
		 */
		private static int internalAccCount;

		Accumulator() {
			id = internalAccCount++;
			syncToken = new Object();
		}
	}

	/**
	 * Start time carried by the caller between startAccumulatorThread and stopAccumulatorThread.
	 * It keeps the shared cycleTimers slot untouched, so several threads can time the same owner
	 * at once.
	 */
	private static final class AccumulatorToken {
		final long start;

		public AccumulatorToken(long nanoTime) {
			start = nanoTime;
		}
	}

	/**
	 * Never instantiated; everything is reached statically.
	 */
	private Debugs() {
	}

	public static void initOptionalDebugs() {
	}

	/**
	 * Returns the live root list itself, so anything a caller adds or removes also changes what
	 * dumpToFile prints.
	 */
	public static final List<DInfo> getDebugs() {
		return DEBUGS;
	}

	/**
	 * Prints one line per debug, then its children below it with two more spaces of indent, giving
	 * a depth-first outline of the tree.
	 */
	private static final void dumpDebug(PrintStream ps, List<DInfo> debugs, String indent) {
		// The PriorityQueue copy uses natural ordering, so DInfo elements must be mutually
		// comparable. Siblings come out in that order, and the caller's list is left unchanged.
		PriorityQueue<DInfo> queue = new PriorityQueue<DInfo>(debugs);

		while (!queue.isEmpty()) {
			DInfo debug = queue.poll();
			// Each column uses %4s, which right-aligns values in at least four characters; longer
			// values widen the column rather than being cut.
			ps.printf("%s%4s  %4s  %4s  %s\n", indent, debug.getCurrent(), debug.getAverage(), debug.getMaximum(), debug.getDescription());
			// Recursion depth equals tree depth; an empty child list yields an empty queue and
			// ends that branch.
			dumpDebug(ps, debug.getChildren(), indent + "  ");
		}
	}

	/**
	 * Writes a header and the full debug tree to the profile's dump file, overwriting any earlier
	 * dump.
	 */
	public static final void dumpToFile() {
		File debugDumpFile = WurmClientBase.getProfileManager().getDebugDumpFile();
		PrintStream ps;
		try {
			ps = new PrintStream(debugDumpFile);
		} catch (FileNotFoundException e) {
			// If the file cannot be opened, the dump is abandoned after a console message; no
			// exception reaches the caller.
			System.out.println("Could not access debug file for writing: " + e.toString());
			return;
		}

		// The header records wall-clock time and Stats.playTime's current value, so a dump can be
		// matched to a session.
		ps.println("Debug dumped at " + new Date() + " after running " + Stats.playTime.getCurrent());
		ps.println("Wurm version ");
		ps.println("-----");
		dumpDebug(ps, DEBUGS, "");
		// Closing flushes the PrintStream; only after that is success reported. The printed path
		// first passes through Computer.filterUsername.
		ps.close();
		System.out.println("Dumped debug to " + Computer.filterUsername(debugDumpFile.toString()));
	}

	/**
	 * Sized from debugCount, which is declared earlier in the file and so is already set here. Any
	 * debug whose id is at or above the count would index out of range.
	 */
	private static final long[] cycleSums = new long[debugCount];
	/**
	 * Start timestamps of running timers; zero is the marker for "no timer running" in this slot.
	 */
	private static final long[] cycleTimers = new long[debugCount];
	/**
	 * Carries leftover ticks between cycles so that current values refresh once per eight ticks on
	 * average.
	 */
	private static int ticksCounted = 0;

	/**
	 * Must run at the start of each cycle; it zeroes every sum and timer so the checks in the
	 * setters and in endCycle start from a known state.
	 */
	public static void startCycle() {
		for (int i = 0; i < debugCount; i++) {
			cycleSums[i] = 0;
			cycleTimers[i] = 0;
		}

	}

	/**
	 * Number of processed ticks between refreshes of each debug's current value.
	 */
	private static final int ticksPerUpdate = 8;

	/**
	 * Closes a cycle by handing every slot's sum to its debug. It should follow startCycle and the
	 * recording calls of the same cycle.
	 */
	public static void endCycle(int ticksProcessed) {
		boolean updateCurrent = false;

		ticksCounted += ticksProcessed;
		// Example: a remainder of 6 plus 5 new ticks gives 11, so values refresh and 3 carry over.
		// With 20 ticks at once there is still just one refresh, and 4 carry over.
		if (ticksCounted >= ticksPerUpdate) {
			updateCurrent = true;
			ticksCounted %= ticksPerUpdate;
		}

		for (int i = 0; i < debugCount; i++) {
			// Every debug receives a value each cycle, including zero for ones nothing recorded.
			allDebugs[i].set(cycleSums[i]);
			// A nonzero start means some beginDebugTimer had no matching endDebugTimer this cycle;
			// its partial time is absent from the sum just set.
			if (cycleTimers[i] != 0)
				GameCrashedException.warn(allDebugs[i] + " had incomplete timer.");
			if (updateCurrent)
				allDebugs[i].updateCurrent();
		}
	}

	/**
	 * Stores a direct value, such as a count, for this cycle. Nothing is recorded when
	 * Options.debugsEnabledThisFrame is false.
	 */
	public static void setDebugValue(AbstractDebug debug, long value) {
		if (!Options.debugsEnabledThisFrame)
			return;

		// Detects a second write in the same cycle by a nonzero slot, so a previous write of zero
		// goes unnoticed. After the warning, the new value replaces the old one.
		if (cycleSums[debug.id] != 0) {
			GameCrashedException.warn(debug + " was already set!");
			Thread.dumpStack();
		}
		cycleSums[debug.id] = value;
	}

	/**
	 * Starts timing a debug by storing System.nanoTime in its slot. A null debug is ignored, so
	 * callers may pass an optional one.
	 */
	public static void beginDebugTimer(TimeDebug debug) {
		if (!Options.debugsEnabledThisFrame)
			return;
		if (debug == null)
			return;
		// A start while already running warns with a stack trace, then restarts: the earlier start
		// time is discarded.
		if (cycleTimers[debug.id] != 0) {
			GameCrashedException.warn(debug + " was already set!");
			Thread.dumpStack();
		}
		cycleTimers[debug.id] = System.nanoTime();
	}

	/**
	 * Stops a debug's timer and adds the elapsed nanoseconds to its cycle sum; it must follow
	 * beginDebugTimer on the same debug.
	 */
	public static void endDebugTimer(TimeDebug debug) {
		if (!Options.debugsEnabledThisFrame)
			return;
		if (debug == null)
			return;
		if (cycleTimers[debug.id] == 0) {
			GameCrashedException.warn(debug + " was not set!");
			Thread.dumpStack();
		}
		// Sums add up, so one debug can be timed several times per cycle. For example, spans of 2
		// ms and 3 ms leave 5,000,000 ns. Resetting to zero lets the next begin pass its check.
		cycleSums[debug.id] += System.nanoTime() - cycleTimers[debug.id];
		cycleTimers[debug.id] = 0;
	}

	/**
	 * Points an accumulator at a debug. Binding it again to the same debug does nothing; binding
	 * it to a different one warns and then takes over. This does not depend on the per-frame
	 * enable flag.
	 */
	public static void bindAccumulator(Accumulator acc, TimeDebug debug) {
		if (acc.owner == debug)
			return;
		if (acc.owner != null) {
			GameCrashedException.warn("Accum #" + acc.id + " was already bound to " + acc.owner + " when binding " + debug + "!");
			Thread.dumpStack();
		}
		acc.owner = debug;
	}

	/**
	 * Unbinds the accumulator. A mismatched debug only warns, and the owner is cleared either way.
	 */
	public static void freeAccumulator(Accumulator acc, TimeDebug debug) {
		if (acc.owner != debug) {
			GameCrashedException.warn("Accum #" + acc.id + " was bound to " + acc.owner + " and not " + debug + "!");
			Thread.dumpStack();
		}
		acc.owner = null;
	}

	/**
	 * Times through the owner's ordinary timer slot, so it cannot overlap a direct beginDebugTimer
	 * on the same debug or another accumulator bound to it.
	 */
	public static void startAccumulator(Accumulator acc) {
		if (!Options.debugsEnabledThisFrame)
			return;
		if (acc == null)
			return;
		if (acc.owner == null) {
			GameCrashedException.warn("Accum #" + acc.id + " was not bound!");
			Thread.dumpStack();
			return;
		}
		beginDebugTimer(acc.owner);
	}

	/**
	 * Counterpart of startAccumulator; the elapsed time goes to whichever debug is bound at the
	 * moment of this call.
	 */
	public static void stopAccumulator(Accumulator acc) {
		if (!Options.debugsEnabledThisFrame)
			return;
		if (acc == null)
			return;
		if (acc.owner == null) {
			GameCrashedException.warn("Accum #" + acc.id + " was not bound!");
			Thread.dumpStack();
			return;
		}
		endDebugTimer(acc.owner);
	}

	/**
	 * Thread-friendly start. Returns a token holding the start time, or null when disabled, when
	 * given null or when unbound.
	 */
	public static Object startAccumulatorThread(Accumulator acc) {
		if (!Options.debugsEnabledThisFrame)
			return null;
		if (acc == null)
			return null;
		if (acc.owner == null) {
			GameCrashedException.warn("Accum #" + acc.id + " was not bound!");
			Thread.dumpStack();
			return null;
		}
		return new AccumulatorToken(System.nanoTime());
	}

	/**
	 * Adds the time since the token's start to the owner's sum. The token must be the object
	 * returned by startAccumulatorThread for this span.
	 */
	public static void stopAccumulatorThread(Accumulator acc, Object token) {
		if (!Options.debugsEnabledThisFrame)
			return;
		if (acc == null)
			return;
		if (acc.owner == null) {
			GameCrashedException.warn("Accum #" + acc.id + " was not bound!");
			Thread.dumpStack();
			return;
		}
		// The cast requires an AccumulatorToken; any other object type throws ClassCastException.
		AccumulatorToken acctoken = (AccumulatorToken) token;
		long elapsed = System.nanoTime() - acctoken.start;
		// The lock serializes additions made through this accumulator. Writers using
		// beginDebugTimer/endDebugTimer on the same slot do not take it.
		synchronized (acc.syncToken) {
			cycleSums[acc.owner.id] += elapsed;
		}
	}
}
