/*
 * Builds one composite player texture on a background thread. It starts from a base skin texture,
 * overlay-blends a skin colour image onto it, then paints base clothing and each armour piece into
 * fixed body regions of a square canvas. That canvas is flattened into an opaque BGR image, which
 * is returned either raw or DXT1-compressed with three smaller mipmaps appended. The constructor
 * builds a key from every input that shapes the texture, and call() runs initialize, build and
 * unLoad in that order, so the working images exist only during one call.
 */
package com.torrodex.client.resources.textures;

import com.github.memo33.jsquish.Squish;
import com.torrodex.client.WurmClientBase;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.cell.PlayerArmorBuilderComponent;
import com.torrodex.client.resources.ResourceUrl;
import com.torrodex.client.util.GLHelper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Implements the ComputeTextureTask contract: getKey identifies the texture the inputs describe,
 * and call does the image work.
 */
@SuppressWarnings({"UnusedDeclaration"})
public final class PlayerTextureBuilder implements ComputeTextureTask {

    // Only when both this flag and Options.USE_DEV_DEBUG are set are failed texture loads logged;
    // otherwise they are silent.
    public static boolean DEBUG_MODE = false;
    private Logger logger = Logger.getLogger(PlayerTextureBuilder.class.getName());
    // The three working images are allocated by initialize and set back to null by unLoad, so they
    // are only valid inside call().
    private BufferedImage result;
    private BufferedImage skinMask;
    private BufferedImage skin;
    // Used both to clear images and as the background colour; a fully transparent black.
    private float scaleFactor;
    private static final Color clearWithTransparent = new Color(0, 0, 0, 0);

    private final ResourceUrl modelPath;
    private final String baseTextureName;
    private final String baseClothTextureName;
    private final String skinColourName;
    private final Map<String, PlayerArmorBuilderComponent> armorTexture;
    private final byte kingdomId;
    // Set by initialize to the actual texture size, so this default only matters before call()
    // runs. It names the resolution folder inserted into texture paths.
    private String textureResolution = "1024";
    private final boolean default256;
    private final boolean compress;
    // Built once in the constructor from base, cloth, skin colour, kingdom suffix, the 256 flag
    // and every armour texture name, in the armour map's iteration order.
    private String key;

    public PlayerTextureBuilder(ResourceUrl modelPath, String baseTextureName, String baseClothTextureName, String skinColourName, Map<String, PlayerArmorBuilderComponent> armorTexture, byte kingdomId, boolean default256, boolean compress) {
        this.modelPath = modelPath;
        this.baseTextureName = baseTextureName;
        this.baseClothTextureName=baseClothTextureName;
        this.skinColourName = skinColourName;
        this.armorTexture = armorTexture;
        this.kingdomId = kingdomId;
        this.default256 = default256;
        this.compress = compress;
        creatKey();
    }

    // Appends each input that changes the result, so two builders with the same inputs give the
    // same key. Null components or components without a texture list add nothing to the key.
    private void creatKey() {
        key = "base"+baseTextureName;
        key += "baseCloth"+baseClothTextureName;
        key += "skinColor" + skinColourName + getBirthKingdomName(kingdomId);
        if (default256) {
            key += "256";
        }
        for (Map.Entry<String, PlayerArmorBuilderComponent> entry : armorTexture.entrySet()) {
            String texturePlace = entry.getKey();
            PlayerArmorBuilderComponent component = entry.getValue();
            if (component == null || component.getTextureList() == null) {
                continue;
            }

            for (int i = 0; i < component.getTextureList().size(); i++) {

                key += "" + texturePlace + component.getTextureList().get(i);
            }
        }
    }

    @Override
    public String getKey() {
        return key;
    }

    // Runs the whole pipeline; unLoad runs after the data is extracted, so the returned
    // PreProcessedTextureData no longer depends on the working images.
    @Override
    public PreProcessedTextureData call() {
        initialize();
        PreProcessedTextureData preProcessedTextureData = getPreProcessedTextureData();
        unLoad();
        return preProcessedTextureData;
    }


    // The size comes from the texture size option unless default256 forces 256. The result image
    // has no alpha, while the mask and skin images keep ARGB so they can be blended.
    private void initialize() {
        int texSize = Options.getTextureSize(Options.maxTextureSize);
        if (default256) {
            texSize = 256;
        }
        // Region offsets in drawImageToTexture are given for a 2048 layout; for example a 1024
        // texture gives 0.5, so the head offset 1432 becomes 716.
        scaleFactor = ((float) texSize) / 2048f;
        textureResolution =  String.valueOf(texSize);
        result = new BufferedImage(texSize,texSize, BufferedImage.TYPE_3BYTE_BGR);
        skinMask = new BufferedImage(texSize,texSize, BufferedImage.TYPE_INT_ARGB);
        skin = new BufferedImage(texSize,texSize, BufferedImage.TYPE_INT_ARGB);
    }

    // Flushes and drops the working images so their pixel memory can be reclaimed once the data
    // has been copied out.
    private void unLoad() {
        result.flush();
        skinMask.flush();
        skin.flush();
        result = null;
        skinMask = null;
        skin = null;
    }

    private PreProcessedTextureData getPreProcessedTextureData() {
        BufferedImage img;

        // With no armour map there is nothing to build and null is returned before any drawing.
        if (armorTexture == null) {
            return null;
        }
        // The base skin is painted onto skinMask first, so that blendSkin can use it as the
        // overlay mask.
        Graphics2D g = (Graphics2D)skinMask.getGraphics();

        img = loadImage(modelPath, baseTextureName);

        if(img!=null){
            drawImageToTexture(g, "base", img);
            // Looks up the skin colour image with the kingdom suffix, falling back to the Default
            // suffix.
            BufferedImage image = loadImageWithKingdomSuffix(skinColourName, kingdomId);
            if(image!=null) {
                // blendWithOverlay returns a new image, so skinMask may now refer to a different
                // object than the one g draws on.
                skinMask = blendSkin(image);
            }
        }

        // A fresh Graphics is taken because skinMask may have been replaced by the blend; drawing
        // through the old one would miss the current canvas.
        g = skinMask.createGraphics();

        img = loadImage(modelPath, baseClothTextureName);
        if(img!=null){
            drawImageToTexture(g, "base", img);
        }


        // Armour is drawn after the base cloth and in map iteration order, so later entries paint
        // over earlier ones where regions overlap.
        for (Map.Entry<String, PlayerArmorBuilderComponent> entry : armorTexture.entrySet()) {
            String texturePlace = entry.getKey();
            PlayerArmorBuilderComponent component = entry.getValue();
            if (component == null || component.getTextureList() == null) {
                continue;
            }
            for (int i = 0; i < component.getTextureList().size(); i++) {
                String extraTextureName = component.getTextureList().get(i);
                if(extraTextureName!=null) {
                    img = loadImage(modelPath, extraTextureName);
                    if (img != null) {
                        drawImageToTexture(g, texturePlace, img);
                    }
                }

            }
        }

        g.dispose();

        // The ARGB canvas is flattened into the BGR result: the result is cleared to black, then
        // skinMask is drawn over it, so transparent canvas pixels end up black and alpha is
        // dropped.
        Graphics2D resultGraphics = (Graphics2D)result.getGraphics();
        resultGraphics.setBackground(clearWithTransparent);
        resultGraphics.clearRect(0, 0, result.getWidth(), result.getHeight());
        resultGraphics.drawImage(skinMask, 0, 0, result.getWidth(), result.getHeight(), null);
        resultGraphics.dispose();

        PreProcessedTextureData preProcessedTextureData;
        // Compression needs both GL support and the compress flag; otherwise raw BGR bytes are
        // returned.
        if (GLHelper.canCompressTextures() && compress) {
			// Sizes one buffer for the full image plus mipmaps at half, quarter and eighth size.
			// DXT1 uses 8 bytes per 4x4 block, so a 1024 texture needs 524288 + 131072 + 32768 +
			// 8192 bytes.
			byte[] combined = new byte[
					Squish.getStorageRequirements(result.getWidth(), result.getHeight(), Squish.CompressionType.DXT1)
							+ Squish.getStorageRequirements(result.getWidth() / 2, result.getHeight() / 2, Squish.CompressionType.DXT1)
							+ Squish.getStorageRequirements(result.getWidth() / 4, result.getHeight() / 4, Squish.CompressionType.DXT1)
							+ Squish.getStorageRequirements(result.getWidth() / 8, result.getHeight() / 8, Squish.CompressionType.DXT1)];

			// Mip levels 1 to 4 map to divisors 1, 2, 4 and 8 in mipmapBytes, matching the sizes
			// passed here. The four blocks are then packed back to back in size order.
			byte[] tex = compressDXT1(mipmapBytes(result, 1), result.getWidth(), result.getHeight());
			byte[] mip1 = compressDXT1(mipmapBytes(result, 2), result.getWidth() / 2, result.getHeight() / 2);
			byte[] mip2 = compressDXT1(mipmapBytes(result, 3), result.getWidth() / 4, result.getHeight() / 4);
			byte[] mip3 = compressDXT1(mipmapBytes(result, 4), result.getWidth() / 8, result.getHeight() / 8);
			System.arraycopy(tex, 0, combined, 0, tex.length);
			System.arraycopy(mip1, 0, combined, tex.length, mip1.length);
			System.arraycopy(mip2, 0, combined, tex.length + mip1.length, mip2.length);
			System.arraycopy(mip3, 0, combined, tex.length + mip1.length + mip2.length, mip3.length);
			// 827611204 is the "DXT1" FourCC
			preProcessedTextureData = new PreProcessedTextureData(combined, result.getWidth(), result.getHeight(), false, false, 827611204, 3);
        } else {
			// For TYPE_3BYTE_BGR the raster returns a byte array of width*height*3 in B, G, R
			// order.
			byte[] data = (byte[]) result.getRaster().getDataElements(0, 0, result.getWidth(), result.getHeight(), null);
			preProcessedTextureData = new PreProcessedTextureData(data, result.getWidth(), result.getHeight(), false);
		}
		return preProcessedTextureData;
	}

	// input is 3 bytes per pixel; an opaque alpha byte is appended to each pixel
	private byte[] compressDXT1(byte[] img, int width, int height) {
		byte[] imgAlpha = new byte[width * height * 4];
		int idx = 0;
		// Every fourth output byte is 255, and the rest copy input bytes in order. So outputs 0 to
		// 2 take inputs 0 to 2, output 3 is 255, and output 4 takes input 3.
		for (int i = 0; i < imgAlpha.length; i++) {
			if ((i + 1) % 4 == 0) {
				imgAlpha[i] = (byte) 255;
			} else {
				imgAlpha[i] = img[idx];
				idx++;
			}
		}
		// Squish writes the blocks into this buffer, sized for DXT1 at the given dimensions.
		byte[] compressionResult = new byte[Squish.getStorageRequirements(width, height, Squish.CompressionType.DXT1)];
		Squish.compressImage(imgAlpha, width, height, compressionResult, Squish.CompressionType.DXT1, Squish.CompressionMethod.RANGE_FIT);
		return compressionResult;
	}

	// Produces the raw BGR bytes of the image shrunk for a mip level, using area averaging so each
	// smaller pixel averages the pixels it covers.
	private byte[] mipmapBytes(BufferedImage image, int level) {
		int width = image.getWidth();
		int height = image.getHeight();
		// Level 1 gives 1, level 2 gives 2, level 3 gives 4; for example level 3 of a 1024 image
		// yields 256x256.
		int sizeDiv = (int) Math.pow(2, level-1);

		BufferedImage scaled = new BufferedImage(width / sizeDiv, height / sizeDiv, BufferedImage.TYPE_3BYTE_BGR);
		Image im = image.getScaledInstance(width / sizeDiv, height / sizeDiv, Image.SCALE_AREA_AVERAGING);

		scaled.getGraphics().drawImage(im, 0, 0, null);
		im.flush();

		byte[] ret = (byte[]) scaled.getRaster().getDataElements(0, 0, width / sizeDiv, height / sizeDiv, null);
		scaled.flush();
		return ret;
	}

    // Stretches the colour image over the whole skin buffer after clearing it, then overlay-blends
    // it with the current skinMask.
    private BufferedImage blendSkin(BufferedImage colourImage) {
        Graphics2D skinGraphics = skin.createGraphics();
        skinGraphics.setBackground(clearWithTransparent);
        skinGraphics.clearRect(0, 0, skin.getWidth(), skin.getHeight());

        skinGraphics.drawImage(colourImage, 0, 0, skin.getWidth(), skin.getHeight(), null);
        skinGraphics.dispose();
        return blendWithOverlay(skinMask, skin, skin.getWidth(), skin.getHeight());
    }

    // Per pixel, the mask acts as the overlay layer and the colour image as the base, and the
    // alpha is kept from the mask. If the image types differ, the mask is returned untouched
    // because the packed int layouts could not be read the same way.
    private static BufferedImage blendWithOverlay(BufferedImage maskImage, BufferedImage colorImage, int width, int height) {
        float alpha = 1.0F;

        int maskType = maskImage.getType();
        int colorType = colorImage.getType();
        if(maskType!=colorType) {
            return maskImage;
        }
        BufferedImage out = new BufferedImage(width, height, maskType);

        int[] maskRgb = new int[width];
        int[] colorRgb = new int[width];
        int[] outRgb = new int[width];
        int rgb1, rgb2;
        int r1, g1, b1, a1;
        int r2, g2, b2;
        int r3, g3, b3;
        WritableRaster raster = out.getRaster();
        Raster colorRaster = colorImage.getData();
        // getData returns copies of the rasters, so reading rows here is not affected by writes to
        // out. getDataElements yields packed ARGB ints for both INT_ARGB images.
        Raster maskRaster = maskImage.getData();
        for (int y = 0; y < height; y++) {

            maskRaster.getDataElements(0, y, width, 1, maskRgb);
            colorRaster.getDataElements(0, y, width, 1, colorRgb);

            for (int x = 0; x < width; x++) {

                rgb1 = maskRgb[x];
                r1 = (rgb1 >> 16) & 0xff;
                g1 = (rgb1 >> 8) & 0xff;
                b1 = rgb1 & 0xff;
                a1 = (rgb1 >> 24) & 0xff;

                rgb2 = colorRgb[x];
                r2 = (rgb2 >> 16) & 0xff;
                g2 = (rgb2 >> 8) & 0xff;
                b2 = rgb2 & 0xff;


                // Overlay: a dark base channel multiplies, a light one screens. For example base
                // 100 with mask 200 gives 20000>>7 = 156, and base 200 with mask 100 gives
                // 255-(55*155>>7) = 189. Results stay within 2 to 253.
                r3 = (r2 < 128) ? ((r2 * r1)>>7) : (255 - ((255 - r2) * (255 - r1) >> 7));
                g3 = (g2 < 128) ? ((g2 * g1)>>7) : (255 - ((255 - g2) * (255 - g1) >> 7));
                b3 = (b2 < 128) ? ((b2 * b1)>>7) : (255 - ((255 - b2) * (255 - b1) >> 7));

                // With alpha fixed at 1.0 this interpolation returns the overlay value unchanged;
                // lower values would mix back toward the base colour.
                r3 = (int) (r2 + ((r3 - r2) * alpha));
                g3 = (int) (g2 + ((g3 - g2) * alpha));
                b3 = (int) (b2 + ((b3 - b2) * alpha));
                a1 = a1 & 0xff;
                r3 = r3 & 0xff;
                g3 = g3 & 0xff;
                b3 = b3 & 0xff;

                // Repacks the channels as ARGB, with the mask's alpha in the top byte.
                outRgb[x] = (a1 << 24) | (r3 << 16) | (g3 << 8) | b3;


            }

            raster.setDataElements(0, y, width, 1, outRgb);
        }

        return out;
    }

    // Inserts the resolution as a folder after the first path segment; for example
    // "armor/helm.png" at 1024 becomes "armor/1024/helm.png". A name without a slash is unchanged,
    // and null gives an empty string.
    private String getTextureNameWithResolution(String textureName) {

        String resultTextureName="";


        if (textureName != null) {
            if (textureName.indexOf('/') != -1) {
                String beginning = textureName.substring(0, textureName.indexOf('/'));
                String ending = textureName.substring(textureName.indexOf('/'));
                resultTextureName = beginning + "/" + textureResolution + ending;

            } else {
                resultTextureName = textureName;
            }

        }


        return resultTextureName;
    }

    // Resolves the name against the model path and decodes it. Any failure yields null, and
    // callers then skip that layer, so a missing texture just leaves its region undrawn.
    private BufferedImage loadImage(ResourceUrl path,String textureName) {
        String resultTextureName = getTextureNameWithResolution(textureName);

        BufferedImage image = null;
        try {

            ResourceUrl url = path.derive(resultTextureName);
            try (InputStream in = url.openStream()) {
                image = ImageIO.read(in);
            }
        } catch (Exception e) {
            if(Options.USE_DEV_DEBUG && DEBUG_MODE) {
                logger.log(Level.WARNING, "Could not load" + resultTextureName);
            }
        }
        return image;
    }

    // Tries name plus the kingdom suffix first, then name plus "Default". The result is null only
    // if both fail; ImageIO.read also returns null for undecodable data, which triggers the
    // fallback.
    private BufferedImage loadImageWithKingdomSuffix(String name, byte curKingdomId) {
        BufferedImage image = null;
        try {
            try (InputStream in = WurmClientBase.getResourceManager().getResourceAsStream(name + getBirthKingdomName(curKingdomId))) {
                image = ImageIO.read(in);
            }
        } catch (Exception e)
        {
            if(Options.USE_DEV_DEBUG && DEBUG_MODE) {
                logger.log(Level.WARNING, "Could not load" + name + getBirthKingdomName(curKingdomId));
            }
        }
        if (image == null) {
            try {
                try (InputStream in = WurmClientBase.getResourceManager().getResourceAsStream(name + "Default")) {
                    image = ImageIO.read(in);
                }
            } catch (Exception e)
            {
                if(Options.USE_DEV_DEBUG && DEBUG_MODE) {
                    logger.log(Level.WARNING, "Could not load" + name + "Default");
                }
            }
        }
        return image;
    }

    // Kingdom ids 1, 4 and 8 map to their own suffixes; id 2 and any other value give "Default".
    // The same suffix feeds the cache key and the skin colour lookup.
    private static String getBirthKingdomName(byte kingdomId) {
        String baseTextureName = "Default";
        switch (kingdomId){
            case 1: baseTextureName = "Hots";break;
            case 4: baseTextureName = "Jk";break;
            case 8: baseTextureName = "Mr";break;
            case 2: baseTextureName = "Default";break;
            default:
                baseTextureName = "Default";
        }
        return baseTextureName;
    }

    // Each known region has a fixed offset in the 2048 layout, scaled by scaleFactor. Images are
    // drawn at their own pixel size, not scaled, so they must already match the resolution folder
    // they were loaded from. Unknown region names draw nothing.
    private void drawImageToTexture(Graphics2D g, String texturePlace, BufferedImage textureToDraw) {
        if(texturePlace==null) {
            return;
        }
        int textureWidht = textureToDraw.getWidth();
        int textureHeight = textureToDraw.getHeight();
        // Several regions share an origin: head and helmetNeck, and likewise torso, helmetTorso,
        // tabardTop and base at 0,0.
        if (texturePlace.equals("head")) {
            g.drawImage(textureToDraw, 0, (int) (1432F * scaleFactor), textureWidht, textureHeight, null);
        }
        else if (texturePlace.equals("legs")) {
            g.drawImage(textureToDraw, (int) (1100F * scaleFactor), (int) (906F * scaleFactor), textureWidht, textureHeight, null);
        }
        else if (texturePlace.equals("LLL")) {
            g.drawImage(textureToDraw, (int) (1564F * scaleFactor), (int) (1412F * scaleFactor), textureWidht, textureHeight, null);
        }
        else if (texturePlace.equals("LLR")) {
            g.drawImage(textureToDraw, (int) (1080F * scaleFactor), (int) (1412F * scaleFactor), textureWidht, textureHeight, null);
        }
        else if (texturePlace.equals("torso")) {
            g.drawImage(textureToDraw, 0, 0, textureWidht, textureHeight, null);
        }
        else if (texturePlace.equals("UAL")) {
            g.drawImage(textureToDraw, (int) (1574F * scaleFactor), 0, textureWidht, textureHeight, null);
        }
        else if (texturePlace.equals("UAR")) {
            g.drawImage(textureToDraw, (int) (1100F * scaleFactor), 0, textureWidht, textureHeight, null);
        }
        else if (texturePlace.equals("LAL")) {
            g.drawImage(textureToDraw, (int) (1574F * scaleFactor), (int) (378F * scaleFactor), textureWidht, textureHeight, null);
        }
        else if (texturePlace.equals("LAR")) {
            g.drawImage(textureToDraw, (int) (1100F * scaleFactor), (int) (378F * scaleFactor), textureWidht, textureHeight, null);
        }
        else if (texturePlace.equals("handL")) {
            g.drawImage(textureToDraw, (int) (350F * scaleFactor), (int) (1090F * scaleFactor), textureWidht, textureHeight, null);
        }
        else if (texturePlace.equals("handR")) {
            g.drawImage(textureToDraw, 0, (int) (1090F * scaleFactor), textureWidht, textureHeight, null);
        }
        else if (texturePlace.equals("footL")) {
            g.drawImage(textureToDraw, (int) (700F * scaleFactor), (int) (1278F * scaleFactor), textureWidht, textureHeight, null);
        }
        else if (texturePlace.equals("footR")) {
            g.drawImage(textureToDraw, (int) (700F * scaleFactor), (int) (1090F * scaleFactor), textureWidht, textureHeight, null);
        }
        else if (texturePlace.equals("tasset")) {
            g.drawImage(textureToDraw, 0, (int) (699F * scaleFactor), textureWidht, textureHeight, null);
        }
        else if (texturePlace.equals("cape")) {
            g.drawImage(textureToDraw, (int) (934F * scaleFactor), (int) (1466F * scaleFactor), textureWidht, textureHeight, null);
        }
        else if (texturePlace.equals("belt")) {
            g.drawImage(textureToDraw, (int) (1020F * scaleFactor), 0, textureWidht, textureHeight, null);
        }
        else if (texturePlace.equals("helmetNeck")) {
            g.drawImage(textureToDraw, 0, (int) (1432F * scaleFactor), textureWidht, textureHeight, null);
        }
        else if (texturePlace.equals("helmetTorso")) {
            g.drawImage(textureToDraw, 0, 0, textureWidht, textureHeight, null);
        }
        else if (texturePlace.equals("tabardTop")) {
            g.drawImage(textureToDraw, 0, 0, textureWidht, textureHeight, null);
        }
        else if (texturePlace.equals("tabardDown")) {
            g.drawImage(textureToDraw, (int) (670F * scaleFactor), (int) (1466F * scaleFactor), textureWidht, textureHeight, null);
        }
        else if (texturePlace.equals("base")) {
            g.drawImage(textureToDraw, 0, 0, textureWidht, textureHeight, null);
        }
    }
}
