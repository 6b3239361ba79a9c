/*
 * Draws a ring of eleven coloured beams around a point and keeps a ring of ground particles
 * sweeping in and out between the centre and the beam circle. The constructor picks beam colour,
 * particle colour, sprite and blend mode from entityId. render() draws the beams each frame
 * through GlobalWarningEffect.renderBeamEffect. gameTick() moves the particle ring, spawns
 * particles, updates the beam brightness and returns false once its timer runs out. delete()
 * releases the vertex buffer that every beam shares.
 */
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.particles.KeyframeAlphaParticle;
import com.torrodex.client.renderer.particles.ParticleKeyFrame;
import com.torrodex.client.timing.IFloat;

import java.util.Random;

public class IndentationEffect extends Effect {
    /**
     * Seconds elapsed, advanced by 1/24 per game tick; gameTick returns false once it reaches
     * 67.5, after about 1620 ticks.
     */
    private float timer = 0.0F;


    private final float xPosition;
    private final float yPosition;
    private final float hPosition;

    /**
     * Beam brightness, recomputed each tick from time and read in renderBeam through
     * getValue(partialTicks).
     */
    private final IFloat brightness;
    /**
     * Tick counter that drives the brightness waves and is also passed on to the beam renderer.
     */
    private int time;

    private final float height;

    private final Random random;

    /**
     * Radius of the beam circle in world units: four per unit of the radius argument, minus four.
     */
    private final float radiusMeters;
    private float r;
    private float g;
    private float b;

    private final int entityId;
    private boolean holy;

    /**
     * Current radius of the particle ring; it sweeps between about zero and radiusMeters by
     * particleSpeed each tick.
     */
    private float particleRadius;
    private float particleSpeed;

    private float particleR;
    private float particleG;
    private float particleB;

    private String textureName;

    private int blendOption;

    /**
     * One vertex buffer used by all eleven beams; released in delete().
     */
    private final VertexBuffer vbo;

    /**
     * Create a new beam effect
     *
     * @param world The in-game world
     * @param x     world x pos
     * @param y     world y pos
     */
    public IndentationEffect(final World world,
                             final float x,
                             final float y,
                             final float h,
                             final float radius,
                             final byte entityId) {
        super(world);

        this.xPosition = x;
        this.yPosition = y;
        // Beams start ten units below the given height.
        this.hPosition = h - 10.0F;

        this.brightness = new IFloat(0.0F);
        this.time = 0;

        this.height = 5000.0F;

        this.random = new Random();

        // Example: a radius argument of 3 gives (3 * 4) - 4 = 8; a radius of 1 gives 0, so every
        // beam sits on the centre.
        this.radiusMeters = (radius * 4.0F) - 4.0F;
        this.particleRadius = this.radiusMeters;
        this.particleSpeed = -4.7F;

        this.entityId = entityId;

        this.vbo = VertexBuffer
                .create(VertexBuffer.Usage.EFFECT, 40, true, false, false, true, false, 2, 2, true, false);

        // Ids 1 to 3 get fixed bright colours, the gas sprite, blend option 1 and holy true; id 4
        // gets grey beams, black smoke particles, blend option 0 and holy false; any other id gets
        // a colour derived from the id.
        if (this.entityId == 1) {
            r = 0.64640296F;
            g = 0.79785436F;
            b = 0.29044646F;
            particleR = r;
            particleG = g;
            particleB = b;
            textureName = "img.sprite.poisongas";
            blendOption = 1;
            holy = true;

        } else if (this.entityId == 2) {
            r = 1.0F;
            g = 0.6F;
            b = 0.0F;
            particleR = r;
            particleG = g;
            particleB = b;
            textureName = "img.sprite.poisongas";
            blendOption = 1;
            holy = true;

        } else if (this.entityId == 3) {
            r = 0.0F;
            g = 0.6F;
            b = 1.0F;
            particleR = r;
            particleG = g;
            particleB = b;
            textureName = "img.sprite.poisongas";
            blendOption = 1;
            holy = true;

        } else if (this.entityId == 4) {
            r = 0.6F;
            g = 0.6F;
            b = 0.6F;
            particleR = 0.0F;
            particleG = 0.0F;
            particleB = 0.0F;
            textureName = "img.sprite.smoke";
            blendOption = 0;
            holy = false;
        } else {
            // Colour derived deterministically from the entity id
            Random randomColour = new Random(this.entityId);

            // Seeding with the id gives the same id the same colour every time; each channel is
            // floored at 0.1 so no channel drops to zero.
            r = Math.max(randomColour.nextFloat(), 0.1F);
            g = Math.max(randomColour.nextFloat(), 0.1F);
            b = Math.max(randomColour.nextFloat(), 0.1F);
            particleR = r;
            particleG = g;
            particleB = b;
            textureName = "img.sprite.poisongas";
            blendOption = 1;
            holy = true;
        }
    }

    @Override
    public void delete() {
        if (vbo != null) {
            vbo.delete();
        }
    }

    @Override
    public void render(final Queue queue, final float partialTicks) {
        // Eleven beams are placed at angles of 36 * i radians, i from 0 to 10, on a circle of
        // radiusMeters around the centre.
        for (int i = 0; i < 11; i++) {
            renderBeam(queue,
                    partialTicks,
                    this.xPosition + (float) Math.sin(36 * i) * this.radiusMeters,
                    this.yPosition + (float) Math.cos(36 * i) * this.radiusMeters);
        }
    }

    @Override
    public boolean gameTick() {
        // The radius moves first and the direction is checked after, so the ring can step past
        // either end: with radiusMeters 8 it goes 8, 3.3, -1.4, then turns and climbs 3.3, about
        // 8. A negative radius mirrors the ring points through the centre.
        particleRadius += particleSpeed;
        if (particleRadius >= radiusMeters) {
            particleSpeed = -4.7F;
        } else if (particleRadius <= 0.0F) {
            particleSpeed = 4.7F;
        }

        // Same eleven angles as the beams but at the moving particleRadius; each point spawns four
        // particles.
        for (int i = 0; i < 11; i++) {
            addParticles(this.xPosition + (float) Math.sin(36 * i) * particleRadius,
                    this.yPosition + (float) Math.cos(36 * i) * particleRadius);
        }

        time++;
        // Two sine waves of different periods give an irregular flicker; their sum lies within
        // -1.5 and 1.5, so brightness stays between 1.0 and 4.0.
        brightness.setValue((float) (Math.sin((float) time / 54.4242F) + 0.5 * Math.sin((float) time / 29.432F)) + 2.5F);
        timer += 0.041666668F;
        if (this.timer >= 67.5F) {
            return false;
        }
        return true;
    }

    public void addParticles(float x, float y) {
        // Particles start just below the terrain under each point, so they follow the ground
        // rather than hPosition.
        float h = getWorld().getNearTerrainBuffer().getInterpolatedHeight(x, y);

        for (int i = 0; i < 4; i++) {
            float radius = 0.5F;
            float sizeScale = 2.0F;
            // Each particle is offset from the point by up to 0.25 on each axis: radius 0.5 times
            // a value in -0.5 to 0.5.
            KeyframeAlphaParticle keyframeAlphaParticle = new KeyframeAlphaParticle(this.getWorld(), x + (float) (Math.random() - 0.5) * radius, y + (float) (Math.random() - 0.5) * radius, h - 0.1F, 1, this.random, blendOption);
            keyframeAlphaParticle.setTexture(textureName);
            // Flip textures to give more variety.
            keyframeAlphaParticle.setXFlip(random.nextBoolean());

            // Lifetime of 20 to 49 ticks; the middle keyframe sits at half of it.
            final int life = random.nextInt(30) + 20;

            // Set Beginning
            final float xParticlePosition = ((random.nextInt(
                    5) * 2) - 4) / 100.0F;
            // Start offsets take one of -0.04, -0.02, 0, 0.02 or 0.04 (nextInt(5) * 2 - 4, over
            // 100); the end keyframe uses twice the negated value, so each particle drifts to the
            // opposite side.
            final float yParticlePosition = ((random.nextInt(
                    5) * 2) - 4) / 100.0F;

            // Random rotation
            float rot = 0.0F;
            // Final rotation is 22 to 66 in a random direction, with half of it reached at the
            // middle keyframe.
            if (random.nextFloat() > 0.5) {
                rot = random.nextInt(45) + 22;
            } else {
                rot = -(random.nextInt(45) + 22);
            }

            // Colour stays the particle colour throughout; the value after the colour falls 1,
            // 0.3, 0, and the scaled size holds at 1.2 to the middle, then halves to 0.6 at the
            // end.
            keyframeAlphaParticle
                    .addKeyFrame(new ParticleKeyFrame(0, this.particleR, this.particleG, this.particleB, 1f, 0.6F * sizeScale, xParticlePosition, yParticlePosition, 0.04F, 0.0F));

            // Set Middle
            keyframeAlphaParticle
                    .addKeyFrame(new ParticleKeyFrame(life / 2, this.particleR, this.particleG, this.particleB, 0.3f, 0.6F * sizeScale, 0f, 0f, 0.04f, rot / 2.0F));

            // Set End
            keyframeAlphaParticle
                    .addKeyFrame(new ParticleKeyFrame(life, this.particleR, this.particleG, this.particleB, 0f, 0.3F * sizeScale, -xParticlePosition * 2, -yParticlePosition * 2, 0.04f, rot));

            this.getWorld().getWorldRenderer().addParticle(keyframeAlphaParticle);
        }
    }

    public void renderBeam(final Queue queue, final float partialTicks, final float endX, final float endY) {
        // Beam end and player positions are given relative to the world's render origin; every
        // beam uses the same vbo, colour, brightness, base height, 5000-unit height and holy flag.
        GlobalWarningEffect
                .renderBeamEffect(queue, partialTicks, this.vbo, endX - getWorld().getRenderOriginX(), endY - getWorld().getRenderOriginY(), this.brightness.getValue(partialTicks),
                        this.time, this.r, this.g, this.b, getWorld().getPlayerPosX() - getWorld().getRenderOriginX(), getWorld().getPlayerPosY() - getWorld().getRenderOriginY(),
                        this.hPosition, this.height, this.holy);
    }
}
