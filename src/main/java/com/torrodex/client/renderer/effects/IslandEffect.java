/*
 * Keeps ten wandering spawn points inside a rectangle around a centre point and emits five
 * bubble-textured pillar particles from each point on every game tick. Each point has its own
 * clock. When that clock reaches 10, the point jumps to a new random offset. gameTick returns
 * false once duration passes 67.5, after about 1620 ticks at 1/24 each.
 */
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.particles.IcePillarParticle;

import java.util.Random;

public class IslandEffect extends Effect {


    private final Random random;
    private final float xPosition;
    private final float yPosition;
    private final float hPosition;
    private final float radius;


    private float duration;
    private final float length; //Longitudinal length in meters

    //Particle position arrays
    private float[] xPos;
    private float[] yPos;
    /**
     * Per-point clocks; starting them at 100 makes every point pick a position on the first tick.
     */
    private float[] time;
    private final float[] timeSpeed;


    /**
     * Constructor for island effect
     *
     * @param world world
     * @param xpos  x position
     * @param ypos  y position
     */
    public IslandEffect(World world, float xpos, float ypos, float radius, float length) {
        super(world);

        this.xPosition = xpos;
        this.yPosition = ypos;
        // Ground height is sampled once at the centre, and all particles use it.
        this.hPosition = world.getNearTerrainBuffer().getInterpolatedHeight(this.xPosition, this.yPosition);
        this.radius = radius * 4.0F;
        this.length = length * 4.0F;

        this.random = new Random();

        this.xPos = new float[10];
        this.yPos = new float[10];
        this.time = new float[10];
        this.timeSpeed = new float[10];

        for (int i = 0; i < 10; i++) {
            xPos[i] = 0F;
            yPos[i] = 0F;
            time[i] = 100F;
            // Speed floored at 0.1, so a point moves again after between 10 and 100 ticks.
            timeSpeed[i] = Math.max(0.1F, random.nextFloat());
        }

    }


    @Override
    public boolean gameTick() {
        duration += 0.04166666666666666666666666666667f;

        for (int i = 0; i < 10; i++) {
            time[i] += timeSpeed[i];
            if (time[i] >= 10F) {
                time[i] = 0F;
                // Offsets are even steps from -length to length - 2 along x and from -radius to
                // radius - 2 along y; e.g. a length argument of 2 gives 8 and nextInt(8) in 0..7,
                // so -8 to 6. Both bounds must cast to at least 1, or nextInt throws
                // IllegalArgumentException.
                xPos[i] = (2 * random.nextInt((int) length) - (length));
                yPos[i] = (2 * random.nextInt((int) radius) - (radius));
            }
        }

        for (int i = 0; i < 10; i++) {
            addParticle(xPosition + xPos[i], yPosition + yPos[i], hPosition);
        }

        if (duration > 67.5F) {
            return false;
        }
        return true;
    }


    private void addParticle(float x, float y, float h) {
        for (int i = 0; i < 5; i++) {
            IcePillarParticle particle = new IcePillarParticle(getWorld(), x, y, h, 1, random, 0, 3f);
            particle.setTexture("img.sprite.bubble");
            particle.setTexCoord(null);
            particle.setRotation(random.nextInt(360));
            getWorld().getWorldRenderer().addParticle(particle);
        }
    }
}
