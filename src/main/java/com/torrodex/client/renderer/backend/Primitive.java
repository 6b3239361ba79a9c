/*
 * Describes one draw call: geometry (a vertex buffer, an optional index buffer, the primitive
 * type, an offset and a count), eight texture units with their environments, a flat colour,
 * material colours, a shader program and bindings, clipping and an occlusion query. It also
 * inherits the blend, alpha and depth state of RenderState. initializeResources builds static unit
 * squares, an icosahedron wireframe and a box wireframe once, and finalizeResources releases them.
 * The factory and setup methods read these statics, so initializeResources must run first.
 * calcState packs state into the statesort key, and the copy methods pass buffers, textures and
 * programs across by reference.
 */
package com.torrodex.client.renderer.backend;

import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.RenderVector;
import com.torrodex.client.renderer.light.LightManager;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.resources.textures.BuiltinTexture;
import com.torrodex.client.resources.textures.Texture;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class Primitive extends RenderState {

	/**
	 * num counts primitives of this type, not vertices: four strip vertices give num 2, 24 line
	 * indices give 12, 49 line-strip indices give 48.
	 */
	public static enum Type
	{
		TRIANGLES,
		TRIANGLESTRIP,
		TRIANGLEFAN,
		LINES,
		LINELOOP,
		LINESTRIP,
		POINTS,
		QUADS,
		QUADSTRIP
	}
	
	public static enum BlendMode
	{
		OPAQUE,
		MODULATE,
		ADD,
		ALPHABLEND,
		ALPHAADD,
		INVERT,
		DSTINVERT,
		SELFMODULATEADD,
		SELFMULTADD
	}
	
	public static enum TestFunc
	{
		ALWAYS,
		GREATER,
		GREATEREQUAL,
		EQUAL,
		LESSEQUAL,
		LESS,
		NEVER
	}
	
	public static enum TexEnv
	{
		REPLACE,
		MODULATE,
		DOT3
	}
	
	public Type type;
	public VertexBuffer vertex;
	public IndexBuffer index;
	/**
	 * num must be above zero for isValid to pass.
	 */
	public int offset;
	public int num;
	
	/**
	 * texenv runs parallel to texture with the same length of eight, which copyFrom and
	 * clearTextures rely on when they walk both with one index.
	 */
	public Texture[] texture = new Texture[8];
	public TexEnv[] texenv = new TexEnv[8];
	
	public Matrix texturematrix = null;
	
	/**
	 * Flat colour, opaque white (all 1.0) by default and after setColor(null).
	 */
	public float r,g,b,a;
	
	public Color secondaryColor;
	
	public Color materialColor;
	public Color emissive;
	public Color specular;
	public float shininess;
	
	public float depthOffset;
	
	/**
	 * Declared again here, so inside Primitive these hide RenderState's program and bindings; a
	 * Primitive seen through a RenderState reference reads the inherited pair, which clearProgram
	 * and the copy methods leave alone.
	 */
	public Program program;
	public ProgramBindings bindings;
	
	public MaterialInstance multipass;

	public LightManager lightManager;
	public int numSecondaryLights;
	
	public boolean destroyBuffers;
	
	public CustomPrimitive custom;
	
	public ScissorControl.ClipRect clipRect;
	
	public Query query;
	
	public interface CustomPrimitive
	{
		void preRender(Primitive p);
		void postRender(Primitive p);
	}
	
	public int rarity;
	
	public MaterialInstance materialInstance;
	/**
	 * Zero after construction until calcState runs; copyFrom copies it as is.
	 */
	public int statesort;
	
	public Matrix model;
	public Matrix modelview;
	public Matrix mvp;
	public boolean queued;
	
	/**
	 * Null before initializeResources, and still pointing at deleted buffers after
	 * finalizeResources.
	 */
	public static VertexBuffer staticVertexSquare2D;
	public static VertexBuffer staticVertexSquareVerticalFlip2D;
	public static VertexBuffer staticVertexSquareCentered2D;
	
    protected static VertexBuffer sphereVertexBuffer;
    protected static IndexBuffer sphereIndexBuffer;
		
	protected static VertexBuffer boxVertexBuffer;
    protected static IndexBuffer boxIndexBuffer;

	public static void initializeResources()
	{		
		// Each vertex is seven floats: x, y, z, then two values repeating x and y, then 0 and 1.
		// The corner order (0,0), (0,1), (1,0), (1,1) forms two triangles as a strip.
		staticVertexSquare2D = VertexBuffer.create(VertexBuffer.Usage.CORE, 4, true, false, false, false, false, 4, 0, false, true);
		
		FloatBuffer vdata = staticVertexSquare2D.lock();
		
		vdata.put(new float[] 
		{	
			0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f,
			0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 1.0f,
			1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f,
			1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f,
		});
		
		staticVertexSquare2D.unlock();		
		
		// Same corners as the plain square, but the fifth float is 1 - y, so the second pair runs
		// upside down against the position.
		staticVertexSquareVerticalFlip2D = VertexBuffer.create(VertexBuffer.Usage.CORE, 4, true, false, false, false, false, 4, 0, false, false);
		
		FloatBuffer vdata2 = staticVertexSquareVerticalFlip2D.lock();
		
		vdata2.put(new float[] 
		{	
			0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 1.0f,
			0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f,
			1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f,
			1.0f, 1.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f,
		});
		
		staticVertexSquareVerticalFlip2D.unlock();	
		
		// Positions span -1 to 1 around the origin while the fourth and fifth floats still run 0
		// to 1.
		staticVertexSquareCentered2D = VertexBuffer.create(VertexBuffer.Usage.CORE, 4, true, false, false, false, false, 4, 0, false, true);
		
		FloatBuffer vdata3 = staticVertexSquareCentered2D.lock();
		
		vdata3.put(new float[] 
		{	
			-1.0f, -1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f,
			-1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 1.0f,
			1.0f, -1.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f,
			1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f,
		});
		
		staticVertexSquareCentered2D.unlock();		
		
        sphereVertexBuffer = VertexBuffer.create(VertexBuffer.Usage.DEBUG, 12, true, false, false, false, false, 0, 0, false, true);
        FloatBuffer vbuf = sphereVertexBuffer.lock();
        // t is the golden ratio (about 1.618). Normalizing (1, t, 0) and placing its components in
        // the cyclic patterns (±x, ±y, 0), (0, ±x, ±y) and (±y, 0, ±x) gives the twelve
        // icosahedron vertices on the unit sphere, three floats each.
        float t = (float)(1.0 + Math.sqrt(5.0)) / 2.0f;
        RenderVector v = new RenderVector(1.0f, t, 0.0f);
        v.normalize();
        vbuf.put(new float[] {
                -v.getX(), v.getY(), 0.0f,
                v.getX(), v.getY(), 0.0f,
                -v.getX(), -v.getY(), 0.0f,
                v.getX(), -v.getY(), 0.0f,
                0.0f, -v.getX(), v.getY(),
                0.0f, v.getX(), v.getY(),
                0.0f, -v.getX(), -v.getY(),
                0.0f, v.getX(), -v.getY(),
                v.getY(), 0.0f, -v.getX(),
                v.getY(), 0.0f, v.getX(),
                -v.getY(), 0.0f, -v.getX(),
                -v.getY(), 0.0f, v.getX(),
        });
        sphereVertexBuffer.unlock();

        // 49 indices walked as one line strip make 48 segments, which is why setupLineIcosahedron
        // sets num to the count minus one.
        sphereIndexBuffer = IndexBuffer.create(49, false, true);
        IntBuffer ibuf = sphereIndexBuffer.lock();
        ibuf.put(new int[] {
                0, 1, 7, 0, 7, 10, 0, 10, 11, 0, 11, 5, 0, 5, 1,
                0, 5, 9, 1, 5, 9, 5, 4, 9, 4, 3, 9, 8, 3, 9, 1, 8,
                9, 3, 2, 3, 6, 2, 6, 10, 2, 10, 11, 2, 11, 4, 2, 4, 3
        });
        sphereIndexBuffer.unlock();
        
        // Eight cube corners at ±1, three floats each: 0-3 lie on the z = 1 face and 4-7 on the z
        // = -1 face in the same order.
        boxVertexBuffer = VertexBuffer.create(VertexBuffer.Usage.CORE, 8, true, false, false, false, false, 0, 0, false, true);
        vbuf = boxVertexBuffer.lock();
        vbuf.put(new float[] 
        {
            -1.0f, 1.0f, 1.0f,
            -1.0f, -1.0f, 1.0f,
            1.0f, -1.0f, 1.0f,
            1.0f, 1.0f, 1.0f,
            -1.0f, 1.0f, -1.0f,
            -1.0f, -1.0f, -1.0f,
            1.0f, -1.0f, -1.0f,
            1.0f, 1.0f, -1.0f
        });
        boxVertexBuffer.unlock();

        // Read in pairs as 12 lines: the first eight indices outline the z = 1 face, the next
        // eight the z = -1 face, and the last eight join matching corners.
        boxIndexBuffer = IndexBuffer.create(24, false, true);
        ibuf = boxIndexBuffer.lock();
        ibuf.put(new int[] 
        {
            0, 1, 1, 2, 2, 3, 3, 0,
            4, 5, 5, 6, 6, 7, 7, 4,
            0, 4, 1, 5, 2, 6, 3, 7
        });
        boxIndexBuffer.unlock();		
	}
	
	/**
	 * The static fields keep their references after delete, so initializeResources must run again
	 * before any factory or setup method uses them.
	 */
	public static void finalizeResources()
	{
		staticVertexSquare2D.delete();
		staticVertexSquareVerticalFlip2D.delete();
		staticVertexSquareCentered2D.delete();
		sphereVertexBuffer.delete();
		sphereIndexBuffer.delete();
		boxVertexBuffer.delete();
		boxIndexBuffer.delete();
	}
	
	/**
	 * Only texture units 0 and 1 get MODULATE; units 2-7 keep a null environment until
	 * clearTextures or a copy sets them. Both constructors bump Backend.primitiveAllocs.
	 */
	public Primitive()
	{
		type = Type.TRIANGLES;
		
		vertex = null;
		index = null;
		
		offset = 0;
		num = 0;
		
		a = 1.0f;
		b = 1.0f;
		g = 1.0f;
		r = 1.0f;
		
		blendmode = Primitive.BlendMode.OPAQUE;
		
		alphatest = Primitive.TestFunc.ALWAYS;
		alphaval = 0.0f;
		
		texenv[0] = Primitive.TexEnv.MODULATE;
		texenv[1] = Primitive.TexEnv.MODULATE;
		
		texturematrix = null;
		
		depthwrite = true;
		depthtest = Primitive.TestFunc.LESSEQUAL;
		depthOffset = 0.0f;
		
		twosided = false;
		
		statesort = 0;
		
		this.destroyBuffers = false;

		Backend.primitiveAllocs++;
	}
	
	/**
	 * The copy keeps its declared defaults for the fields copyFrom skips: secondaryColor,
	 * materialColor, query, model, modelview, mvp, queued and nofog.
	 */
	public Primitive(Primitive p)
	{
		copyFrom(p);
		
		Backend.primitiveAllocs++;
	}
	
	public final void setVertex(VertexBuffer vertex)
	{
		this.vertex = vertex;
	}
	
	public final void setIndex(IndexBuffer index)
	{
		this.index = index;
	}
	
	public final void setTexture(int unit, Texture texture)
	{
		this.texture[unit] = texture;
	}
	
	public final void setBlendMode(BlendMode mode)
	{
		this.blendmode = mode;
	}
	
	public final void setType(Type type)
	{
		this.type = type;
	}
	
	/**
	 * Bit 30 is set when depth writes are off and bit 29 when blending is not OPAQUE. Bits 20-28
	 * hold the low nine bits of the program id and bits 10-19 the low ten bits of the unit 0
	 * texture id. Example: depthwrite off, ALPHABLEND, program 3 and texture 5 give 2^30 + 2^29 +
	 * 3*2^20 + 5*2^10 = 1613763584. Bit 31 stays clear, so the key is never negative. Because ids
	 * are masked, programs 515 and 3 set the same bits. Nothing calls this automatically.
	 */
	public final void calcState()
	{
		int sort = 0;
		
		if(!depthwrite)
		{
			sort |= 1 << 30;
		}
		
		if(blendmode != BlendMode.OPAQUE)
		{
			sort |= 1 << 29;
		}
		
		if(program != null)
		{
			sort |= (program.getId() & 511) << 20;
		}
		
		if(texture[0] != null)
		{
			sort |= (texture[0].getId() & 1023) << 10;
		}
		
		statesort = sort;
	}
	
	/**
	 * A fresh RenderState with its declared defaults, read only by setDefaultState.
	 */
	private static RenderState defaultState = new RenderState();
	
	/**
	 * Buffers, textures, program, light manager and material objects are shared by reference.
	 * destroyBuffers is reset to false rather than copied.
	 */
	public final void copyFrom(Primitive p)
	{
		type = p.type;

		
		vertex = p.vertex;
		index = p.index;

		
		offset = p.offset;
		num = p.num;
		
		
		blendmode = p.blendmode;
		
		alphatest = p.alphatest;
		alphaval = p.alphaval;
		
		for(int i = 0; i < p.texture.length; i++)
		{
			texture[i] = p.texture[i];
			texenv[i] = p.texenv[i];
		}
		
		// Reuses the Matrix object this primitive already holds, through set, and allocates one
		// with new Matrix only when it holds none; a null source leaves null.
		texturematrix = (p.texturematrix != null) ? ((texturematrix != null) ? texturematrix.set(p.texturematrix) : new Matrix(p.texturematrix)) : null;
		
		depthwrite = p.depthwrite;
		depthtest = p.depthtest;
		
		depthOffset = p.depthOffset;
		
		twosided = p.twosided;

		r = p.r;
		g = p.g;
		b = p.b;
		a = p.a;
		
		statesort = p.statesort;
		
		emissive = p.emissive;
		specular = p.specular;
		shininess = p.shininess;
		
		program = p.program;
		bindings = p.bindings;
		
		lightManager = p.lightManager;
		numSecondaryLights = p.numSecondaryLights;
		
		multipass = p.multipass;		
		
		this.destroyBuffers = false;
		
		this.custom = p.custom;		
		this.clipRect = p.clipRect;
		
		this.rarity = p.rarity;
		
		this.materialInstance = p.materialInstance;
		
		this.nolight = p.nolight;
	}
	
	/**
	 * Unlike copyFrom, this keeps this primitive's vertex and index and also leaves depthOffset,
	 * rarity, materialInstance and nolight untouched.
	 */
	public final void copyFromExceptBuffers(Primitive p)
	{
		type = p.type;
		
		offset = p.offset;
		num = p.num;
		
		
		blendmode = p.blendmode;
		
		alphatest = p.alphatest;
		alphaval = p.alphaval;
		
		for(int i = 0; i < p.texture.length; i++)
		{
			texture[i] = p.texture[i];
			texenv[i] = p.texenv[i];
		}
		
		texturematrix = (p.texturematrix != null) ? ((texturematrix != null) ? texturematrix.set(p.texturematrix) : new Matrix(p.texturematrix)) : null;
		
		depthwrite = p.depthwrite;
		depthtest = p.depthtest;
		
		twosided = p.twosided;

		r = p.r;
		g = p.g;
		b = p.b;
		a = p.a;
		
		statesort = p.statesort;
		
		emissive = p.emissive;
		specular = p.specular;
		shininess = p.shininess;
		
		program = p.program;
		bindings = p.bindings;
		
		lightManager = p.lightManager;
		numSecondaryLights = p.numSecondaryLights;
		
		multipass = p.multipass;		
		
		this.destroyBuffers = false;
		
		this.custom = p.custom;		
		this.clipRect = p.clipRect;
	}
	
	/**
	 * Only RenderState fields are copied, with customstate mapped onto custom; program, bindings,
	 * nofog, geometry, textures and colour stay as they were.
	 */
	public final void copyStateFrom(RenderState state)
	{
		blendmode = state.blendmode;
		
		alphatest = state.alphatest;
		alphaval = state.alphaval;
				
		depthwrite = state.depthwrite;
		depthtest = state.depthtest;
		
		depthOffset = state.depthOffset;
		
		twosided = state.twosided;
		
		this.custom = state.customstate;
		
		this.nolight = state.nolight;
	}
	
	public final void setDefaultState()
	{
		copyStateFrom(defaultState);
	}
	
	public final void setColor(Color color)
	{
		if(color == null)
		{
			a = 1.0f;
			b = 1.0f;
			g = 1.0f;
			r = 1.0f;
		}
		else
		{
			r = color.r;
			g = color.g;
			b = color.b;
			a = color.a;
		}
	}
	
	public final void setColor(float cr, float cg, float cb, float ca)
	{
		r = cr;
		g = cg;
		b = cb;
		a = ca;
	}
	
	/**
	 * Resets all eight units, while the constructor sets environments for units 0 and 1 only.
	 */
	public final void clearTextures()
	{
		for(int i = 0; i < texture.length; i++)
		{
			texture[i] = null;
			texenv[i] = TexEnv.MODULATE;
		}
		
		texturematrix = null;
	}
	
	public final void clearProgram()
	{
		program = null;
		bindings = null;
	}
	
	/**
	 * Returns false when a clip rect is set but empty, when num is zero or below, or when no
	 * vertex buffer is attached; index may be null.
	 */
	public final boolean isValid()
	{
		if(clipRect != null && !clipRect.isVisible())
		{
			return false;
		}
		
		return num > 0 && vertex != null;
	}
	
	@Override
	public final Primitive clone()
	{
		return new Primitive(this);
	}
	
	/**
	 * A 0-1 square as a two-triangle strip with the white built-in texture on unit 0. Depth test
	 * ALWAYS with depth writes off means it draws over existing depth without changing it.
	 */
	public static Primitive createSquare2D()
	{
		Primitive p = new Primitive();
		p.type = Primitive.Type.TRIANGLESTRIP;
		p.num = 2;
		p.vertex = Primitive.staticVertexSquare2D;
		p.texture[0] = BuiltinTexture.getWhite();
		p.depthtest = Primitive.TestFunc.ALWAYS;
		p.depthwrite = false;
		
		return p;
	}
	
	public static Primitive createSquareVerticalFlip2D()
	{
		Primitive p = new Primitive();
		p.type = Primitive.Type.TRIANGLESTRIP;
		p.num = 2;
		p.vertex = Primitive.staticVertexSquareVerticalFlip2D;
		p.texture[0] = BuiltinTexture.getWhite();
		p.depthtest = Primitive.TestFunc.ALWAYS;
		p.depthwrite = false;
		
		return p;
	}
	
	/**
	 * Same as createSquare2D plus setColor, so a null colour gives opaque white.
	 */
	public static Primitive createColoredSquare2D(Color color)
	{
		Primitive p = new Primitive();
		p.type = Primitive.Type.TRIANGLESTRIP;
		p.num = 2;
		p.setColor(color);
		p.vertex = Primitive.staticVertexSquare2D;
		p.texture[0] = BuiltinTexture.getWhite();
		p.depthtest = Primitive.TestFunc.ALWAYS;
		p.depthwrite = false;
		
		return p;
	}
	
	public static Primitive createColoredSquareVerticalFlip2D(Color color)
	{
		Primitive p = new Primitive();
		p.type = Primitive.Type.TRIANGLESTRIP;
		p.num = 2;
		p.setColor(color);
		p.vertex = Primitive.staticVertexSquareVerticalFlip2D;
		p.texture[0] = BuiltinTexture.getWhite();
		p.depthtest = Primitive.TestFunc.ALWAYS;
		p.depthwrite = false;

		return p; 
	}
	
	/**
	 * Lighting and fog are turned off after copying the default state, and unit 0 is left
	 * untextured. It reads sphereIndexBuffer, so initializeResources must have run.
	 */
	public static void setupLineIcosahedron(Primitive p)
	{
		p.vertex = Primitive.sphereVertexBuffer;
		p.index = Primitive.sphereIndexBuffer;
		p.num = Primitive.sphereIndexBuffer.getNumIndex() - 1;
		p.type = Primitive.Type.LINESTRIP;
		p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
		p.nolight = true;
        p.nofog = true;
        p.texture[0] = null;
	}
	
	/**
	 * 24 indices / 2 = 12 separate lines around ±1 on each axis, with the same state as
	 * setupLineIcosahedron.
	 */
	public static void setupLineBox(Primitive p)
	{
		p.vertex = Primitive.boxVertexBuffer;
		p.index = Primitive.boxIndexBuffer;
		p.num = Primitive.boxIndexBuffer.getNumIndex() / 2;
		p.type = Primitive.Type.LINES;
		p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
		p.nolight = true;
        p.nofog = true;
        p.texture[0] = null;
	}
}
