/*
 * Draws water-texture geometry with clip plane 0 enabled, and in sky mode forces every fragment to
 * the far depth with face culling off. restoreState undoes these settings before the parent's
 * restore.
 */
package com.torrodex.client.renderer.backend;

import com.torrodex.client.util.BufferUtil;

import org.lwjgl.opengl.GL11;

public class WaterTextureQueue extends Queue
{
	private final boolean isSky;

	public WaterTextureQueue(final int numPrimitives, final boolean sky, final boolean sort)
	{
		super(numPrimitives, sort);
		this.isSky = sky;
	}

	@Override
	public void initializeState()
	{
		super.initializeState();
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glLoadMatrix(view.getBuffer());
		// The plane is set while the view matrix is loaded, so GL stores it transformed by that
		// matrix; it keeps points where y is at least 0.
		GL11.glClipPlane(GL11.GL_CLIP_PLANE0, BufferUtil.wrap(0.0, 1.0, 0.0, 0.0));
		GL11.glEnable(GL11.GL_CLIP_PLANE0);
		GL11.glLoadIdentity();
		if(this.isSky)
		{
			GL11.glDepthRange(1.0, 1.0);
			GL11.glDisable(GL11.GL_CULL_FACE);
		}
	}

	@Override
	public void restoreState()
	{
		if(this.isSky)
		{
			GL11.glDepthRange(0.0, 1.0);
			GL11.glEnable(GL11.GL_CULL_FACE);
		}
		GL11.glDisable(GL11.GL_CLIP_PLANE0);
		super.restoreState();
	}
}
