/*
 * Queue variant that draws its primitives at the far end of the depth range (1.0 to 1.0) with face
 * culling off, then resets the range to 0-1 and re-enables culling.
 */
package com.torrodex.client.renderer.backend;

import org.lwjgl.opengl.GL11;

public class SkyQueue extends Queue {

    public SkyQueue(int numPrimitives) {
        super(numPrimitives, false);
    }
    
    @Override
	public void initializeState()
	{
		super.initializeState();				
		
		GL11.glDepthRange(1.0, 1.0);
        GL11.glDisable(GL11.GL_CULL_FACE);
	}
	
	@Override
	public void restoreState()
	{
		GL11.glDepthRange(0.0, 1.0);
		GL11.glEnable(GL11.GL_CULL_FACE);
        super.restoreState();
	}

}
