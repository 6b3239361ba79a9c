package com.torrodex.client.util;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Frustum;

import java.nio.FloatBuffer;

import org.lwjgl.opengl.EXTTextureCompressionS3TC;
import org.lwjgl.opengl.EXTTextureFilterAnisotropic;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GLContext;
import org.lwjgl.util.glu.GLU;

/**
 * A holding place for misc static OpenGL functions.
 */
public class GLHelper {

    // Occlusion query support
    public static enum GLSupport {
        /**
         * CORE is chosen when the context is OpenGL 1.5. EXT is chosen when only
         * GL_ARB_occlusion_query is present.
         */
        CORE, EXT, NOT_SUPPORTED
    }

    /**
     * This stays null until initialize runs, and isOcclusionQueryAvailable treats null as
     * available, so initialize must run first.
     */
    public static GLSupport occlusionQueries;

    private static boolean isAnisoAvailable;
    private static int maxAnisoAvailable;

    private static boolean compressTextures = false;


    /**
     * Needs a current GL context, because it issues GL queries.
     */
    public static void initialize() {
        isAnisoAvailable = WurmClientBase.isExtensionAvailable("GL_EXT_texture_filter_anisotropic");
        // The maximum is only used when isAnisoAvailable is true.
        maxAnisoAvailable = GL11.glGetInteger(EXTTextureFilterAnisotropic.GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT);

        // This resets whatever setCanCompressTextures stored earlier. Later setter calls override
        // the detected value.
        compressTextures = WurmClientBase.isExtensionAvailable("GL_EXT_texture_compression_s3tc");

        occlusionQueries = GLContext.getCapabilities().OpenGL15 ? GLSupport.CORE : (WurmClientBase.isExtensionAvailable("GL_ARB_occlusion_query") ? GLSupport.EXT : GLSupport.NOT_SUPPORTED);
    }

    /**
     * Returns true if texture compression is supported and can be used.
     *
     * @return True if texture compression is supported and the user wants it.
     */
    public static boolean canCompressTextures() {
        return compressTextures;
    }

    /**
     * Sets whether texture compression is allowed in the current system.
     *
     * @param val True to allow texture compression, false to disable it.
     */
    public static void setCanCompressTextures(boolean val) {
        compressTextures = val;
    }

    /**
     * Returns true if occlusion queries are available.
     *
     * @return True if occlusion queries are available, false otherwise.
     */
    public static boolean isOcclusionQueryAvailable() {
        return occlusionQueries != GLSupport.NOT_SUPPORTED;
    }

    /**
     * Returns true if normal maps can and should be used by the application.
     *
     * @return True if normal maps are available and enabled - false otherwise.
     */
    public static boolean useNormalMaps() {
        return Options.normalMapping.value() && Options.useGLSL.inCore();
    }

    /**
     * Returns true if deferred shading (For lighting and/or post-processing) is available and enabled.
     *
     * @return True if deferred shading is enabled.
     */
    public static boolean useDeferredShading() {
        // A rendererType of 0 turns deferred shading off. Both FBOs and GLSL must also be in core.
        return Options.rendererType.value() != 0 && Options.useFBO.inCore() && Options.useGLSL.inCore();
    }

    /**
     * Helper method which applies Anisotropic texture filtering to the current texture.
     */
    public static void setAnisotropicTextureFiltering() {
        if (!isAnisoAvailable) {
            return;
        }
        int wantedAniso;
        // Levels 1 to 4 map to 2, 4, 8 and 16. Level 0 or any other value leaves the bound texture
        // unchanged.
        switch (Options.anisotropicFilteringLevel.value()) {
            case 0:
                return;
            case 1:
                wantedAniso = 2;
                break;
            case 2:
                wantedAniso = 4;
                break;
            case 3:
                wantedAniso = 8;
                break;
            case 4:
                wantedAniso = 16;
                break;
            default:
                return;
        }
        // Clamped to the hardware limit. For example, level 4 with a maximum of 8 sets 8.
        int newAniso = Math.min(maxAnisoAvailable, wantedAniso);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, EXTTextureFilterAnisotropic.GL_TEXTURE_MAX_ANISOTROPY_EXT, newAniso);
    }


    /**
     * Helper method debug messages for texture compression.
     *
     * @param aInternalFormat The internal GL texture format
     * @return A String describing the texture format.
     */
    public static String getInternalTextureFormatAsString(int aInternalFormat) {
        String lReturn;

        switch (aInternalFormat) {
            case GL11.GL_RGB:
                lReturn = "GL_RGB";
                break;
            case GL11.GL_RGB8:
                lReturn = "GL_RGB8";
                break;
            case GL11.GL_RGB4:
                lReturn = "GL_RGB4";
                break;
            case GL11.GL_RGBA:
                lReturn = "GL_RGBA";
                break;
            case GL13.GL_COMPRESSED_ALPHA:
                lReturn = "GL_COMPRESSED_ALPHA";
                break;
            case GL13.GL_COMPRESSED_INTENSITY:
                lReturn = "GL_COMPRESSED_INTENSITY";
                break;
            case GL13.GL_COMPRESSED_LUMINANCE:
                lReturn = "GL_COMPRESSED_LUMINANCE";
                break;
            case GL13.GL_COMPRESSED_LUMINANCE_ALPHA:
                lReturn = "GL_COMPRESSED_LUMINANCE_ALPHA";
                break;
            case GL13.GL_COMPRESSED_RGB:
                lReturn = "GL_COMPRESSED_RGB";
                break;
            case GL13.GL_COMPRESSED_RGBA:
                lReturn = "GL_COMPRESSED_RGBA";
                break;
            case EXTTextureCompressionS3TC.GL_COMPRESSED_RGB_S3TC_DXT1_EXT:
                lReturn = "GL_COMPRESSED_RGB_S3TC_DXT1_EXT";
                break;
            case EXTTextureCompressionS3TC.GL_COMPRESSED_RGBA_S3TC_DXT1_EXT:
                lReturn = "GL_COMPRESSED_RGBA_S3TC_DXT1_EXT";
                break;
            case EXTTextureCompressionS3TC.GL_COMPRESSED_RGBA_S3TC_DXT3_EXT:
                lReturn = "GL_COMPRESSED_RGBA_S3TC_DXT3_EXT";
                break;
            case EXTTextureCompressionS3TC.GL_COMPRESSED_RGBA_S3TC_DXT5_EXT:
                lReturn = "GL_COMPRESSED_RGBA_S3TC_DXT5_EXT";
                break;
            default:
                lReturn = "Unknown Internal format: " + aInternalFormat;
        }

        return lReturn;
    }

    /**
     * Attempts to convert the coordinates of a 2D screen position to a 3D object in the game world under the mouse
     * cursor.
     * This will only work if a Depth renderbuffer is active.
     *
     * @param screenWidth  The width of the screen
     * @param screenHeight The height of the screen
     * @param mouseX       The X position of the mouse cursor
     * @param mouseY       The Y position of the mouse cursor
     * @return An array of 3 floats representing the resolved X,Y,Z coordinates of the location under the cursor.
     */
    public static float[] screenPosToWorld(int screenWidth, int screenHeight, int mouseX, int mouseY) {
        int[] viewport = {0, 0, screenWidth, screenHeight};

        FloatBuffer modelview = Frustum.modelviewBuffer;
        FloatBuffer projection = Frustum.projectionBuffer;

        // The shared Frustum buffers are overwritten. clear/put/flip leaves each one positioned at
        // 0 with its limit at the matrix length, as gluUnProject expects.
        modelview.clear();
        modelview.put(Frustum.mainFrustum.modelviewMatrix);
        modelview.flip();

        projection.clear();
        projection.put(Frustum.mainFrustum.projectionMatrix);
        projection.flip();

        float winX = mouseX;
        // GL window rows count from the bottom. For example, a height of 768 with mouseY 100 reads
        // row 668.
        float winY = viewport[3] - mouseY;
        float winZ = 0;

        FloatBuffer depthBuffer = BufferUtil.floatBuffer(1);
        depthBuffer.rewind();
        // Reads the depth value under the cursor, so the depth buffer must still hold the rendered
        // scene.
        GL11.glReadPixels(mouseX, (int) winY, 1, 1, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, depthBuffer);
        winZ = depthBuffer.get(0);

        float[] poss = new float[3];
        FloatBuffer worldPos = BufferUtil.floatBuffer(3);
        GLU.gluUnProject(winX, winY, winZ, modelview, projection, BufferUtil.wrap(viewport), worldPos);
        BufferUtil.unwrap(poss);
        poss[0] = worldPos.get(0);
        poss[1] = worldPos.get(1);
        poss[2] = worldPos.get(2);
        return poss;
    }

    public static boolean checkGlError(String errorName) {
        // With debugs disabled, glGetError is never called, so errors stay queued for a later
        // check.
        if (!Options.debugsEnabled.value()) {
            return false;
        }
        int errors = 0;

        int errorId;
        // GL can hold several error flags, and each glGetError call returns and clears one, so the
        // loop drains them all.
        while ((errorId = GL11.glGetError()) != GL11.GL_NO_ERROR) {
            ++errors;
            System.out.println(errorName + ": " + getGlErrorString(errorId));
        }

        return errors > 0;
    }

    public static boolean checkGlError(String errorName, Object owner) {
        if (!Options.debugsEnabled.value()) {
            return false;
        }
        int errors = 0;

        int errorId;
        while ((errorId = GL11.glGetError()) != GL11.GL_NO_ERROR) {
            ++errors;
            // The owner is appended directly after errorName with no separator.
            System.out.println(errorName + owner + ": " + getGlErrorString(errorId));
        }

        return errors > 0;
    }

    public static String getGlErrorString(int errorId) {
        // The GLU description is followed by the numeric id in parentheses.
        return GLU.gluErrorString(errorId) + " (" + errorId + ")";
    }

}
