/*
 * Composites supplied face-part textures, keyed by part name, into an offscreen render target, all
 * within the constructor. It uses the same size rules and 1024-based offsets as the CPU builder.
 * Each entry becomes a textured quad. Skin parts use a skin color shader that reads the "color"
 * texture from unit 1, and hair parts carry "hairColor" in unit 1. The constructor clears, queues
 * the quads, flushes and then drops the queue and pipeline, so the draw helpers work only during
 * construction. getTexture() returns the result until delete().
 */
package com.torrodex.client.resources.textures;

import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Offscreen;
import com.torrodex.client.renderer.backend.Pipeline;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;

import java.util.Map;

public class PlayerFaceTextureBuilderGL {

    public static boolean DEBUG_MODE = false;

    private Pipeline targetPipeline;
    public Offscreen targetScreen;

    private Queue queue;

    private final Color clearWithTransparent = new Color(0.0f, 0.0f, 0.0f, 0.0f);

    private float scaleFactor = 1f;

    private Texture skin;
    private Texture hairColor;

    private int texSize = 1024;

    private final boolean default256;

    private final Map<String,Texture> textures;

    /**
     * Loaded once per class; the sampler "tex1" is bound to unit 1 only if the program loaded.
     */
    private static Program skinProgram = Program.load("program.skinColor");
    private static ProgramBindings skinBindings;
    static {
        if(skinProgram != null) {
            skinBindings = new ProgramBindings();
            skinBindings.bindUniformSampler(skinProgram.getUniformByName("tex1").getLocation(), 1);
        }
    }

    /**
     * The "color" and "hairColor" entries are kept as tint sources. Size selection matches the CPU
     * builder: 1024 becomes 512, the cap is 1024, and lowRes forces 256.
     */
    public PlayerFaceTextureBuilderGL(Map<String, Texture> textures, boolean lowRes) {
        this.default256 = lowRes;
        this.textures = textures;

        skin = textures.get("color");
        hairColor = textures.get("hairColor");
        texSize = Options.getTextureSize(Options.maxTextureSize);
        if (texSize == 1024) texSize = 512;
        texSize = Math.min(texSize, 1024);
        if (default256) texSize = 256;

        scaleFactor = (float) texSize / 1024f;

        targetScreen = new Offscreen();
        targetScreen.init(texSize, texSize, false, true, true, false, true);

        targetPipeline = new Pipeline(targetScreen);
        targetPipeline.setViewport(0, 0, targetScreen.getWidth(), targetScreen.getHeight());

        queue = new Queue(64, false);

        Matrix ortho = new Matrix();
        // The projection spans 0 to texSize on both axes, so quad positions and sizes are in
        // texture pixels.
        ortho.orthoProjection(0, texSize, texSize, 0, -1, 1);

        queue.setProjectionMatrix(ortho);
        queue.setViewMatrix(null);

        targetPipeline.addQueue(0, queue);
        // Starts from fully transparent so areas no quad covers stay clear.
        targetPipeline.clear(true, false, clearWithTransparent, 0);

        // Only queues primitives; nothing is rendered until the flush below.
        generateTexture();

        targetPipeline.setTarget(targetScreen);
        targetPipeline.flush();

        // After the flush only targetScreen is needed; the draw helpers would fail from here on.
        queue = null;
        targetPipeline = null;
    }

    public Texture getTexture() {
        return targetScreen.getTexture();
    }

    private void generateTexture() {
        // Draw order with alpha blending follows the map's iteration order, so it depends on the
        // Map implementation passed in.
        for(Map.Entry<String,Texture> ent : textures.entrySet()) {
            Texture tex = ent.getValue();
            String key = ent.getKey();
            
            // Null entries are skipped, and keys matching no branch, such as "color" and
            // "hairColor", draw nothing.
            if(tex == null) continue;
            
            if ("head".equals(key)) {
                drawImageSkin(tex, 0, 0, tex.getWidth(), tex.getHeight());
            }
            else if ("eyeWhite".equals(key)) {
                drawImage(tex, (int) (64f * scaleFactor), (int) (409f * scaleFactor), tex.getWidth(), tex.getHeight());
            }
            else if ("eyeColor".equals(key)) {
                drawImage(tex, (int) (74f * scaleFactor), (int) (415f * scaleFactor), tex.getWidth(), tex.getHeight());
            }
            else if ("eye".equals(key)) {
                drawImageSkin(tex, 0, (int) (355f * scaleFactor), tex.getWidth(), tex.getHeight());
            }
            else if ("eyebrow".equals(key)) {
                drawImageSkin(tex, (int) (20f * scaleFactor), (int) (335f * scaleFactor), tex.getWidth(), tex.getHeight());
            }
            else if ("chin".equals(key)) {
                drawImageSkin(tex, 0, (int) (515f * scaleFactor), tex.getWidth(), tex.getHeight());
            }
            else if ("nose".equals(key)) {
                drawImageSkin(tex, 0, (int) (355f * scaleFactor), tex.getWidth(), tex.getHeight());
            }
            else if ("complexion".equals(key)) {
                drawImageSkin(tex, 0, (int) (205f * scaleFactor), tex.getWidth(), tex.getHeight());
            }
            else if("hair".equals(key)) {
                drawImageHair(tex, 0, 0, tex.getWidth(), tex.getHeight());
            }
            else if("facialHair".equals(key)) {
                drawImageHair(tex, 0, (int) (250f * scaleFactor), tex.getWidth(), tex.getHeight());
            }
        }
    }

    private void drawImage(Texture texture, int x, int y, int width, int height) {
        Primitive p = queue.reservePrimitive();
        p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);

        p.texture[0] = texture;
        p.vertex = Primitive.staticVertexSquare2D;
        p.type = Primitive.Type.TRIANGLESTRIP;
        p.num = 2;
        p.blendmode = Primitive.BlendMode.ALPHABLEND;
        p.twosided = true;

        Matrix matrix = new Matrix();
        // The matrix moves the shared square vertices to x,y and scales them to width by height
        // pixels.
        matrix.fromTranslationAndNonUniformScale(x, y, 0.0f, width, height, 0.0f);
        queue.queue(p, matrix);
    }

    private void drawImageHair(Texture texture, int x, int y, int width, int height) {
        Primitive p = queue.reservePrimitive();
        p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);

        p.texture[0] = texture;
        // No program is set, so whatever is copied from RENDERSTATE_DEFAULT decides how the hair
        // color in unit 1 is used.
        p.texture[1] = hairColor;
        p.vertex = Primitive.staticVertexSquare2D;
        p.type = Primitive.Type.TRIANGLESTRIP;
        p.num = 2;
        p.blendmode = Primitive.BlendMode.ALPHABLEND;
        p.twosided = true;

        Matrix matrix = new Matrix();
        matrix.fromTranslationAndNonUniformScale(x, y, 0.0f, width, height, 0.0f);
        queue.queue(p, matrix);
    }

    private void drawImageSkin(Texture texture, int x, int y, int width, int height) {
        // Without a skin color texture or a loaded shader, the part is drawn untinted.
        if(skin == null || skinProgram == null) {
            drawImage(texture, x, y, width, height);
            return;
        }

        Primitive p = queue.reservePrimitive();
        p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
        p.texture[0] = texture;
        p.texture[1] = skin;
        p.vertex = Primitive.staticVertexSquare2D;
        p.type = Primitive.Type.TRIANGLESTRIP;
        p.num = 2;
        p.blendmode = Primitive.BlendMode.ALPHABLEND;
        p.twosided = true;
        p.program = skinProgram;
        p.bindings = skinBindings;

        Matrix matrix = new Matrix();
        matrix.fromTranslationAndNonUniformScale(x, y, 0.0f, width, height, 0.0f);
        queue.queue(p, matrix);
    }

    /**
     * Frees the offscreen target; the texture from getTexture() belongs to it and must not be used
     * afterwards.
     */
    public void delete() {
        targetScreen.delete();
    }
}
