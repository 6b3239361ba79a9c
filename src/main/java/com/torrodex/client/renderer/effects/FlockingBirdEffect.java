/*
 * Adds one Bird particle at its point, lit by the layer 0 light manager, on its first tick, then
 * stays in the effect list doing nothing further.
 */
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.particles.Bird;

public class FlockingBirdEffect extends Effect {
    final float x;
    final float y;
    final float h;

    /**
     * Cleared once the bird is added, so only one bird is ever added.
     */
    boolean addBird = true;

    public FlockingBirdEffect(World world, float x, float y, float h) {
        super(world);

        this.x = x;
        this.y = y;
        this.h = h;
    }

    @Override
    public boolean gameTick() {
        if (addBird) {

            getWorld().getWorldRenderer().addParticle(new Bird(this.getWorld(), this.getWorld().getLightManager(0), this.x, this.y, this.h));

            addBird = false;
        }

        return true;
    }
}
