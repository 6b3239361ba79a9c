package com.torrodex.client.resources.textures;

import com.torrodex.client.options.Options;
import com.torrodex.client.util.BufferUtil;
import com.torrodex.client.util.GLHelper;
import com.torrodex.math.FastMath;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.lwjgl.util.glu.GLU;

import static org.lwjgl.opengl.EXTTextureCompressionS3TC.GL_COMPRESSED_RGBA_S3TC_DXT5_EXT;
import static org.lwjgl.opengl.EXTTextureCompressionS3TC.GL_COMPRESSED_RGB_S3TC_DXT1_EXT;
import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE;
import static org.lwjgl.opengl.GL12.GL_TEXTURE_MAX_LEVEL;
import static org.lwjgl.opengl.GL13.GL_TEXTURE_COMPRESSED;
import static org.lwjgl.opengl.GL13.GL_TEXTURE_COMPRESSED_IMAGE_SIZE;
import static org.lwjgl.opengl.GL13.glCompressedTexImage2D;
import static org.lwjgl.opengl.GL14.GL_GENERATE_MIPMAP;
import static org.lwjgl.opengl.SGISGenerateMipmap.GL_GENERATE_MIPMAP_SGIS;

/**
 * Treat this class's methods as package local.
 *
 */
public final class TextureLoader {

	/** Used when logging information. */
	private static final Logger logger = Logger.getLogger(TextureLoader.class.getName());

	/** <p>An <code>enum</code> the defines various types of filtering
	 * methods. Filtering methods are basically used when scaling textures.</p>
	 *
	 * <p>The <code>MIPMAP</code> and <code>MIPMAPNEAREST</code> <code>Filter</code>
	 * types make use of mip-maps. Mip-maps are levels of scaled image that will
	 * actually be rendered if minification is forced on a texture (i.e when scaling).</p>
	 *
	 */
	public static enum Filter {

		/** Filter that does <i>linear</i> magnification and trilinear mip-mapped minification. */
		MIPMAP,

		/** Filter that does <i>linear</i> scaling. */
		LINEAR,

		/** Filter that does <i>nearest neighbour</i> scaling. */
		NEAREST,

		/** Filter that does <i>nearest neighbour</i> magnification and mip-mapped minification from the nearest level. */
		MIPMAPNEAREST
	}

	/**
	 * One direct buffer shared by every upload and resized in place; nothing locks it, so uploads
	 * must not run at the same time.
	 */
	private static ByteBuffer dataBuffer = BufferUtil.newByteBuffer(1 << 20);
	/**
	 * Counts large textures in a row that fit in a quarter of the buffer; growing the buffer or a
	 * larger texture resets it.
	 */
	private static int bufferOversized = 0;

	/**
	 * Unused constructor.
	 */
	private TextureLoader() {}

	/**
	 * Do not call this unless AWT thread.
	 *
	 * @param img image data
	 * @param useScaling allow scaling of the image if too large for the computer
	 * @return the image converted to raw byte data
	 */
	static PreProcessedTextureData preprocessImage(final BufferedImage img, final boolean useScaling) {
		final long startTime = System.nanoTime();
		int width = img.getWidth();
		int height = img.getHeight();
		float scale = 1.0f;
		if (useScaling) {
			final int maximumTextureSize = Options.getTextureSize(Options.maxTextureSize);
			// Halves both sides until neither exceeds the limit, with integer division. E.g.
			// 3000x1000 with a 1024 limit gives 750x250 at scale 0.25.
			while (width > maximumTextureSize || height > maximumTextureSize) {
				width /= 2;
				height /= 2;
				scale /= 2;
			}

			if (Options.USE_DEV_DEBUG && logger.isLoggable(Level.FINER) && scale != 1.0f) {
				logger.finer("Scaled texture from " + img.getWidth() + 'x' + img.getHeight() + " (WxH) to " + width + 'x' + height + " (WxH), scale: " + scale +  ", MaxtextureSize is: " + maximumTextureSize);
			}
		}

		final boolean hasAlpha = img.getColorModel().hasAlpha();
		final BufferedImage targetImage = new BufferedImage(width, height, hasAlpha ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR);
		final Graphics2D g = (Graphics2D)targetImage.getGraphics();
		if (scale != 1.0f) {
			g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			// Draws the source shrunk by the same factor into the smaller target.
			g.setTransform(AffineTransform.getScaleInstance(scale, scale));
		}
		if (hasAlpha) {
			// Copies source pixels, alpha included, instead of blending them over the target.
			g.setComposite(AlphaComposite.Src);
		}
		g.drawImage(img, 0, 0, null);
		g.dispose();
		// Interleaved bytes, 4 per pixel with alpha and 3 without, so the length is width * height
		// * 4 or 3.
		final byte[] data = (byte[])targetImage.getRaster().getDataElements(0, 0, width, height, null);
		if (Options.USE_DEV_DEBUG && logger.isLoggable(Level.FINER)) {
			logger.finer(((System.nanoTime() - startTime) / 1000L) + "us to load and scale image, scale: " + scale);
		}
		return new PreProcessedTextureData(data, width, height, hasAlpha);
	}

	/**
	 * Checks with a proxy texture whether a square texture of the given size is supported.
	 *
	 * @param size the width and height to test
	 * @return true if the proxy texture reports the requested size
	 */
	public static boolean initProxyTexture(final int size) {
		final int format = getFormat(false, false);
		// The proxy target only checks the request and allocates no storage; an unsupported size
		// reads back a width of 0.
		glTexImage2D(GL_PROXY_TEXTURE_2D, 0, format, size, size, 0, GL_RGB, GL_UNSIGNED_BYTE, (ByteBuffer)null);
		final int realSize = glGetTexLevelParameteri(GL_PROXY_TEXTURE_2D, 0, GL_TEXTURE_WIDTH);
		return realSize == size;
	}

	/**
	 * Sets up a texture based on the supplied preprocessed raw data and filter type.
	 *
	 * @param texture texture to load data into
	 * @param data the preprocessed data
	 * @param filter the filtering you want to use
	 * @param doCompress true if the texture should be converted to a compressed format
	 * @param useWrap true to repeat the texture, false to clamp it to the edge
	 * @param anisotropicFiltering true if you want to enable anisotropic filtering
	 * @return true if the texture was uploaded
	 */
	public static boolean initTexture(final Texture texture, final PreProcessedTextureData data, final Filter filter, final boolean doCompress, final boolean useWrap, final boolean anisotropicFiltering) {
		// Every parameter set below applies to the texture bound here.
		glBindTexture(GL_TEXTURE_2D, texture.getId());
		if (useWrap) {
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT);
		}
		else {
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
		}

		switch (filter) {
			case MIPMAP:
				glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
				glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR);
				break;

			case LINEAR:
				glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
				glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
				break;

			case NEAREST:
				glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
				glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
				break;

			case MIPMAPNEAREST:
				glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
				// Samples bilinearly within the nearest mip level.
				glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_NEAREST);
		}

		if (anisotropicFiltering) {
			GLHelper.setAnisotropicTextureFiltering();
		}

		// Assume a 1MB image; this can be increased later if necessary
		int bufferShrinkThreshold = 1 << 20;
		final byte[] rawBytes = data.getRaster();
		if (rawBytes.length > dataBuffer.capacity()) {
			int cap = dataBuffer.capacity();
			while (cap < rawBytes.length) {
				// Grows by a factor of four until the raster fits, e.g. a 1 MB buffer and a
				// 3,000,000-byte raster give 4 MB.
				cap <<= 2;
			}
			// Old contents are not kept; each upload refills the buffer from the start.
			BufferUtil.deallocate(dataBuffer);
			dataBuffer = BufferUtil.newByteBuffer(cap);
			if (Options.logExtraErrors.value()) {
				System.out.println("Increasing image buffer to " + cap);
			}
			bufferOversized = 0;
		}
		else if (rawBytes.length > bufferShrinkThreshold) {
			// If this is a large texture (over an arbitrary 1MB) and it needs no
			// more than a quarter of the buffer, count it; after enough such
			// textures in a row, shrink the buffer to a quarter.
			if (rawBytes.length <= (dataBuffer.capacity() / 4)) {
				++bufferOversized;
				// The 51st such texture shrinks the buffer to a quarter, e.g. 16 MB to 4 MB while
				// 2 MB textures keep arriving. Textures of 1 MB or less neither count nor reset.
				if (bufferOversized > 50) {
					bufferOversized = 0;
					final int newCap = dataBuffer.capacity() / 4;
					BufferUtil.deallocate(dataBuffer);
					dataBuffer = BufferUtil.newByteBuffer(newCap);
					if (Options.logExtraErrors.value()) {
						System.out.println("Decreasing image buffer to " + newCap);
					}
				}
			}
			else {
				bufferOversized = 0;
			}
		}

		final int width = data.getWidth();
		final int height = data.getHeight();
		final boolean hasAlpha = data.hasAlpha();
		final boolean isDDS = data.isDDS();
		final boolean isCompressed = data.isCompressed();
		int format;
		if (isDDS || isCompressed) {
			// Temporarily make sure that compression is enabled, including S3TC
			final boolean prevSet = Options.useCompressedTexture.value();
			final boolean prevS3TC = Options.useCompressedTextureS3TC.value();
			if (isCompressed) {
				Options.useCompressedTexture.set(true);
				Options.useCompressedTextureS3TC.set(true);
			}
			format = getFormat(hasAlpha, true);
			if (isCompressed) {
				Options.useCompressedTextureS3TC.set(prevS3TC);
				Options.useCompressedTexture.set(prevSet);
			}
		}
		else {
			format = getFormat(hasAlpha, doCompress);
		}

		if (!isDDS && !isCompressed) {
			final ByteBuffer bytes = dataBuffer;
			bytes.clear();
			bytes.put(rawBytes);
			bytes.flip();

			// gluBuild2DMipmaps rescales to power-of-two sizes itself, so it is used when such
			// textures are unsupported, or when mipmaps are wanted but cannot be generated
			// automatically.
			final boolean isNonPowerOfTwo = !FastMath.isPowerOfTwo(height) || !FastMath.isPowerOfTwo(width);
			final boolean wantsMipmap = filter == Filter.MIPMAP || filter == Filter.MIPMAPNEAREST;
			final boolean requiresGluMipmap = isNonPowerOfTwo && Options.useNonPowerOfTwo.disabled();
			final boolean usegluBuildMipmap = requiresGluMipmap || (wantsMipmap && Options.useAutoMipMaps.disabled());
			// Actually upload the texture
			if (!usegluBuildMipmap) {
				if (wantsMipmap) {
					if (Options.useAutoMipMaps.inCore()) {
						// Must be set before glTexImage2D so the mip levels are generated from
						// this upload.
						glTexParameteri(GL_TEXTURE_2D, GL_GENERATE_MIPMAP, GL_TRUE);
					}
					else if (Options.useAutoMipMaps.inExtension()) {
						glTexParameteri(GL_TEXTURE_2D, GL_GENERATE_MIPMAP_SGIS, GL_TRUE);
					}
				}
				if (hasAlpha) {
					glTexImage2D(GL_TEXTURE_2D, 0, format, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, bytes);
				}
				else {
					glTexImage2D(GL_TEXTURE_2D, 0, format, width, height, 0, GL_RGB, GL_UNSIGNED_BYTE, bytes);
				}
			}
			else {
				if (hasAlpha) {
					GLU.gluBuild2DMipmaps(GL_TEXTURE_2D, format, width, height, GL_RGBA, GL_UNSIGNED_BYTE, bytes);
				}
				else {
					GLU.gluBuild2DMipmaps(GL_TEXTURE_2D, format, width, height, GL_RGB, GL_UNSIGNED_BYTE, bytes);
				}
			}

			if (doCompress && GLHelper.canCompressTextures()) {
				boolean wasError = false;
				boolean wasOOM = false;
				// glGetError returns one queued error per call, so loop until the queue is empty.
				int error = glGetError();
				while (error != GL_NO_ERROR) {
					System.out.println("Problem with compressed textures: " + GLHelper.getGlErrorString(error));
					wasError = true;
					wasOOM |= error == GL_OUT_OF_MEMORY;
					error = glGetError();
				}
				// Any error other than out-of-memory turns compression off for all later textures
				// and retries once with doCompress false, which cannot recurse again.
				// Out-of-memory fails without a retry.
				if (wasError) {
					if (!wasOOM) {
						Options.useCompressedTexture.set(false);
						System.out.println("Error during compression, disabling compressed textures");
						return initTexture(texture, data, filter, false, useWrap, anisotropicFiltering);
					}
					else {
						return false;
					}
				}
			}

			if (Options.USE_DEV_DEBUG && logger.isLoggable(Level.FINER)) {
				glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_COMPRESSED);
				final int internalFormat = glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_INTERNAL_FORMAT);
				int imageSize;
				if (isCompressed) {
					imageSize = glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_COMPRESSED_IMAGE_SIZE);
				}
				else {
					imageSize = -1;
				}
				logger.finer("Texture obj: " + texture + ", Is Compressed?: " + isCompressed + ", internal format: " + GLHelper.getInternalTextureFormatAsString(internalFormat) + (isCompressed ? (", compressed image size: " + imageSize) : ""));
				int error;
				boolean wasOOM = false;
				while ((error = glGetError()) != GL_NO_ERROR) {
					logger.warning("problem getting image details glTexImage2D " + GLU.gluGetString(error));
					wasOOM |= error == GL_OUT_OF_MEMORY;
				}
				if (wasOOM) {
					return false;
				}
			}
			final int realWidth = glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_WIDTH);
			// A level-0 width of zero means the upload did not take.
			return realWidth > 0;
		}
		else {
			uploadPreCompressedTexture(data, format, !isDDS && isCompressed);
			// The shared buffer is cleared again after the compressed upload.
			dataBuffer.clear();
			final int realWidth = glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_WIDTH);
			assert realWidth == width : "width: " + width + ", realWidth: " + realWidth;
			return realWidth > 0;
		}
	}

	private static void uploadPreCompressedTexture(final PreProcessedTextureData data, final int format, final boolean createMipmaps) {
		final ByteBuffer bytes = dataBuffer;
		final byte[] rawBytes = data.getRaster();
		final int width = data.getWidth();
		int levelW = width;
		final int height = data.getHeight();
		int levelH = height;
		final int mipLevels = data.getMipMapCount();
		int realLevel = 0;
		final int maxSize = Options.getTextureSize(Options.maxTextureSize);
		int bufSize, pixelsArea;
		int srcOffset = 0;
		for (int level = 0; level < mipLevels; ++level) {
			// Round the level's dimensions up to whole 4x4 blocks
			pixelsArea = ((levelW + 3) & ~3) * ((levelH + 3) & ~3);
			// 827611204 is the FOURCC "DXT1", which uses half a byte per pixel
			if (data.getFOURCC() == 827611204) {
				bufSize = pixelsArea / 2;
			}
			else {
				bufSize = pixelsArea;
			}

			// The raster must hold every level back to back, largest first.
			assert rawBytes.length >= (srcOffset + bufSize);

			// Skip levels larger than the maximum texture size, but always upload the last one
			if ((levelW <= maxSize && levelH <= maxSize) || (level == (mipLevels - 1))) {
				bytes.clear();
				bytes.put(rawBytes, srcOffset, bufSize);
				bytes.flip();

				int error, compressError;
				// Drain stale errors so compressError reflects only this upload.
				while ((error = glGetError()) != GL_NO_ERROR) {
					logger.warning("While cleaning error state: " + GLHelper.getGlErrorString(error));
					System.out.println("While cleaning error state: " + GLHelper.getGlErrorString(error));
				}
				// Actually upload the texture
				glCompressedTexImage2D(GL_TEXTURE_2D, realLevel, format, levelW, levelH, 0, bytes);
				compressError = glGetError();
				if (compressError != GL_NO_ERROR) {
					logger.severe("glCompressedTexImage2D failed: " + GLHelper.getGlErrorString(compressError));
					System.out.println("glCompressedTexImage2D failed: " + GLHelper.getGlErrorString(compressError));
				}
				++realLevel;
			}

			// The source offset advances past skipped levels too.
			srcOffset += bufSize;
			levelW /= 2;
			levelH /= 2;
			// Keeps non-square chains valid, e.g. 8x2 goes to 4x1 and then 2x1, not 2x0.
			if (levelW == 0) {
				levelW = 1;
			}
			if (levelH == 0) {
				levelH = 1;
			}
		}
		// Limits sampling to the levels actually uploaded.
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAX_LEVEL, realLevel - 1);
	}

	/**
	 * DXT5 with alpha and DXT1 without, only when compression is requested and available;
	 * otherwise 8 bits per channel.
	 */
	private static int getFormat(final boolean hasAlpha, final boolean doCompress) {
		if (doCompress && GLHelper.canCompressTextures()) {
			return hasAlpha ? GL_COMPRESSED_RGBA_S3TC_DXT5_EXT : GL_COMPRESSED_RGB_S3TC_DXT1_EXT;
		}
		return hasAlpha ? GL_RGBA8 : GL_RGB8;
	}


}
