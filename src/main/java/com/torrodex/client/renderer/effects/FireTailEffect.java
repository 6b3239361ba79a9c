/*
 * A fire trail that follows a projectile, or sits at a fixed point, adding one fire particle and
 * one smoke particle each tick. When the terrain height under it rises above its own height, it
 * spreads 1000 short-lived fire particles in a ring at ground level and ends.
 */
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.cell.ProjectileCellRenderable;
import com.torrodex.client.renderer.particles.FireParticle;
import com.torrodex.client.renderer.particles.SmokeParticle;

import java.util.Random;

public class FireTailEffect extends Effect {
    private static Random       random    = new Random();

    private float               x;
    private float               y;
    private float               h;

    private final ProjectileCellRenderable projectil;

    public FireTailEffect(World world, ProjectileCellRenderable projectil) {
        super(world);
        this.projectil = projectil;
        this.x = projectil.getXPos();
        this.y = projectil.getYPos();
        this.h = projectil.getHPos();
    }

    public FireTailEffect(World world, float x, float y, float h) {
        super(world);
        this.x = x;
        this.y = y;
        // The fixed-point trail starts 100 above the given height and never moves, so its first
        // tick either bursts and ends or it keeps emitting there for as long as the terrain stays
        // below it.
        this.h = h + 100;
        this.projectil = null;
    }

    @Override
    public boolean gameTick() {
        if (this.projectil!=null) {
            this.x = this.projectil.getXPos();
            this.y = this.projectil.getYPos();
            this.h = this.projectil.getHPos();
        }

        FireParticle fireParticle = new FireParticle(this.getWorld(), this.x, this.y, this.h, 1, random, 1, "img.sprite.smoke");
        this.getWorld().getWorldRenderer().addParticle(fireParticle);

        SmokeParticle smokeParticle = new SmokeParticle(this.getWorld(), this.x + (float)(Math.random() - 0.5f) * 0.5f,
                this.y + (float)(Math.random() - 0.5f) * 0.5f, this.h + (float)(Math.random() - 0.5f) * 0.1f + 0.5f,
                30, FireTailEffect.random, 0);
        smokeParticle.setTexture("img.sprite." + "smoke");

        this.getWorld().getWorldRenderer().addParticle(smokeParticle);

        // The tile under the trail is found by dividing the position by 4, and only the surface
        // buffer is checked, whatever the layer.
        if (this.getWorld().getNearTerrainBuffer().getHeight((int) this.x / 4, (int) this.y / 4) > this.h) {
            // The particles sit on a radius-1 ring around the point at terrain height, each with
            // life 0.3.
            for (int i = 0; i < 1000; i++) {
                FireParticle fire = new FireParticle(this.getWorld(), this.x + (float)Math.sin(0.3f * i),
                        this.y + (float)Math.cos(0.3f * i),
                        this.getWorld().getNearTerrainBuffer().getHeight((int) this.x / 4, (int) this.y / 4), 10,
                        FireTailEffect.random, 1, "img.sprite." + "smoke");
                fire.setLife(0.3f);
                this.getWorld().getWorldRenderer().addParticle(fire);
            }

            return false;
        }
        return true;
    }
}
