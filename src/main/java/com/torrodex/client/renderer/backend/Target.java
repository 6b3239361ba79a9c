/*
 * Abstract render target whose subclasses supply size and activation. It stores the last viewport
 * in top-left-origin coordinates and converts it for GL, which measures y from the bottom. Before
 * any applyViewport the stored viewport is 0 by 0, so clearTarget would scissor its clear to an
 * empty area.
 */
package com.torrodex.client.renderer.backend;

import com.torrodex.client.renderer.Color;

import org.lwjgl.opengl.GL11;

public abstract class Target {
	private int viewportX;
	private int viewportY;
	private int viewportWidth;
	private int viewportHeight;

	public abstract boolean activate();
	public abstract void deactivate();
	
	public abstract int getWidth();
	public abstract int getHeight();
	
	public int getBackingWidth()
	{
		return getWidth();
	}

	public int getBackingHeight()
	{
		return getHeight();
	}
	
	public void clearTarget(boolean clearColor, boolean clearDepth, Color clearColorValue, float clearDepthValue)
	{
		int flags = 0;

		if(clearColor)
		{
			flags |= GL11.GL_COLOR_BUFFER_BIT;
			// clearColorValue is read only here and must not be null when clearColor is true.
			GL11.glClearColor(clearColorValue.r, clearColorValue.g, clearColorValue.b, clearColorValue.a);
		}
		if(clearDepth)
		{
			flags |= GL11.GL_DEPTH_BUFFER_BIT;
		    // glClear respects the depth write mask, so it is forced on here, and it stays on
		    // afterwards.
		    GL11.glDepthMask(true);
		    GL11.glClearDepth(clearDepthValue);
		}
		
		if(flags == 0)
		{
		    return;
		}

		boolean doClip = false;
		
		// Restrict the clear to the viewport when it does not cover the whole target
		if(viewportX != 0 || viewportY != 0 || viewportWidth != getBackingWidth() || viewportHeight != getBackingHeight())
		{
			doClip = true;
			GL11.glScissor(viewportX, getHeight() - (viewportY + viewportHeight), viewportWidth, viewportHeight);
			GL11.glEnable(GL11.GL_SCISSOR_TEST);
		}

	    GL11.glClear(flags);

	    if(doClip)
	    {
		    GL11.glDisable(GL11.GL_SCISSOR_TEST);
	    }
	}
	
	public void applyViewport(int x, int y, int width, int height)
	{
		viewportX = x;
		viewportY = y;
		viewportWidth = width;
		viewportHeight = height;

		// Example: a target 720 high with y 0 and height 360 gives GL y = 360, the top half.
		GL11.glViewport(x, getHeight() - (y + height), width, height);
	}
	
}
