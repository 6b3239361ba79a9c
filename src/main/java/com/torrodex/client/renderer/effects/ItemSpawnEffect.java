/*
 * Starts the "spawneffect2" custom particle effect at the given point when that name is defined,
 * and asks it to stop when this effect is removed.
 */
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;

public class ItemSpawnEffect extends Effect {
                        
    private CustomParticleEffect particleEffect2;
    
    public ItemSpawnEffect(World world, float x, float y, float h) {
                super(world);

                final String effectName2 = "spawneffect2";
                                
                CustomParticleEffectInfo effectInfo2 = CustomParticleEffectXml.getCustomParticleList().get(effectName2);
                if(effectInfo2 != null) {
                    particleEffect2 = new CustomParticleEffect(world, effectName2, "");
                    // setPosition takes height as its second argument, hence (x, h, y).
                    particleEffect2.setPosition(x, h, y);
                    particleEffect2.initialize(world, effectInfo2, null, 0, 0f);
                    world.getWorldRenderer().getEffectRenderer().addEffect(particleEffect2);
                }
                
                
    }
    
    @Override
    public void removed() {
        // Null when the effect name was not found, and then there is nothing to stop.
        if(particleEffect2 != null) {
            particleEffect2.removeEffectInNextGameTick();
        }
    }
}
