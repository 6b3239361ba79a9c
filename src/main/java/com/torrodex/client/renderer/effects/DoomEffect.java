/*
 * Turns the sky's doom state on at creation and off again once its timer, advanced by 1/24 per
 * game tick, reaches 67.5, after about 1620 ticks.
 */
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;

public class DoomEffect extends Effect {

    private float timer;

    public DoomEffect(World world) {
        super(world);
        getWorld().getSky().setIsDoom(true);
        timer = 0;
    }

    @Override
    public boolean gameTick() {
        timer+=0.041666668f;
        if (timer >= 67.5f) {
            getWorld().getSky().setIsDoom(false);
            return false;
        }
        return true;
    }
}
