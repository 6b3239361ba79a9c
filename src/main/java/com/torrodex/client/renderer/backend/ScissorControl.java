/*
 * Keeps a stack of nested clip rectangles for one frame, in canvas coordinates with y growing
 * downward. reset opens each frame with the full canvas and must come before pushClip. Each
 * pushClip intersects the request with the current rectangle, saves the old one and moves the
 * GuiText origin to the new centre. Each popClip restores the saved rectangle.
 */
package com.torrodex.client.renderer.backend;

import com.torrodex.client.GameCrashedException;
import com.torrodex.client.renderer.gui.text.GuiText;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.opengl.GL11;

public final class ScissorControl
{
	public final class ClipRect
	{
		int x0,y0;
		int x1,y1;
		
		ClipRect(int x0, int y0, int x1, int y1)
		{
			this.x0 = x0;
			this.y0 = y0;
			this.x1 = x1;
			this.y1 = y1;
		}
		
		ClipRect clip(int nx0, int ny0, int nx1, int ny1)
		{
			return new ClipRect(Math.max(x0, nx0), Math.max(y0, ny0), Math.min(x1, nx1), Math.min(y1, ny1));
		}
		
		void applyToGui()
		{
			GuiText.setOrigin((x0 + x1) / 2, canvasHeight - ((y0 + y1) / 2));
		}
		
		boolean isVisible()
		{
			return (x1 > x0) && (y1 > y0);
		}
		
		public final void doClip()
		{
			// GL's scissor origin is bottom-left: with a canvas 600 high, y0 = 100 and y1 = 300
			// give glScissor y = 300 and height 200.
			GL11.glScissor(x0, canvasHeight - y1, x1 - x0, y1 - y0);
		}
	}
	
	private final List<ClipRect> stack = new ArrayList<ClipRect>();
	private ClipRect current = null;
	
	int canvasWidth;
	int canvasHeight;
	
	public ScissorControl()
	{
	}
	
	public void reset(int width, int height)
	{
		if(!stack.isEmpty())
		{
			GameCrashedException.warn("Non-empty scissor stack during frame start.");
			stack.clear();
		}
		
		current = new ClipRect(0, 0, width, height);
		
		canvasWidth = width;
		canvasHeight = height;
	}
	
	/**
	 * The rectangle is pushed even when the intersection is empty and false is returned, so every
	 * pushClip needs a matching popClip.
	 */
	public boolean pushClip(int x0, int y0, int width, int height)
	{
		int x1 = x0 + width;
		int y1 = y0 + height;
		
		ClipRect newClip = current.clip(x0, y0, x1, y1);
		
		stack.add(current);
		current = newClip;
		
		current.applyToGui();
		
		if(!current.isVisible())
		{
			return false;
		}
		
		return true;
	}
	
	public void popClip()
	{
		current = stack.remove(stack.size() - 1);
		current.applyToGui();
	}
	
	public int getStartY()
	{
		return current.y0;
	}
	
	public int getEndY()
	{
		return current.y1;
	}
	
	public final ClipRect getCurrent()
	{
		return current;
	}
}
