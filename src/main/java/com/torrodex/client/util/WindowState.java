/*
 * Holds a window's position, size, minimized and drag-disabled state, and converts it to and from
 * a WindowPosition whose flags field packs the two booleans.
 */
package com.torrodex.client.util;

import com.torrodex.client.renderer.gui.WindowSerializer;
import com.torrodex.client.settings.WindowPosition;

public final class WindowState implements WindowSerializer
{
	private int x;
	private int y;
	private int width;
	private int height;
	private boolean minimized;
	private boolean dragDisabled;
	
	public WindowState()
	{
	}
	
	public WindowState(final int x, final int y, final int width, final int height, final boolean minimized, final boolean dragDisabled)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.minimized = minimized;
		this.dragDisabled = dragDisabled;
	}
	
	public int getX()
	{
		return x;
	}
	
	public int getY()
	{
		return y;
	}
	
	public int getWidth()
	{
		return width;
	}
	
	public int getHeight()
	{
		return height;
	}
	
	public boolean isMinimized()
	{
		return minimized;
	}
	
	public boolean isDragDisabled()
	{
		return dragDisabled;
	}
	
	@Override
	public void restorePositionHints(final WindowPosition pos)
	{
		x = pos.x;
		y = pos.y;
		width = pos.width;
		height = pos.height;
		// Bit 1 means minimized and bit 2 drag-disabled; any other flag bits are ignored.
		minimized = (pos.flags & 1) > 0;
		dragDisabled = (pos.flags & 2) > 0;
	}
	
	@Override
	public WindowPosition createPositionHints()
	{
		// Inverse of restorePositionHints: a minimized, drag-disabled window gives flags 3, a
		// plain one gives 0.
		int flags = 0;
		if (minimized)
			flags |= 1;
		if (dragDisabled)
			flags |= 2;
		return new WindowPosition(x, y, width, height, flags);
	}
}
