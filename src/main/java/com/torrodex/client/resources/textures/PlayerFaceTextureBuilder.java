/*
 * Builds a player face texture on the CPU by layering face-part images loaded as resources. call()
 * first allocates four ARGB work images and sets the size. It then multiplies a hair and
 * facial-hair mask by a hair color image, and draws the face parts and overlay-blends them with a
 * skin color image. Finally it paints eye white, eye color, the tinted face and the hair, in that
 * order, onto an opaque BGR image and returns that image's bytes. Resource names join the part
 * name, an optional ".female" suffix, an optional kingdom name and the resolution. The work images
 * live in fields, so one instance must not run call() on two threads at once.
 */
package com.torrodex.client.resources.textures;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.cell.PlayerFace;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public class PlayerFaceTextureBuilder implements ComputeTextureTask {

    /** Set to true to include extra debug info in output to console */
    public static boolean DEBUG_MODE = false;

    private Logger logger = Logger.getLogger(PlayerFaceTextureBuilder.class.getName());

    /**
     * faceResult holds the face parts after skin tinting, skinResult the stretched skin color,
     * hairResult the tinted hair, and hairCombinedMask the hair plus facial hair before tinting.
     */
    private BufferedImage faceResult;
    private BufferedImage skinResult;
    private BufferedImage hairResult;
    private BufferedImage hairCombinedMask;

    private final Color clearWithTransparent = new Color(0, 0, 0, 0);

    /**
     * Ratio of texSize to 1024; layer offsets are written for a 1024 layout and multiplied by it,
     * e.g. at 512 the eye offset 355 becomes 177.
     */
    private float scaleFactor = 1f;
    private final PlayerFace playerFace;
    private final byte birthKingdomId;
    private final boolean isMale;
    /**
     * Suffix for part texture names: empty for male and ".female" for female, unlike the
     * ".male"/".female" used in the key.
     */
    private final String sex;
    private int texSize = 1024;
    /**
     * Used as the resolution suffix of every resource name, so it must match texSize before
     * anything is loaded.
     */
    private String textureResolution = "1024";

    private String key;
    private final boolean default256;

    public PlayerFaceTextureBuilder(PlayerFace playerFace, byte birthKingdomId, boolean isMale, boolean default256) {
        this.playerFace = playerFace;
        this.birthKingdomId = birthKingdomId;
        this.isMale = isMale;
        this.default256 = default256;

        sex = isMale ? "" : ".female";
        // The key is built here so getKey() works before call() has run.
        creatKey();
    }

    /**
     * The key concatenates the face id, the kingdom name and the sex, plus "256" in low-resolution
     * mode, e.g. id + "Hots" + ".female" + "256".
     */
    private void creatKey() {
        String sex = isMale ? ".male" : ".female";
        key = playerFace.getFaceId() + getBirthKingdomName(birthKingdomId) + sex;
        if (default256) key += "256";
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public PreProcessedTextureData call() {
        // Must run first: it allocates the work images and sets texSize, scaleFactor and
        // textureResolution, which the resource names depend on.
        initializeFace();

        PreProcessedTextureData preProcessedTextureData = getPreProcessedTextureData();
        // Releases the work images after the bytes are copied out; a later call() allocates fresh
        // ones in initializeFace().
        unLoad();

        return preProcessedTextureData;
    }

    private void initializeFace() {
        // A configured 1024 drops to 512, anything larger is capped at 1024, and default256 forces
        // 256 regardless; e.g. 2048 gives 1024, 512 stays 512.
        texSize = Options.getTextureSize(Options.maxTextureSize);
        if (texSize == 1024) texSize = 512;
        texSize = Math.min(texSize, 1024);
        if (default256) texSize = 256;
        textureResolution = String.valueOf(texSize);
        scaleFactor = (float) texSize / 1024f;
        faceResult = new BufferedImage(texSize, texSize, BufferedImage.TYPE_INT_ARGB);
        skinResult = new BufferedImage(texSize, texSize, BufferedImage.TYPE_INT_ARGB);
        hairResult = new BufferedImage(texSize, texSize, BufferedImage.TYPE_INT_ARGB);
        hairCombinedMask = new BufferedImage(texSize, texSize, BufferedImage.TYPE_INT_ARGB);
    }

    private void unLoad() {
        faceResult.flush();
        skinResult.flush();
        hairResult.flush();
        hairCombinedMask.flush();

        faceResult = null;
        skinResult = null;
        hairResult = null;
        hairCombinedMask = null;
    }

    /**
     * Hair and tinted face must be ready before the final pass draws them.
     */
    private PreProcessedTextureData getPreProcessedTextureData() {
        drawHairTexture(playerFace);
        drawFaceImageToTintedTexture(playerFace, birthKingdomId);

        // TYPE_3BYTE_BGR has no alpha and starts all zero, so transparent areas of every layer end
        // up black.
        BufferedImage finalTexture = new BufferedImage(texSize, texSize, BufferedImage.TYPE_3BYTE_BGR);
        drawFaceImageToFinalTexture(finalTexture, playerFace);

        // Three bytes per pixel for the whole image, e.g. 256 x 256 x 3 = 196608 bytes.
        byte[] data = (byte[]) finalTexture.getRaster().getDataElements(0, 0, finalTexture.getWidth(), finalTexture.getHeight(), null);
        PreProcessedTextureData pre = new PreProcessedTextureData(data, finalTexture.getWidth(), finalTexture.getHeight(), false);

        return pre;
    }

    /**
     * Hair shape comes from the mask layers drawn at their own size, while the color image is
     * stretched to fill the texture.
     */
    private void drawHairTexture(PlayerFace curPlayerFace) {

        Graphics2D combinedMaskGraphics = (Graphics2D) hairCombinedMask.getGraphics();
        combinedMaskGraphics.setBackground(clearWithTransparent);
        combinedMaskGraphics.clearRect(0, 0, texSize, texSize);
        BufferedImage hairImage = loadFaceImage(getTextureNameWithSexSufix(curPlayerFace.getHairTypeTextureName()));
        if (hairImage != null) combinedMaskGraphics.drawImage(hairImage, 0, 0, hairImage.getWidth(), hairImage.getHeight(), null);
        BufferedImage facialHairImage = loadFaceImage(getTextureNameWithSexSufix(curPlayerFace.getFacialHairTextureName()));
        // Facial hair sits lower in the layout, e.g. 250 * 0.5 = 125 pixels down at size 512.
        if (facialHairImage != null) combinedMaskGraphics.drawImage(facialHairImage, 0, (int) (250f * scaleFactor), facialHairImage.getWidth(), facialHairImage.getHeight(), null);
        combinedMaskGraphics.dispose();

        Graphics2D hairGraphics = (Graphics2D) hairResult.getGraphics();
        hairGraphics.setBackground(clearWithTransparent);
        hairGraphics.clearRect(0, 0, texSize, texSize);
        BufferedImage colorImage = loadImageWithKingdomSuffix(curPlayerFace.getHairColorTextureName(), birthKingdomId);
        if (colorImage != null) hairGraphics.drawImage(colorImage, 0, 0, texSize, texSize, null);
        hairGraphics.dispose();

        // Multiply keeps the mask's alpha, so hair color shows only where a hair or facial-hair
        // image was painted; both images are ARGB, so the type check passes.
        hairResult = blendWithMultiply(hairCombinedMask, hairResult, texSize, texSize);
        // flush() only frees cached resources; the image stays usable.
        hairCombinedMask.flush();
    }

    private void drawFaceImageToTintedTexture(PlayerFace curPlayerFace, byte curKingdomId) {
        Graphics2D g = (Graphics2D) faceResult.getGraphics();
        int w = 0;
        int h = 0;
        int x = 0;
        int y = 0;

        // Each part is drawn at its native size at a scaled offset; a part whose resource is
        // missing is skipped.
        BufferedImage image = loadFaceImage(getTextureNameWithSexSufix(curPlayerFace.getHeadTypeTextureName()));
        if (image != null) {
            w = image.getWidth();
            h = image.getHeight();
            g.drawImage(image, x, y, w, h, null);
        }

        image = loadFaceImage(getTextureNameWithSexSufix(curPlayerFace.getEyeTypeTextureName()));
        if (image != null) {
            w = image.getWidth();
            h = image.getHeight();
            x = 0;
            y = (int) (355f * scaleFactor);
            g.drawImage(image, x, y, null);
        }

        image = loadFaceImage(getTextureNameWithSexSufix(curPlayerFace.getEyeBrowTypeTextureName()));
        if (image != null) {
            w = image.getWidth();
            h = image.getHeight();
            x = (int) (20f * scaleFactor);
            y = (int) (335f * scaleFactor);
            g.drawImage(image, x, y, w, h, null);
        }

        image = loadFaceImage(getTextureNameWithSexSufix(curPlayerFace.getChinTypeTextureName()));
        if (image != null ) {
            w = image.getWidth();
            h = image.getHeight();
            x = 0;
            y = (int) (515f * scaleFactor);
            g.drawImage(image, x, y, w, h, null);
        }

        image = loadFaceImage(getTextureNameWithSexSufix(curPlayerFace.getnoseTypeTextureName()));
        if (image != null) {
            w = image.getWidth();
            h = image.getHeight();
            x = 0;
            y = (int) (355f * scaleFactor);
            g.drawImage(image, x, y, w, h, null);
        }

        image = loadFaceImage(getTextureNameWithSexSufix(curPlayerFace.getComplexionTypeTextureName()));
        if (image != null) {
            w = image.getWidth();
            h = image.getHeight();
            x = 0;
            y = (int) (205f * scaleFactor);
            g.drawImage(image, x, y, w, h, null);
        }

        // Skin color is looked up with the kingdom name and falls back to the Default variant.
        image = loadImageWithKingdomSuffix(curPlayerFace.getSkinColorTextureName(), curKingdomId);
        if (image != null) {
            Graphics2D skinGraphics = (Graphics2D) skinResult.getGraphics();
            skinGraphics.setBackground(clearWithTransparent);
            skinGraphics.clearRect(0, 0, texSize, texSize);
            skinGraphics.drawImage(image, 0, 0, texSize, texSize, null);
            skinGraphics.dispose();

            // faceResult is the overlay and the skin color the base; the result keeps the face
            // parts' alpha. If no skin image loads, the untinted parts remain.
            faceResult = blendWithOverlay(faceResult, skinResult, texSize, texSize);
        }

        g.dispose();
    }

    /**
     * Eye white and eye color are painted before the face, so they show only through transparent
     * areas of the face layer. Hair goes last, on top.
     */
    private void drawFaceImageToFinalTexture(BufferedImage finalTexture, PlayerFace curPlayerFace) {
        Graphics2D finishedGraphics = (Graphics2D) finalTexture.getGraphics();
        int w = 0;
        int h = 0;
        int x = 0;
        int y = 0;

        BufferedImage image = loadFaceImage(getTextureNameWithSexSufix("eyeWhite"));
        if (image != null) {
            w = image.getWidth();
            h = image.getHeight();
            x = (int) (64f * scaleFactor);
            y = (int) (409f * scaleFactor);
            finishedGraphics.drawImage(image, x, y, w, h, null);
        }

        // The eye color name takes the sex suffix first and then the kingdom and resolution.
        image = loadImageWithKingdomSuffix(getTextureNameWithSexSufix(curPlayerFace.getEyeColorTextureName()), birthKingdomId);
        if (image != null) {
            w = image.getWidth();
            h = image.getHeight();
            x = (int) (74f * scaleFactor);
            y = (int) (415f * scaleFactor);
            finishedGraphics.drawImage(image, x, y, w, h, null);
        }

        finishedGraphics.drawImage(faceResult, 0, 0, faceResult.getWidth(), faceResult.getHeight(), null);
        finishedGraphics.drawImage(hairResult, 0, 0, hairResult.getWidth(), hairResult.getHeight(), null);
        finishedGraphics.dispose();
    }

    /**
     * Tries name + kingdom + "." + resolution, e.g. "XHots.512", then "XDefault.512". It returns
     * null if both fail, including a missing stream, which ImageIO.read rejects with an exception
     * that is caught here.
     */
    private BufferedImage loadImageWithKingdomSuffix(String name, byte kingdomId) {
        BufferedImage image = null;
        String resultTextureName = name + getBirthKingdomName(kingdomId) + "." + textureResolution;
        try (InputStream in = WurmClientBase.getResourceManager().getResourceAsStream(resultTextureName)) {
            image = ImageIO.read(in);
        } catch (Exception e) {
            if (Options.USE_DEV_DEBUG && DEBUG_MODE) logger.log(Level.WARNING, "Could not load" + resultTextureName);
        }

        if (image == null) {
            resultTextureName = name + "Default." + textureResolution;
            try (InputStream in = WurmClientBase.getResourceManager().getResourceAsStream(resultTextureName)) {
                image = ImageIO.read(in);
            } catch (Exception e) {
                if (Options.USE_DEV_DEBUG && DEBUG_MODE) logger.log(Level.WARNING, "Could not load" + resultTextureName);
            }
        }

        return image;
    }

    /**
     * Per channel it computes color * mask / 255, e.g. 128 * 200 / 255 = 100, and takes alpha from
     * the mask. If the image types differ, it returns the mask untouched. The scanline reads into
     * int arrays need a packed-int type such as the ARGB work images.
     */
    private static BufferedImage blendWithMultiply(BufferedImage maskImage, BufferedImage colorImage, int width, int heigth) {
        float alpha = 1.0f;
        int maskType = maskImage.getType();
        int colorType = colorImage.getType();

        // We only want to blend similar image types. Anything else can get
        // extremely complicated to get right and slow. This case we just
        // skip the operation.
        if (maskType != colorType) return maskImage;

        BufferedImage out = new BufferedImage(width, heigth, maskType);

        // Initialize temporary raster arrays.
        int[] maskRgb = new int[width];
        int[] colorRgb = new int[width];
        int[] outRgb = new int[width];
        WritableRaster raster = out.getRaster();
        Raster colorRaster = colorImage.getData();
        Raster maskRaster = maskImage.getData();

        for (int y = 0; y < heigth; y++) {
            // Get one scanline.
            maskRaster.getDataElements(0, y, width, 1, maskRgb);
            colorRaster.getDataElements(0, y, width, 1, colorRgb);

            for (int x = 0; x < width; x++) {
                int rgb1 = maskRgb[x];
                int r1 = (rgb1 >> 16) & 0xFF;
                int g1 = (rgb1 >> 8) & 0xFF;
                int b1 = (rgb1) & 0xFF;
                int a1 = (rgb1 >> 24) & 0xFF;

                int rgb2 = colorRgb[x];
                int r2 = (rgb2 >> 16) & 0xFF;
                int g2 = (rgb2 >> 8) & 0xFF;
                int b2 = (rgb2) & 0xFF;

                int r3 = r2 * r1 / 255;
                int g3 = g2 * g1 / 255;
                int b3 = b2 * b1 / 255;

                // With alpha 1.0 the interpolation reduces to r3, g3 and b3.
                outRgb[x] = ((a1 & 0xFF) << 24) | ((int) (r2 + (r3 - r2) * alpha) & 0xFF) << 16 | ((int) (g2 + (g3 - g2) * alpha) & 0xFF) << 8
                        | ((int) (b2 + (b3 - b2) * alpha) & 0xFF);
            }

            // Set image data.
            raster.setDataElements(0, y, width, 1, outRgb);
        }

        return out;
    }

    /**
     * Overlay where colorImage is the base and maskImage the blend layer. A dark base (under 128)
     * gives base * blend / 128, e.g. 100 and 200 give 156. Otherwise it gives 255 - (255 - base) *
     * (255 - blend) / 128, e.g. 200 and 100 give 189. Alpha comes from maskImage.
     */
    private static BufferedImage blendWithOverlay(BufferedImage maskImage, BufferedImage colorImage, int width, int height) {
        float alpha = 1.0f;
        int maskType = maskImage.getType();
        int colorType = colorImage.getType();

        if (maskType != colorType) {
            return maskImage;
        }

        BufferedImage out = new BufferedImage(width, height, maskType);

        int[] maskRgb = new int[width];
        int[] colorRgb = new int[width];
        int[] outRgb = new int[width];
        WritableRaster raster = out.getRaster();
        Raster colorRaster = colorImage.getData();
        Raster maskRaster = maskImage.getData();

        for (int y = 0; y < height; y++) {
            maskRaster.getDataElements(0, y, width, 1, maskRgb);
            colorRaster.getDataElements(0, y, width, 1, colorRgb);

            for (int x = 0; x < width; x++) {
                int rgb1 = maskRgb[x]; //overlay
                int r1 = (rgb1 >> 16) & 0xFF;
                int g1 = (rgb1 >> 8) & 0xFF;
                int b1 = (rgb1) & 0xFF;
                int a1 = (rgb1 >> 24) & 0xFF;

                int rgb2 = colorRgb[x]; //base
                int r2 = (rgb2 >> 16) & 0xFF;
                int g2 = (rgb2 >> 8) & 0xFF;
                int b2 = (rgb2) & 0xFF;

                // Both branches stay within 0 to 253 for the dark case and 2 to 255 for the light
                // case, so the later & 0xFF never truncates.
                int r3 = r2 < 128 ? r2 * r1 >> 7 : 255 - ((255 - r2) * (255 - r1) >> 7);
                int g3 = g2 < 128 ? g2 * g1 >> 7 : 255 - ((255 - g2) * (255 - g1) >> 7);
                int b3 = b2 < 128 ? b2 * b1 >> 7 : 255 - ((255 - b2) * (255 - b1) >> 7);

                outRgb[x] = ((a1 & 0xFF) << 24) | ((int) (r2 + (r3 - r2) * alpha) & 0xFF) << 16 | ((int) (g2 + (g3 - g2) * alpha) & 0xFF) << 8
                        | ((int) (b2 + (b3 - b2) * alpha) & 0xFF);
            }

            raster.setDataElements(0, y, width, 1, outRgb);
        }

        return out;
    }

    /**
     * Loads name + "." + resolution and returns null on any failure. The failure is logged only
     * when both debug flags are set.
     */
    private BufferedImage loadFaceImage(String name) {
        BufferedImage image = null;
        String resultTextureName = name + "." + textureResolution;
        try (InputStream in = WurmClientBase.getResourceManager().getResourceAsStream(resultTextureName)) {
            image = ImageIO.read(in);
        } catch (Exception e) {
            if (Options.USE_DEV_DEBUG && DEBUG_MODE) logger.log(Level.WARNING, "Could not load" + resultTextureName);
        }
        return image;
    }

    private String getTextureNameWithSexSufix(String textureName) {
        return textureName + sex;
    }

    /**
     * Only ids 1, 4 and 8 get their own name; 2 and any other value map to "Default", which is
     * also the fallback name in loadImageWithKingdomSuffix.
     */
    private static String getBirthKingdomName(byte kingdomId) {
        String baseTextureName = "Default";
        switch (kingdomId) {
            case 1:
                baseTextureName = "Hots";
                break;
            case 2:
                baseTextureName = "Default";
                break;
            case 4:
                baseTextureName = "Jk";
                break;
            case 8:
                baseTextureName = "Mr";
                break;
            default:
                baseTextureName = "Default";
        }
        return baseTextureName;
    }

}
