package com.torrodex.client.resources.textures;

/**
 * A texture made from a {@link java.awt.image.BufferedImage} (see {@link ImageTextureLoader}).
 */
public class ImageTexture extends Texture {
}
