/*
 * A flickering fire that is both an effect and a light source. Each gameTick it may follow a cell
 * renderable and plays a looping ambient sound. When alpha particles are enabled it also spawns
 * smoke and four flame particles, jitters and smooths its light color and size, and rebuilds the
 * matrix that renderDistortion uses for its heat-haze quad. The light getters return shared
 * objects that the next call overwrites.
 */
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.light.LightSource;
import com.torrodex.client.renderer.particles.KeyframeAlphaParticle;
import com.torrodex.client.renderer.particles.ParticleKeyFrame;
import com.torrodex.client.renderer.particles.SmokeParticle;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.sound.FixedSoundSource;
import com.torrodex.client.timing.IFloat;
import com.torrodex.mesh.Tiles;

import java.util.Random;

import org.lwjgl.util.vector.Vector4f;

public class FireEffect extends Effect implements LightSource {
    /**
     * Shared by every fire and exposed through getRandom, so all fires draw from one sequence.
     */
    private static Random random = new Random(System.nanoTime());

    private Vector4f position = new Vector4f(0.0f, 0.0f, 0.0f, 1.0f);
    private Vector4f positionInterp = new Vector4f(0.0f, 0.0f, 0.0f, 1.0f);
    protected Color colorInterp = new Color();
    private final IFloat color;
    private final IFloat size;

    private float sizeScale = 1.0f;

    /**
     * Side of the square around the fire in which smoke and flame particles start; each offset is
     * (random - 0.5) * radius, so ±0.25 by default.
     */
    private float radius = 0.5f;

    /**
     * lightsHOffset raises only the reported light position, hSmokeOffset only the smoke start
     * height.
     */
    private float lightsHOffset = 0;
    private float hSmokeOffset = 0;

    /**
     * Returned unchanged by getLightModifier; it is 0 until setModifier changes it.
     */
    private int modifier;

    /**
     * Each row holds four u,v corner pairs selecting one quarter of the flame texture: top-left,
     * top-right, bottom-left, bottom-right.
     */
    private final float textureCoords[][] = new float[][] {
                                                          { 0, 0, 0.5f, 0, 0.5f, 0.5f, 0, 0.5f },
                                                          { 0.5f, 0, 1, 0, 1, 0.5f, 0.5f, 0.5f },
                                                          { 0, 0.5f, 0.5f, 0.5f, 0.5f, 1, 0, 1 },
                                                          { 0.5f, 0.5f, 1, 0.5f, 1, 1, 0.5f, 1 }
                                                          };

    private final CellRenderable cellRenderable;

    /**
     * Counts ticks only for fires attached to a cell renderable; those end when it reaches 100.
     */
    private float time = 0;

    private static final String SOUND_BASE_MAPPING = "sound.ambient.fire";
    private static final float SOUND_LENGTH = 8; // Sound is this time long
    /**
     * Seconds-played value when the ambient sound last started; a new one plays once more than
     * SOUND_LENGTH - 0.5 = 7.5 seconds have passed.
     */
    private float lastSoundEvent;

    /**
     * Rebuilt in gameTick and read by renderDistortion, so the distortion quad keeps the pose from
     * the last tick that rebuilt it.
     */
    private final Matrix modelMatrix = Matrix.createIdentity();

    public FireEffect(World world, CellRenderable cellRenderable, float x, float y, float h) {
        super(world);

        this.cellRenderable = cellRenderable;
        this.position.x = x;
        this.position.y = y;
        this.position.z = h;
        this.position.w = 1.0f;
        this.color = new IFloat(0.7f);
        this.size = new IFloat(50);
        this.modifier = 0;
        // Backdates the last sound by a random 0 to 7 seconds so fires created together start
        // their sound at different times; a draw of 0.5 puts it 3.5 seconds back, so the first
        // sound comes about 4 seconds later. The other constructors leave it at 0, so their first
        // sound plays on the first tick after 7.5 seconds of play.
        this.lastSoundEvent = world.getSecondsPlayed() - random.nextFloat() * (SOUND_LENGTH - 1);
    }

    /**
     * With no cell renderable this fire never expires by itself.
     */
    public FireEffect(World world, float x, float y, float h) {
        super(world);

        this.position.x = x;
        this.position.y = y;
        this.position.z = h;
        this.position.w = 1.0f;
        this.color = new IFloat(0.7f);
        this.size = new IFloat(50);
        this.modifier = 0;
        this.cellRenderable = null;
    }

    /**
     * The name checks run in order, so a name containing both "forge" and "oven" gets the forge
     * values; the campfire light lift applies only when GLSL use is not disabled.
     */
    public FireEffect(World world, String name, float x, float y, float h) {
        super(world);

        this.position.x = x;
        this.position.y = y;
        this.position.z = h;
        this.position.w = 1.0f;
        this.color = new IFloat(0.7f);
        this.size = new IFloat(50);
        this.modifier = 0;
        this.cellRenderable = null;

        // Small auto-fine tune
        if (name.contains("forge")) {
            this.position.z += 0.8f;
            this.hSmokeOffset = 3.0f;
        } else if (name.contains("oven")) {
            this.position.z += 0.8f;
            this.hSmokeOffset = 3.8f;
        } else if (name.contains("fireplace")) {
            this.position.z += 0.3f;
            this.hSmokeOffset = 2.3f;
        } else if (name.contains("campfire") && !Options.useGLSL.disabled()) {
            lightsHOffset = 0.75f;
        }
    }

    @Override
    public void renderDistortion(Queue queue, float alpha) {
        // One centred square drawn as a two-triangle strip with the displacement texture and both
        // sides visible; alpha is not used, and placement comes entirely from modelMatrix.
        Primitive p = queue.reservePrimitive();
        p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);

        p.twosided = true;
        p.texture[0] = ResourceTextureLoader.getTexture("img.fx.displace");

        p.type = Primitive.Type.TRIANGLESTRIP;
        p.num = 2;
        p.vertex = Primitive.staticVertexSquareCentered2D;
        p.index = null;

        queue.queue(p, this.modelMatrix);
    }

    @Override
    public boolean gameTick() {
        super.gameTick();

        // Attached fires copy the renderable's position each tick and end after 100 ticks, before
        // any sound or particle is produced in that tick.
        if (this.cellRenderable != null) {
            this.setX(this.cellRenderable.getXPos());
            this.setY(this.cellRenderable.getYPos());
            this.setH(this.cellRenderable.getHPos());
            this.time += 1;
            if (this.time >= 100) {
                // Cut off and die
                return false;
            }
        }

        // Play sound if nessesary
        if (!Options.playEmotes.value()) {
        } else if (this.getWorld().getSecondsPlayed() - this.lastSoundEvent > (SOUND_LENGTH - 0.5f)) {
            this.getWorld().getSoundEngine().play(
                    SOUND_BASE_MAPPING + (FireEffect.random.nextInt(3) + 1),
                    new FixedSoundSource(this.position.x, this.position.y, this.position.z),
                    0.5f, 0.1f, 1, false, false);
            this.lastSoundEvent = this.getWorld().getSecondsPlayed();
        }

        // With alpha particles off the fire stays alive, but its color, size and model matrix keep
        // their last values.
        if (!Options.useAlphaParticles.value()) {
            return true;
        }

        // About 15% of ticks add one smoke particle, starting 0.5 above the fire plus
        // hSmokeOffset, with ±0.05 height jitter.
        if (FireEffect.random.nextFloat() <= 0.15f) {
            SmokeParticle smokeParticle = new SmokeParticle(
                    this.getWorld(),
                    this.position.x + (float)(Math
                            .random() - 0.5f) * this.radius, this.position.y + (float)(Math
                                    .random() - 0.5f) * this.radius,
                    this.position.z + this.hSmokeOffset + (float)(Math
                            .random() - 0.5f) * 0.1f + 0.5f,
                    200, FireEffect.random, 0);

            // In caves, unless the fire stands on a cave exit tile, smoke is capped at the ceiling
            // above it; positions map to tiles by dividing by 4.
            if (this.getLayer() == -1 && (this.getWorld().getCaveBuffer().getTileType((int)this.position.x / 4,
                    (int)this.position.y / 4) != Tiles.Tile.TILE_CAVE_EXIT)) {
                float ceiling = this.getWorld().getCaveBuffer().getInterpolatedCeiling(this.position.x,
                        this.position.y);
                smokeParticle.setChimneyOpeningHeight(ceiling);
                smokeParticle.setMaxH(ceiling);
                smokeParticle.setLayer(-1);
            }

            smokeParticle.setTexture("img.sprite.smoke.fire");
            this.getWorld().getWorldRenderer().addParticle(smokeParticle);
        }

        // Four flame particles per tick, each with a random quarter of the flame texture and a
        // random horizontal flip.
        for (int i = 0; i < 4; i++) {

            KeyframeAlphaParticle keyframeAlphaParticle = new KeyframeAlphaParticle(
                    this.getWorld(),
                    this.position.x + (float)(Math
                            .random() - 0.5f) * this.radius, this.position.y + (float)(Math
                    .random() - 0.5f) * this.radius,
                    this.position.z - 0.1f,
                    1, FireEffect.random, 1);
            keyframeAlphaParticle.setTexture("img.sprite.fireflame");
            keyframeAlphaParticle
                    .setTexCoord(this.textureCoords[FireEffect.random.nextInt(4)]);
            keyframeAlphaParticle.setXFlip(FireEffect.random.nextBoolean());

            // Life is 5 to 19 times sizeScale; with sizeScale 2 a draw of 10 gives (10 + 5) * 2 =
            // 30.
            int life = (int)((FireEffect.random.nextInt(15) + 5) * this.sizeScale);

            // Each offset is one of -0.04, -0.02, 0, 0.02 or 0.04.
            float xParticlePosition = (FireEffect.random.nextInt(5) * 2 - 4) / 100f;
            float yParticlePosition = (FireEffect.random.nextInt(5) * 2 - 4) / 100f;
            float rot = 0.0f;

            // The rotation magnitude is 22 to 66, with either sign equally likely.
            if (FireEffect.random.nextFloat() > 0.5f) {
                // positive rotation
                rot = 22 + FireEffect.random.nextInt(45);
            } else {
                // negative rotation
                rot = -(22 + FireEffect.random.nextInt(45));
            }

            // Across the three keyframes the fifth argument falls 1.0, 0.3, 0.0. The offset
            // arguments go from the random offset, to zero at the midpoint, to twice the negated
            // offset. Rotation goes from 0, to half, to full. The size-scaled value halves only in
            // the last keyframe.
            keyframeAlphaParticle.addKeyFrame(new ParticleKeyFrame(0, 1.0f, 0.6f, 0.0f, 1.0f, 0.6f * this.sizeScale,
                    xParticlePosition, yParticlePosition, 0.04f, 0.0f));

            keyframeAlphaParticle.addKeyFrame(new ParticleKeyFrame(life / 2, 1.0f, 0.3f, 0.0f, 0.3f,
                    0.6f * this.sizeScale,
                    0.0f, 0.0f, 0.04f, rot / 2f));

            keyframeAlphaParticle.addKeyFrame(new ParticleKeyFrame(life, 1.0f, 0.3f, 0.0f, 0.0f, 0.3f * this.sizeScale,
                    -xParticlePosition * 2f, -yParticlePosition * 2f, 0.04f, rot));

            this.getWorld().getWorldRenderer().addParticle(keyframeAlphaParticle);
        }

        // Color and size get a small jitter of ±0.1 and ±0.5, then are blended four parts to one
        // toward 0.8 and 30, so they drift to those values and flicker around them; from the start
        // values 0.7 and 50 with no jitter, one tick gives 0.72 and 46.
        float c = this.color.getValue();
        float s = this.size.getValue();
        c += (float)((Math.random() - 0.5) * 0.2f);
        s += (float)((Math.random() - 0.5)) * 1;
        c = (c * 4 + 0.8f) / 5;
        s = (s * 4 + 30) / 5;
        // Clamps keep color within 0..1 and size within 0..100.
        if (c < 0) {
            c = 0;
        }
        if (c > 1) {
            c = 1;
        }
        if (s < 0) {
            s = 0;
        }
        if (s > 100) {
            s = 100;
        }
        this.color.setValue(c);
        this.size.setValue(s);

        // Places the quad relative to the render origin, with height as the second axis and 1.0
        // above the fire. It is turned by the negated player rotations plus a spin of 360 times
        // the seconds played, one full turn per second.
        this.modelMatrix.fromTranslationRotation(
                this.position.x - this.world.getRenderOriginX(), this.position.z + 1.0f,
                this.position.y - this.world.getRenderOriginY(),
                (float)Math.toRadians(-this.world.getPlayerRotY()),
                (float)Math.toRadians(-this.world.getPlayerRotX()),
                (float)Math.toRadians(this.world.getSecondsPlayed() * 360.0f));

        return true;
    }

    @Override
    public Color getLightColor(float alpha) {
        // Scales the interpolated value into a warm tint with ratios 1 : 0.9 : 0.8, so 0.8 gives
        // 0.8, 0.72 and 0.64; the returned Color is this fire's single instance and is overwritten
        // by the next call.
        float c = this.color.getValue(alpha);
        this.colorInterp.r = c * 1.0f;
        this.colorInterp.g = c * 0.9f;
        this.colorInterp.b = c * 0.8f;
        this.colorInterp.a = 1.0f;
        return this.colorInterp;
    }

    @Override
    public float getLightSize(float alpha) {
        return this.size.getValue(alpha);
    }

    @Override
    public Vector4f getLightPosition(float alpha) {
        // alpha is ignored; the position is copied into one shared vector with lightsHOffset added
        // to the height, so callers must not hold the result across calls.
        this.positionInterp.x = this.position.x;
        this.positionInterp.y = this.position.y;
        this.positionInterp.z = this.position.z + this.lightsHOffset;
        this.positionInterp.w = this.position.w;
        return this.positionInterp;
    }

    /**
     * Returns the live vector, so changing it moves the fire.
     */
    final Vector4f getPosition() {
        return this.position;
    }

    protected final void setX(float aX) {
        this.position.x = aX;
    }

    protected final void setY(float aY) {
        this.position.y = aY;
    }

    protected final void setH(float aH) {
        this.position.z = aH;
    }

    public void setLightsHOffset(float lightsHOffset) {
        this.lightsHOffset = lightsHOffset;
    }

    @Override
    public boolean isAlive() {
        return true;
    }

    protected final float getSizeScale() {
        return this.sizeScale;
    }

    /**
     * Affects flame life and keyframe sizes only for particles spawned after the change.
     */
    final void setSizeScale(float aSizeScale) {
        this.sizeScale = aSizeScale;
    }

    final float getRadius() {
        return this.radius;
    }

    /**
     * Changes the spawn square only for particles spawned afterwards.
     */
    protected final void setRadius(float aRadius) {
        this.radius = aRadius;
    }

    static final Random getRandom() {
        return random;
    }

    final IFloat getSize() {
        return this.size;
    }

    @Override
    public String toString() {
        // The debug text lists x, then height, then y.
        if (Options.USE_DEV_DEBUG) {
            return "Generic fire at (" + this.position.x + "," + this.position.z + "," + this.position.y + ")";
        } else {
            return super.toString();
        }
    }

    @Override
    public int getLightModifier(float alpha) {
        return this.modifier;
    }

    public void setModifier(final int modifier) {
        this.modifier = modifier;
    }
}
