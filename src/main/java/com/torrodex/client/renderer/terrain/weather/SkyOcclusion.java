/*
 * Renders a height-axis depth map of the terrain cells and structures around the player into a
 * 512x512 offscreen target, which the rain and snow renderers bind as their second texture along
 * with the shader loaded here, so precipitation can be hidden under cover. One shared instance is
 * created by initialize, and only when GLSL and FBOs are available, so getInstance returns null
 * otherwise. render redraws the map only when the player's tile changes or setDirty(true) was
 * called, and it skips entirely when there is no rain and deferred shading is off. An orthographic
 * view centred on the player's tile feeds the shader's rainproj and rainview uniforms.
 */
package com.torrodex.client.renderer.terrain.weather;

import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.FBO;
import com.torrodex.client.renderer.backend.Pipeline;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.cell.SurfaceCell;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.GLHelper;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class SkyOcclusion {

    /**
     * Side length of the offscreen target, whose colour attachment uses a single 16-bit red
     * channel.
     */
    private final int MAP_RESOLUTION = 512;

    private static SkyOcclusion instance;

    private World world;

    private FBO offscreen;
    private Pipeline pipeline;
    private Queue queue;
    private Matrix projection;
    private Matrix view;
    private Matrix viewRender;
    private Frustum frustum;

    private Matrix trans = new Matrix();
    private Matrix rot = new Matrix();

    private Program caveProgram;
    private Program program;
    private ProgramBindings bindings;
    private ProgramBindings.UniformBindingFloat projectionBind;
    private ProgramBindings.UniformBindingFloat viewBind;

    /**
     * Tile of the last rebuilt map; together with dirty it decides whether render has any work to
     * do.
     */
    private int lastTileX = 0;
    private int lastTileY = 0;
    private boolean dirty = false;

    private CustomStructurePrimitive structureCustom = new CustomStructurePrimitive();

    /**
     * Turns colour writes off while a primitive draws and back on afterwards, so structures given
     * this hook add only depth to the map.
     */
    private static final class CustomStructurePrimitive implements Primitive.CustomPrimitive {
        @Override
        public void preRender(Primitive primitive) {
            GL11.glColorMask(false, false, false, false);
        }

        @Override
        public void postRender(Primitive primitive) {
            GL11.glColorMask(true, true, true, true);
        }
    }

    /**
     * Replaces any existing instance; when the options are unavailable, nothing is created and
     * false is returned.
     */
    public static boolean initialize(World world) {
        if (isAvailable()) {
            instance = new SkyOcclusion(world);
            return true;
        }
        return false;
    }

    private SkyOcclusion(World world) {
        offscreen = new FBO(MAP_RESOLUTION, MAP_RESOLUTION, true, true, false, false, false, GL11.GL_RED, GL30.GL_R16);
        offscreen.init();

        pipeline = new Pipeline(offscreen);
        queue = new Queue(256, false);
        pipeline.addQueue(30, queue);

        projection = new Matrix();
        view = new Matrix();
        viewRender = new Matrix();
        queue.setProjectionMatrix(projection);
        queue.setViewMatrix(view);
        queue.setFrustum(frustum);
        frustum = new Frustum(false, false, false);

        this.world = world;

        program = Program.load("program.rain");
        bindings = new ProgramBindings();

        caveProgram = Program.load("program.caveocclusion");
        Uniform projectionUniform = program.getUniformByName("rainproj");
        Uniform viewUniform = program.getUniformByName("rainview");
        Uniform modelUniform = program.getUniformByName("modelMatrix");
        // rainproj and rainview take their values from the buffers of projection and viewRender,
        // which calculateProjection fills.
        projectionBind = bindings.bindUniformMatrix(projectionUniform.getLocation(), projectionUniform.getDimension(), projectionUniform.getType());
        viewBind = bindings.bindUniformMatrix(viewUniform.getLocation(), viewUniform.getDimension(), viewUniform.getType());
        bindings.bindUniformMatrix(modelUniform.getLocation(), modelUniform.getDimension(), modelUniform.getType()).builtin = 6;
        projectionBind.values = projection.getBuffer();
        viewBind.values = viewRender.getBuffer();
        Uniform tex0 = program.getUniformByName("tex0");
        Uniform tex1 = program.getUniformByName("tex1");
        // Sampler tex1 reads unit 1, where the precipitation renderers place getDepthTexture().
        bindings.bindUniformSampler(tex0.getLocation(), 0);
        bindings.bindUniformSampler(tex1.getLocation(), 1);
    }

    public void render() {
        // Cave occlusion under deferred shading still needs the map even without rain.
        if (world.getWeather().rain == 0.0f && !GLHelper.useDeferredShading())
            return;

        if (lastTileX == world.getPlayerCurrentTileX() && lastTileY == world.getPlayerCurrentTileY() && !dirty)
            return;

        calculateProjection();
        dirty = false;

        lastTileX = world.getPlayerCurrentTileX();
        lastTileY = world.getPlayerCurrentTileY();

        queue.clear();
        // Clearing depth to 1.0 leaves uncovered areas at the farthest depth.
        pipeline.clear(true, true, Color.WHITE, 1.0f);
        pipeline.setViewport(0, 0, offscreen.getWidth(), offscreen.getHeight());
        queue.setProjectionMatrix(projection);
        queue.setViewMatrix(viewRender);
        queue.setFrustum(frustum);
        if (GLHelper.useDeferredShading()) {
            world.getWorldRenderer().getCaveRenderer().renderSkyOcclusion(queue);
        }
        // A 3x3 block of cells at 64-unit spacing around the player; positions with no cell are
        // skipped.
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                SurfaceCell cell = (SurfaceCell) world.getCellRenderer().findCell(world.getPlayerPosX() + 64 * x, world.getPlayerPosY() + 64 * y, 0);
                if (cell != null)
                    cell.renderRainOcclusion(queue);
            }
        }
        pipeline.flush();
    }

    private void calculateProjection() {

        final int HALF_PROJ_SIZE = 80;
        final float PROJ_RANGE = 600f;

        // Tile coordinates times 4 give world units, e.g. tile 10 becomes -40; the height offset
        // puts the player's height half of PROJ_RANGE from the eye.
        float pX = -this.world.getPlayerCurrentTileX() * 4;
        float pY = -this.world.getPlayerPosH() - (PROJ_RANGE / 2.0f);
        float pZ = -this.world.getPlayerCurrentTileY() * 4;

        // Covers 160 by 160 units with top and bottom passed swapped, and depth from 0 to 600.
        projection.orthoProjection(-HALF_PROJ_SIZE, HALF_PROJ_SIZE, HALF_PROJ_SIZE, -HALF_PROJ_SIZE, 0.0f, PROJ_RANGE);

        trans.fromTranslationRotation(pX, pY, pZ, (float)Math.toRadians(0.0), (float)Math.toRadians(0.0), (float)Math.toRadians(0.0));
        rot.fromTranslationRotation(0.0f, 0.0f, 0.0f, (float)Math.toRadians(-90.0), (float)Math.toRadians(0.0), (float)Math.toRadians(0.0));
        Matrix.mult(rot, trans, view);

        // viewRender adds the render origin back for geometry placed relative to it, while the
        // plain view drives frustum culling in world coordinates.
        trans.fromTranslationRotation(pX+world.getRenderOriginX(), pY, pZ+world.getRenderOriginY(), 0f, 0f, 0f);
        Matrix.mult(rot, trans, viewRender);

        this.frustum.updateFrustum(projection, view);
    }

    /**
     * Setting true forces the next render to rebuild even on the same tile.
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public Program getProgram() {
        return this.program;
    }

    public ProgramBindings getBindings() {
        return this.bindings;
    }

    public Program getCaveProgram() { return this.caveProgram; }

    public Texture getDepthTexture() {
        return this.offscreen.getDepthTexture();
    }

    public Texture getTexture() {
        return this.offscreen.getTexture();
    }

    public static SkyOcclusion getInstance() {
        return instance;
    }

    public Matrix getProjection() {
        return projection;
    }

    /**
     * Returns the origin-adjusted matrix, not the one used for culling.
     */
    public Matrix getView() {
        return viewRender;
    }

    public CustomStructurePrimitive getStructureCustom() {
        return this.structureCustom;
    }

    public static boolean isAvailable() {
        return Options.useGLSL.inCore() && Options.useFBO.inCore();
    }

}
