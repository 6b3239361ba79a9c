/*
 * Blend, alpha-test, depth, culling, lighting, fog, program and custom-hook settings that
 * Primitive inherits; the declared defaults match the Primitive constructor. Two shared presets
 * are built statically: plain defaults, and alpha blending with depth writes off.
 */
package com.torrodex.client.renderer.backend;

import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;

public class RenderState {

	public Primitive.BlendMode blendmode = Primitive.BlendMode.OPAQUE;
	
	public Primitive.TestFunc alphatest = Primitive.TestFunc.ALWAYS;
	public float alphaval = 0.0f;
	
	public boolean depthwrite = true;
	public Primitive.TestFunc depthtest = Primitive.TestFunc.LESSEQUAL;
	public float depthOffset = 0.0f;

	public boolean twosided = false;
	
	public boolean nolight = false; 
	public boolean nofog = false; 
	
	public Program program;
	public ProgramBindings bindings;
	
	public Primitive.CustomPrimitive customstate = null;
	
	/**
	 * Public and mutable, so copyStateFrom copies whatever they hold at call time.
	 */
	public final static RenderState RENDERSTATE_DEFAULT = new RenderState();	
	public final static RenderState RENDERSTATE_ALPHABLEND = new RenderState();
	
	static
	{
		RENDERSTATE_ALPHABLEND.blendmode = Primitive.BlendMode.ALPHABLEND;
		RENDERSTATE_ALPHABLEND.depthwrite = false;		
	}
}
