/*
 * Wraps glEnable and glDisable so that, with developer debugging on, each change made through the
 * wrappers is mirrored into static sets and reported on standard output. Callers use
 * glMonitorEnable and glMonitorDisable in place of the raw GL calls. captureLocal snapshots the
 * tracked set, and releaseLocal later compares against that snapshot, printing the differences and
 * throwing when the set changed. The dump methods instead query the live GL context, printing the
 * current color, light and material values, the modelview, projection and texture matrices, or
 * every capability the driver reports enabled. The sets are plain static HashSets with no locking.
 */
package com.torrodex.client.util;

import com.torrodex.client.GameCrashedException;
import com.torrodex.client.options.Options;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.lwjgl.opengl.GL11;

public final class GLMonitor
{
	/**
	 * When false, the enable and disable wrappers skip all bookkeeping and only forward to GL, so
	 * activeCaps stays empty and captureLocal/releaseLocal never see a change.
	 */
	private static final boolean checkEnable = Options.USE_DEV_DEBUG;
	private static final boolean trackDetails = true;
	private static final int filter = -1;
	
	/**
	 * Capabilities the monitor believes are enabled; it reflects only calls made through the
	 * wrappers, not direct GL calls elsewhere.
	 */
	private static final Set<Integer> activeCaps = new HashSet<>();
	/**
	 * Every capability ever enabled through glMonitorEnable; it only grows, and is used to flag a
	 * disable of something never enabled.
	 */
	private static final Set<Integer> usedCaps = new HashSet<>();
	
	/**
	 * Snapshot of activeCaps taken by captureLocal and compared against by releaseLocal.
	 */
	private static final Set<Integer> cachedCaps = new HashSet<>();
	/**
	 * Capabilities passed to either wrapper since the last captureLocal, whether or not their
	 * state actually changed.
	 */
	private static final Set<Integer> changedCaps = new HashSet<>();
	
	/**
	 * Capabilities that formatCap wraps in square brackets so they stand out in the dumps.
	 */
	private static final Set<Integer> globalCaps = new HashSet<>();
	static
	{
		globalCaps.add(GL11.GL_POINT_SMOOTH);
		globalCaps.add(GL11.GL_LINE_SMOOTH);
		globalCaps.add(GL11.GL_POLYGON_SMOOTH);
		globalCaps.add(GL11.GL_CULL_FACE);
	}
	
	private GLMonitor() {}
	
	/**
	 * Records the capability as used, active and touched before forwarding to glEnable; enabling
	 * an already active capability leaves activeCaps unchanged but still marks it touched.
	 */
	public static void glMonitorEnable(final int cap)
	{
		if (checkEnable)
		{
			final Integer c = cap;
			if (!usedCaps.contains(c))
			{
				usedCaps.add(c);
				// Printed only once per capability for the whole run, since usedCaps is never
				// cleared.
				System.out.println("Notice: Capability " + formatCap(cap) + " enabled for the first time.");
			}
			
			if (!activeCaps.contains(c))
				activeCaps.add(c);
			
			changedCaps.add(c);
		}
		
		// Outside the debug check, so GL state changes even when tracking is off.
		GL11.glEnable(cap);
	}
	
	/**
	 * Mirror of glMonitorEnable; a capability never enabled through the monitor gets an error line
	 * and a stack trace, but is still marked touched and passed to glDisable.
	 */
	public static void glMonitorDisable(final int cap)
	{
		if (checkEnable)
		{
			final Integer c = cap;
			if (!usedCaps.contains(c))
			{
				System.out.println("Error: Capability " + formatCap(cap) + " has never been enabled.");
				Thread.dumpStack();
			}
			
			if (activeCaps.contains(c))
				activeCaps.remove(c);
			
			changedCaps.add(c);
		}
		
		GL11.glDisable(cap);
	}
	
	/**
	 * Prints the tracked set, not the driver's state; the order follows HashSet iteration and is
	 * not stable.
	 */
	public static void glDumpEnabled()
	{
		System.out.print("The following caps are active (" + activeCaps.size() + "):");
		for (final Integer c : activeCaps)
			System.out.print(" " + formatCap(c));
		System.out.println();
	}
	
	/**
	 * Opens a comparison window by clearing the touched set, copying activeCaps into cachedCaps,
	 * then printing the name and current set. It must run before releaseLocal, otherwise the
	 * comparison uses whatever snapshot the previous capture left, or an empty one.
	 */
	public static void captureLocal(final String name)
	{
		changedCaps.clear();
		cachedCaps.clear();
		cachedCaps.addAll(activeCaps);
		System.out.println("Local capture started: " + name);
		glDumpEnabled();
	}
	
	/**
	 * Closes the window opened by captureLocal, printing the touched, added and removed
	 * capabilities. Added and removed compare only the final set against the snapshot, so a
	 * capability disabled and re-enabled inside the window appears only as touched; snapshot {A,
	 * B} and final {B, C} list C as added and A as removed.
	 */
	public static void releaseLocal()
	{
		System.out.print("Touched caps:");
		for (final Integer c : changedCaps)
			System.out.print(" " + formatCap(c));
		System.out.println();
		
		boolean changed = false;
		System.out.print("Added caps:");
		for (final Integer c : activeCaps)
		{
			if (!cachedCaps.contains(c))
			{
				System.out.print(" " + formatCap(c));
				changed = true;
			}
		}
		System.out.println();
		
		System.out.print("Removed caps:");
		for (final Integer c : cachedCaps)
		{
			if (!activeCaps.contains(c))
			{
				System.out.print(" " + formatCap(c));
				changed = true;
			}
		}
		System.out.println();
		
		// Any net difference aborts through GameCrashedException; the lists above are printed
		// first so the cause is visible.
		if (changed)
			throw GameCrashedException.forFailure("Global capabilities changed!");
	}
	
	private static final String formatCap(final int cap)
	{
		return formatCap(Integer.valueOf(cap));
	}
	
	/**
	 * Formats as hex with the 0x prefix, zero-padded to at least four characters: 5 becomes 0x05,
	 * 2884 becomes 0xb44, and members of globalCaps are bracketed, so GL_CULL_FACE prints as
	 * [0xb44].
	 */
	private static final String formatCap(final Integer c)
	{
		return String.format(globalCaps.contains(c) ? "[%#04x]" : "%#04x", c);
	}
	
	public static final void glDumpColor()
	{
		final FloatBuffer buf = BufferUtil.newFloatBuffer(4);
		// Fills four floats, the red, green, blue and alpha of the current color, printed in that
		// order.
		GL11.glGetFloat(GL11.GL_CURRENT_COLOR, buf);
		System.out.println(buf.get() + ", " + buf.get() + ", " + buf.get() + ", " + buf.get());
	}
	
	/**
	 * The offset picks the light relative to GL_LIGHT0, so 0 dumps light 0 and 3 dumps GL_LIGHT0 +
	 * 3. Each query writes four floats at the buffer's current position, which is why the position
	 * moves by four between calls.
	 */
	public static final void glDumpLight(final int offset)
	{
		final int light = GL11.GL_LIGHT0 + offset;
		final FloatBuffer buf = BufferUtil.newFloatBuffer(20);
		
		GL11.glGetLight(light, GL11.GL_AMBIENT, buf);
		buf.position(4);
		GL11.glGetLight(light, GL11.GL_DIFFUSE, buf);
		buf.position(8);
		GL11.glGetLight(light, GL11.GL_SPECULAR, buf);
		
		// Back to index 0 so the twelve values are read in query order.
		buf.rewind();
		System.out.println(buf.get() + ", " + buf.get() + ", " + buf.get() + ", " + buf.get() + " ambient");
		System.out.println(buf.get() + ", " + buf.get() + ", " + buf.get() + ", " + buf.get() + " diffuse");
		System.out.println(buf.get() + ", " + buf.get() + ", " + buf.get() + ", " + buf.get() + " specular");
	}
	
	public static final void glDumpMaterial()
	{
		// Same layout as glDumpLight: four colors of four floats each, then the single shininess
		// value at index 16; only the front face is queried.
		final FloatBuffer buf = BufferUtil.newFloatBuffer(24);
		
		GL11.glGetMaterial(GL11.GL_FRONT, GL11.GL_AMBIENT, buf);
		buf.position(4);
		GL11.glGetMaterial(GL11.GL_FRONT, GL11.GL_DIFFUSE, buf);
		buf.position(8);
		GL11.glGetMaterial(GL11.GL_FRONT, GL11.GL_SPECULAR, buf);
		buf.position(12);
		GL11.glGetMaterial(GL11.GL_FRONT, GL11.GL_EMISSION, buf);
		buf.position(16);
		GL11.glGetMaterial(GL11.GL_FRONT, GL11.GL_SHININESS, buf);
		
		buf.rewind();
		System.out.println(buf.get() + ", " + buf.get() + ", " + buf.get() + ", " + buf.get() + " ambient");
		System.out.println(buf.get() + ", " + buf.get() + ", " + buf.get() + ", " + buf.get() + " diffuse");
		System.out.println(buf.get() + ", " + buf.get() + ", " + buf.get() + ", " + buf.get() + " specular");
		System.out.println(buf.get() + ", " + buf.get() + ", " + buf.get() + ", " + buf.get() + " emission");
		System.out.println(buf.get() + " shininess");
	}
	
	public static final void glDumpMatrix()
	{
		final FloatBuffer buf = BufferUtil.newFloatBuffer(16);
		final float[] arr = new float[16];
		
		System.out.println();
		GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, buf);
		buf.get(arr);
		System.out.println(Arrays.toString(arr));
		
		// The previous get moved the position to 16; clear resets it to 0 so the next matrix is
		// written and read from the start.
		buf.clear();
		GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, buf);
		buf.get(arr);
		System.out.println(Arrays.toString(arr));
		
		buf.clear();
		GL11.glGetFloat(GL11.GL_TEXTURE_MATRIX, buf);
		buf.get(arr);
		System.out.println(Arrays.toString(arr));
	}
	
	// Prints every currently enabled OpenGL capability by querying each one directly
	public static final void glBruteForceDumpEnabled()
	{
		// Asks the driver directly, so this also shows capabilities changed outside the wrappers
		// and can be set against glDumpEnabled.
		if (GL11.glIsEnabled(GL11.GL_ALPHA_TEST))
			System.out.println("Enabled: GL_ALPHA_TEST");
		if (GL11.glIsEnabled(GL11.GL_AUTO_NORMAL))
			System.out.println("Enabled: GL_AUTO_NORMAL");
		if (GL11.glIsEnabled(GL11.GL_BLEND))
			System.out.println("Enabled: GL_BLEND");
		if (GL11.glIsEnabled(GL11.GL_CLIP_PLANE0))
			System.out.println("Enabled: GL_CLIP_PLANE0");
		if (GL11.glIsEnabled(GL11.GL_CLIP_PLANE1))
			System.out.println("Enabled: GL_CLIP_PLANE1");
		if (GL11.glIsEnabled(GL11.GL_CLIP_PLANE2))
			System.out.println("Enabled: GL_CLIP_PLANE2");
		if (GL11.glIsEnabled(GL11.GL_CLIP_PLANE3))
			System.out.println("Enabled: GL_CLIP_PLANE3");
		if (GL11.glIsEnabled(GL11.GL_COLOR_ARRAY))
			System.out.println("Enabled: GL_COLOR_ARRAY");
		if (GL11.glIsEnabled(GL11.GL_COLOR_LOGIC_OP))
			System.out.println("Enabled: GL_COLOR_LOGIC_OP");
		if (GL11.glIsEnabled(GL11.GL_COLOR_MATERIAL))
			System.out.println("Enabled: GL_COLOR_MATERIAL");
		if (GL11.glIsEnabled(GL11.GL_CULL_FACE))
			System.out.println("Enabled: GL_CULL_FACE");
		if (GL11.glIsEnabled(GL11.GL_DEPTH_TEST))
			System.out.println("Enabled: GL_DEPTH_TEST");
		if (GL11.glIsEnabled(GL11.GL_DITHER))
			System.out.println("Enabled: GL_DITHER");
		if (GL11.glIsEnabled(GL11.GL_EDGE_FLAG_ARRAY))
			System.out.println("Enabled: GL_EDGE_FLAG_ARRAY");
		if (GL11.glIsEnabled(GL11.GL_FOG))
			System.out.println("Enabled: GL_FOG");
		if (GL11.glIsEnabled(GL11.GL_INDEX_ARRAY))
			System.out.println("Enabled: GL_INDEX_ARRAY");
		if (GL11.glIsEnabled(GL11.GL_INDEX_LOGIC_OP))
			System.out.println("Enabled: GL_INDEX_LOGIC_OP");
		if (GL11.glIsEnabled(GL11.GL_LIGHT0))
			System.out.println("Enabled: GL_LIGHT0");
		if (GL11.glIsEnabled(GL11.GL_LIGHT1))
			System.out.println("Enabled: GL_LIGHT1");
		if (GL11.glIsEnabled(GL11.GL_LIGHT2))
			System.out.println("Enabled: GL_LIGHT2");
		if (GL11.glIsEnabled(GL11.GL_LIGHT3))
			System.out.println("Enabled: GL_LIGHT3");
		if (GL11.glIsEnabled(GL11.GL_LIGHT4))
			System.out.println("Enabled: GL_LIGHT4");
		if (GL11.glIsEnabled(GL11.GL_LIGHT5))
			System.out.println("Enabled: GL_LIGHT5");
		if (GL11.glIsEnabled(GL11.GL_LIGHT6))
			System.out.println("Enabled: GL_LIGHT6");
		if (GL11.glIsEnabled(GL11.GL_LIGHT7))
			System.out.println("Enabled: GL_LIGHT7");
		if (GL11.glIsEnabled(GL11.GL_LIGHTING))
			System.out.println("Enabled: GL_LIGHTING");
		if (GL11.glIsEnabled(GL11.GL_LINE_SMOOTH))
			System.out.println("Enabled: GL_LINE_SMOOTH");
		if (GL11.glIsEnabled(GL11.GL_LINE_STIPPLE))
			System.out.println("Enabled: GL_LINE_STIPPLE");
		if (GL11.glIsEnabled(GL11.GL_MAP1_COLOR_4))
			System.out.println("Enabled: GL_MAP1_COLOR_4");
		if (GL11.glIsEnabled(GL11.GL_MAP2_TEXTURE_COORD_2))
			System.out.println("Enabled: GL_MAP2_TEXTURE_COORD_2");
		if (GL11.glIsEnabled(GL11.GL_MAP2_TEXTURE_COORD_3))
			System.out.println("Enabled: GL_MAP2_TEXTURE_COORD_3");
		if (GL11.glIsEnabled(GL11.GL_MAP2_TEXTURE_COORD_4))
			System.out.println("Enabled: GL_MAP2_TEXTURE_COORD_4");
		if (GL11.glIsEnabled(GL11.GL_MAP2_VERTEX_3))
			System.out.println("Enabled: GL_MAP2_VERTEX_3");
		if (GL11.glIsEnabled(GL11.GL_MAP2_VERTEX_4))
			System.out.println("Enabled: GL_MAP2_VERTEX_4");
		if (GL11.glIsEnabled(GL11.GL_NORMAL_ARRAY))
			System.out.println("Enabled: GL_NORMAL_ARRAY");
		if (GL11.glIsEnabled(GL11.GL_NORMALIZE))
			System.out.println("Enabled: GL_NORMALIZE");
		if (GL11.glIsEnabled(GL11.GL_POINT_SMOOTH))
			System.out.println("Enabled: GL_POINT_SMOOTH");
		if (GL11.glIsEnabled(GL11.GL_POLYGON_SMOOTH))
			System.out.println("Enabled: GL_POLYGON_SMOOTH");
		if (GL11.glIsEnabled(GL11.GL_POLYGON_OFFSET_FILL))
			System.out.println("Enabled: GL_POLYGON_OFFSET_FILL");
		if (GL11.glIsEnabled(GL11.GL_POLYGON_OFFSET_LINE))
			System.out.println("Enabled: GL_POLYGON_OFFSET_LINE");
		if (GL11.glIsEnabled(GL11.GL_POLYGON_OFFSET_POINT))
			System.out.println("Enabled: GL_POLYGON_OFFSET_POINT");
		if (GL11.glIsEnabled(GL11.GL_POLYGON_STIPPLE))
			System.out.println("Enabled: GL_POLYGON_STIPPLE");
		if (GL11.glIsEnabled(GL11.GL_SCISSOR_TEST))
			System.out.println("Enabled: GL_SCISSOR_TEST");
		if (GL11.glIsEnabled(GL11.GL_STENCIL_TEST))
			System.out.println("Enabled: GL_STENCIL_TEST");
		if (GL11.glIsEnabled(GL11.GL_TEXTURE_1D))
			System.out.println("Enabled: GL_TEXTURE_1D");
		if (GL11.glIsEnabled(GL11.GL_TEXTURE_2D))
			System.out.println("Enabled: GL_TEXTURE_2D");
		if (GL11.glIsEnabled(GL11.GL_TEXTURE_COORD_ARRAY))
			System.out.println("Enabled: GL_TEXTURE_COORD_ARRAY");
		if (GL11.glIsEnabled(GL11.GL_TEXTURE_GEN_Q))
			System.out.println("Enabled: GL_TEXTURE_GEN_Q");
		if (GL11.glIsEnabled(GL11.GL_TEXTURE_GEN_R))
			System.out.println("Enabled: GL_TEXTURE_GEN_R");
		if (GL11.glIsEnabled(GL11.GL_TEXTURE_GEN_S))
			System.out.println("Enabled: GL_TEXTURE_GEN_S");
		if (GL11.glIsEnabled(GL11.GL_TEXTURE_GEN_T))
			System.out.println("Enabled: GL_TEXTURE_GEN_T");
		if (GL11.glIsEnabled(GL11.GL_VERTEX_ARRAY))
			System.out.println("Enabled: GL_VERTEX_ARRAY");
	}
}
