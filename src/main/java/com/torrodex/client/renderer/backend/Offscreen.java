/*
 * Provides a render target whose output ends up in a texture. When FBOs are enabled it draws into
 * an FBO. If the FBO cannot be created or activated, this instance drops to a fallback for good:
 * drawing goes to the window back buffer, and deactivate() copies it into a mipmap texture no
 * larger than the window. init() sets the wanted size and flags; getTexture, the size getters and
 * readPixels follow whichever path is active.
 */
package com.torrodex.client.renderer.backend;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.options.Options;
import com.torrodex.client.resources.textures.RawTexture;
import com.torrodex.client.resources.textures.RawTextureLoader;
import com.torrodex.client.resources.textures.Texture;

import java.nio.ByteBuffer;

import static org.lwjgl.opengl.EXTFramebufferObject.GL_COLOR_ATTACHMENT0_EXT;
import static org.lwjgl.opengl.GL11.GL_BACK;
import static org.lwjgl.opengl.GL11.GL_RGB;
import static org.lwjgl.opengl.GL11.GL_RGB8;
import static org.lwjgl.opengl.GL11.GL_RGBA;
import static org.lwjgl.opengl.GL11.GL_RGBA8;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE;
import static org.lwjgl.opengl.GL11.glBindTexture;
import static org.lwjgl.opengl.GL11.glCopyTexSubImage2D;
import static org.lwjgl.opengl.GL11.glReadBuffer;
import static org.lwjgl.opengl.GL11.glReadPixels;

public class Offscreen
extends Target {

    /**
     * Starts from the option and is set false after an FBO failure; nothing in this class sets it
     * back to true.
     */
    private boolean useFBO = !Options.useFBO.disabled();
    private FBO fbo;
    private RawTexture texture;
    private int wantedWidth;
    private int wantedHeight;
    /**
     * Size of the current fallback texture, compared to decide when it must be recreated.
     */
    private int clampedWidth;
    private int clampedHeight;
    /**
     * The wanted values are kept so activate() can rerun init() after an FBO failure.
     */
    private boolean wantedSquare;
    private boolean wantedMipMap;
    private boolean wantedAlpha;
    private boolean wantedAniso;

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        delete();
    }

    /**
     * Example: a 1280x720 window and a wanted 1024x1024 square give 1024x720, then 720x720. The
     * texture is recreated only when that result differs from the previous size.
     */
    private void verifyAndCreateTextureForBackBuffer() {

        // Without an FBO, a mipmap texture is filled by copying from the back buffer,
        // so its size is limited to the window size.

        int clampWidth = WurmClientBase.getGameWindow().getWidth();
        int clampHeight = WurmClientBase.getGameWindow().getHeight();


        // Take the lower of wanted and actual size
        if (wantedWidth < clampWidth) clampWidth = wantedWidth;
        if (wantedHeight < clampHeight) clampHeight = wantedHeight;

        // If square, adjust to the lowest of the two
        if (wantedSquare) {
            if (clampWidth < clampHeight) clampHeight = clampWidth;
            else clampWidth = clampHeight;
        }
        

        // Create a new texture if the size is different
        if (texture != null && (clampWidth != clampedWidth || clampHeight != clampedHeight)) {
            RawTextureLoader.deleteTexture(texture);
            texture = null;
        }
        if (texture == null) {
            texture = RawTextureLoader.newMipmapTexture(clampWidth, clampHeight, false, false, wantedAniso);
            clampedWidth = clampWidth;
            clampedHeight = clampHeight;
        }
    }
    
    /**
     * Deletes any earlier FBO but keeps an existing fallback texture, which is reused if its
     * clamped size is unchanged.
     */
    public void init(int width, int height, boolean depth, boolean squareSize, boolean wantMipMap, boolean wantAlpha, boolean wantAnisotropy) {
        wantedWidth = width;
        wantedHeight = height;
        wantedSquare = squareSize;
        wantedMipMap = wantMipMap;
        wantedAlpha = wantAlpha;
        wantedAniso = wantAnisotropy;
        
        if (fbo != null) {
            fbo.delete();
        }
        fbo = null;

        if (useFBO) {
            fbo = new FBO(width, height, depth, true, true, wantMipMap, wantedAniso, wantAlpha ? GL_RGBA : GL_RGB, wantAlpha ? GL_RGBA8 : GL_RGB8);
            boolean v = fbo.init();
            // On failure the FBO is deleted and FBO use is turned off for this instance.
            if (!v) {
                System.out.println("Failed initializing FBO for offscreen: " + width + "x" + height + " - fallback path triggered");
                fbo.delete();
                fbo = null;
                useFBO = false;
            }
        }

        if (fbo == null) {
            // The fallback texture is always created as a mipmap texture, whatever wantMipMap was.
            verifyAndCreateTextureForBackBuffer();
        }
    }

    public void delete() {
        if (fbo != null) {
            fbo.delete();
        }
        if (texture != null) {
            RawTextureLoader.deleteTexture(texture);
        }
        fbo = null;
        texture = null;
    }

    public Texture getTexture() {
        if (fbo != null) {
            return fbo.getTexture();
        } else {
            return texture;
        }
    }

    @Override
    public boolean activate() {
        // An activation failure reinitializes through init() with depth set to false and then
        // continues on the fallback path.
        if (fbo != null) {
            if (fbo.activate()) {
                return true;
            }
            System.out.println("Failed activating FBO for offscreen: " + fbo.getWidth() + "x" + fbo.getHeight() + " - fallback path triggered");
            fbo.delete();
            fbo = null;
            useFBO = false;
            init(wantedWidth, wantedHeight, false, wantedSquare, wantedMipMap, wantedAlpha, wantedAniso);
        }

        // Also runs every activation on the fallback path, so a window resize recreates the
        // texture at the next activate().
        verifyAndCreateTextureForBackBuffer();
        if (texture != null) {
            glBindTexture(GL_TEXTURE_2D, 0);
            return true;
        }

        return false;
    }

    @Override
    public void deactivate() {
        if (fbo != null) {
            fbo.deactivate();
        } else if (texture != null) {

            // Copies a region the size of the texture from the lower-left corner of the back
            // buffer into mip level 0.
            glBindTexture(GL_TEXTURE_2D, texture.getId());
            glReadBuffer(GL_BACK);
            glCopyTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, 0, 0, texture.getWidth(), texture.getHeight());

            glBindTexture(GL_TEXTURE_2D, 0);
                
        }
    }

    @Override
    public int getWidth() {
        if (fbo != null) {
            return fbo.getWidth();
        }
        return texture != null ? texture.getWidth() : 0;
    }

    @Override
    public int getHeight() {
        if (fbo != null) {
            return fbo.getHeight();
        }
        return texture != null ? texture.getHeight() : 0;
    }

    @Override
    public int getBackingWidth() {
        if (fbo != null) {
            return fbo.getBackingWidth();
        }
        // Without an FBO the drawing happens in the window, so the backing size is the window
        // size.
        return WurmClientBase.getGameWindow().getWidth();
    }

    @Override
    public int getBackingHeight() {
        if (fbo != null) {
            return fbo.getBackingHeight();
        }
        return WurmClientBase.getGameWindow().getHeight();
    }

    /**
     * Reads RGB bytes from the FBO's first color attachment or the back buffer, and always returns
     * true. Each row takes width * 3 bytes padded to the GL pack alignment; for example, 100x50
     * needs 15000 bytes.
     */
    public boolean readPixels(int x, int y, int width, int height, ByteBuffer buffer) {
        if (fbo != null) {
            glReadBuffer(GL_COLOR_ATTACHMENT0_EXT);
        } else {
            glReadBuffer(GL_BACK);
        }
        glReadPixels(x, y, width, height, GL_RGB, GL_UNSIGNED_BYTE, buffer);
        return true;
    }

}
