/*
 * A rocket that climbs from the terrain and bursts. The constructor reads the ground height, seeds
 * a generator from the passed height, picks the burst color and climb from it, and plays a pop.
 * Each tick the rocket rises 0.5 and leaves a yellow tail particle. At its peak it emits 1000
 * particles in random directions, plays the burst sound and ends.
 */
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.particles.FireParticle;
import com.torrodex.client.renderer.particles.FireworksParticle;
import com.torrodex.client.sound.FixedSoundSource;

import java.util.Random;

public class FireworksEffect extends Effect {
    private final float xPosition;
    private final float yPosition;
    private float hPosition;
    private final Random random;

    private final float maxH;

    private final float r;
    private final float g;
    private final float b;

    private final short type;

    public FireworksEffect(World world, float xPosition, float yPosition, float hPosition, short type) {
        super(world);
        this.xPosition = xPosition;
        this.yPosition = yPosition;
        this.hPosition = world.getNearTerrainBuffer().getHeight((int)xPosition / 4, (int)yPosition / 4);
        this.type = type;

        // The seed is the passed height truncated to a whole number, so heights 12.2 and 12.9 give
        // the same color, climb and burst pattern; the passed height is otherwise used only for
        // the pop sound.
        this.random = new Random((long)hPosition);

        this.r = this.random.nextFloat();
        this.g = this.random.nextFloat();
        this.b = this.random.nextFloat();

        // The peak is 20 to 39 above the ground, which takes 40 to 78 ticks at 0.5 per tick.
        maxH = (this.hPosition + (random.nextInt(20) + 20));

        world.getSoundEngine().play("sound.effect.pop",
                new FixedSoundSource(xPosition, yPosition, hPosition), 1.0f,
                5.0f, 1.0f, false, false);

    }

    @Override
    public boolean gameTick() {
        hPosition += 0.5f;

        FireParticle fireworksParticleTail = new FireParticle(this.getWorld(), this.xPosition, this.yPosition, this.hPosition, 1, random, 1, "img.sprite.smoke");
        fireworksParticleTail.setLife(0.1f);
        fireworksParticleTail.getR().setValue(1.0f);
        fireworksParticleTail.getG().setValue(1.0f);
        fireworksParticleTail.getB().setValue(0.0f);
        fireworksParticleTail.getA().setValue(0.5f);
        fireworksParticleTail.getSize().setValue(1.0f);
        this.getWorld().getWorldRenderer().addParticle(fireworksParticleTail);

        if (hPosition >= maxH){

            for (int i = 0; i < 1000; i++) {

                // Each direction is drawn from the cube -1..1 and divided by its length, so every
                // particle gets a unit direction.
                float xDirection = 2*random.nextFloat() - 1;
                float yDirection = 2*random.nextFloat() - 1;
                float hDirection = 2*random.nextFloat() - 1;

                float len = (float)Math.sqrt(xDirection*xDirection + yDirection*yDirection + hDirection*hDirection);

                FireworksParticle fireworksParticle = new FireworksParticle(this.getWorld(), this.xPosition, this.yPosition, this.hPosition, 1, random, 1);
                fireworksParticle.totalAge = 0.5f;
                fireworksParticle.setTexture("img.sprite." + "smoke");
                fireworksParticle.setDirections(xDirection / len, yDirection / len, hDirection / len);
                fireworksParticle.getR().setValue(this.r);
                fireworksParticle.getG().setValue(this.g);
                fireworksParticle.getB().setValue(this.b);
                fireworksParticle.getSize().setValue(0.2f);
                this.getWorld().getWorldRenderer().addParticle(fireworksParticle);
            }

            // The burst sound plays at the rocket's current height, not at the height passed to
            // the constructor.
            this.getWorld().getSoundEngine().play("sound.effect.fireworks",
                    new FixedSoundSource(xPosition, yPosition, hPosition), 1.0f,
                    5.0f, 1.0f, false, false);

            return false;
        }

        return true;
    }
}
