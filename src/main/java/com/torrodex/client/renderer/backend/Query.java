/*
 * Wraps one OpenGL samples-passed occlusion query, using GL15 core calls or ARB extension calls
 * according to GLHelper.occlusionQueries. The GL object is created on the first beginSamples, so
 * the order is beginSamples, draw, endSamples, then getResult, which polls without blocking.
 * result keeps the last value read, -1 before any, and pending stays true until a result arrives.
 * free releases the object, and finalize calls it too.
 */
package com.torrodex.client.renderer.backend;

import com.torrodex.client.util.GLHelper;

import org.lwjgl.opengl.ARBOcclusionQuery;
import org.lwjgl.opengl.GL15;

@SuppressWarnings("deprecation")
public class Query
{
	/**
	 * GL query name, -1 while none exists; generate leaves it at -1 when occlusionQueries is
	 * neither CORE nor EXT.
	 */
	private int query;
	private int result;
	
	private boolean pending;
	
	public Query()
	{
		query = -1;
		result = -1;

		pending = false;
	}
	
	@Override
	public void finalize() throws Throwable
	{
		super.finalize();
		free();
	}
	
	public void free()
	{
		if(query != -1)
		{
			if(GLHelper.occlusionQueries == GLHelper.GLSupport.CORE)
			{
				GL15.glDeleteQueries(query);
			}
			else if(GLHelper.occlusionQueries == GLHelper.GLSupport.EXT)
			{
				ARBOcclusionQuery.glDeleteQueriesARB(query);
			}
		}
		
		query = -1;
	}
	
	public void beginSamples()
	{
		if(query == -1)
		{
			generate();
		}
		
		if(query != -1)
		{
			if(GLHelper.occlusionQueries == GLHelper.GLSupport.CORE)
			{
				GL15.glBeginQuery(GL15.GL_SAMPLES_PASSED, query);
			}
			else if(GLHelper.occlusionQueries == GLHelper.GLSupport.EXT)
			{
				ARBOcclusionQuery.glBeginQueryARB(GL15.GL_SAMPLES_PASSED, query);
			}
		}
	}
	
	public void endSamples()
	{
		if(query != -1)
		{
			if(GLHelper.occlusionQueries == GLHelper.GLSupport.CORE)
			{
				GL15.glEndQuery(GL15.GL_SAMPLES_PASSED);
			}
			else if(GLHelper.occlusionQueries == GLHelper.GLSupport.EXT)
			{
				ARBOcclusionQuery.glEndQueryARB(GL15.GL_SAMPLES_PASSED);
			}
		}
		
		// Set even when no query object exists; getResult then returns the old result and leaves
		// pending true.
		pending = true;
	}
	
	public boolean isPending()
	{
		return pending;
	}
	
	public int getResult()
	{
		if(query != -1 && pending)
		{
			// Any mode other than CORE takes the ARB path here, which is reached only once
			// generate has produced a name under EXT.
			int available = GLHelper.occlusionQueries == GLHelper.GLSupport.CORE
					? GL15.glGetQueryObjecti(query, GL15.GL_QUERY_RESULT_AVAILABLE)
					: ARBOcclusionQuery.glGetQueryObjectiARB(query, ARBOcclusionQuery.GL_QUERY_RESULT_AVAILABLE_ARB);
			
			if(available > 0)
			{
				if(GLHelper.occlusionQueries == GLHelper.GLSupport.CORE)
				{
					result = GL15.glGetQueryObjecti(query, GL15.GL_QUERY_RESULT);
				}
				else if(GLHelper.occlusionQueries == GLHelper.GLSupport.EXT)
				{
					result = ARBOcclusionQuery.glGetQueryObjectiARB(query, ARBOcclusionQuery.GL_QUERY_RESULT_ARB);
				}
				
				pending = false;
			}
		}
		
		return result;
	}
	
	private void generate()
	{
		if(query != -1)
		{
			return;
		}
		
		if(GLHelper.occlusionQueries == GLHelper.GLSupport.CORE)
		{
			query = GL15.glGenQueries();
		}
		else if(GLHelper.occlusionQueries == GLHelper.GLSupport.EXT)
		{
			query = ARBOcclusionQuery.glGenQueriesARB();
		}
	}
}
