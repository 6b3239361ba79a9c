/*
 * Holds the active effects, advances them once per game tick and draws them when run as a render
 * job. tick asks each effect whether to stay and drops those that answer false. Every removal goes
 * through deleteEffect, which also unregisters light sources from the light manager of the
 * effect's layer. Normal drawing is filtered by layer against the frustum, while the distortion
 * pass draws every effect.
 */
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.job.Job;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.light.LightSource;

import java.util.ArrayList;
import java.util.List;

public final class EffectRender implements Job {
    private final List<Effect> effects = new ArrayList<>();
    private final World world;

    public EffectRender(World world) {
        this.world = world;
    }

    public void tick() {
        for (int i = 0; i < this.effects.size(); i++) {
            Effect effect = this.effects.get(i);
            boolean keep = effect.gameTick();
            // Stepping i back after a removal makes the loop revisit the slot the next effect has
            // just shifted into; without it that effect would miss its tick.
            if (!keep) {
                this.effects.remove(i);
                deleteEffect(effect);
                i--;
            }
        }
    }

    @Override
    public void execute(Object arg) {
        // The job argument must be a Queue; anything else throws ClassCastException.
        Queue queue = (Queue)arg;
        render(queue);
    }

    private void render(Queue queue) {
        Frustum frustum = queue.getFrustum();
        float frac = this.world.getTickFraction();

        for (int i = 0; i < this.effects.size(); i++) {
            Effect effect = this.effects.get(i);
            // Non-negative layers count as surface effects and negative layers as cave effects;
            // each is drawn only when its part of the world is visible.
            if ((frustum.surfaceVisible && effect.getLayer() >= 0) || (frustum.cavesVisible && effect.getLayer() < 0)) {
                effect.render(queue, frac);
            }
        }
    }

    public void addEffect(Effect effect) {
        // Only appends; it does not touch any light manager.
        this.effects.add(effect);
    }

    public void removeEffect(Effect effect) {
        this.effects.remove(effect);
        deleteEffect(effect);
    }

    public void clear() {
        for (Effect effect : this.effects) {
            deleteEffect(effect);
        }
        this.effects.clear();
    }

    private void deleteEffect(Effect effect) {
        if (effect == null) {
            return;
        }
        effect.delete();
        if (effect instanceof LightSource) {
            this.world.getLightManager(effect.getLayer()).removeLight((LightSource)effect);
        }
    }

    public void renderDistortion(Queue queue) {
        float fraction = this.world.getTickFraction();

        for (int i = 0; i < this.effects.size(); i++) {
            Effect effect = this.effects.get(i);
            effect.renderDistortion(queue, fraction);
        }
    }
}
